package com.calledex.chandangian;

/**
 * Writes only the version string and a newline to standard output.
 */
public class GetVersionCode {
    public static void main(String[] args) {
        final String version = BuildConfig.VERSION_NAME;
        System.out.println(version);
    }
}
