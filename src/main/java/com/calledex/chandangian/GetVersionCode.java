package com.calledex.chandangian;

/**
 * Writes only the version string and a newline to standard output.
 */
public class GetVersionCode {
    public static void main(String[] args) {
        final String version = "2.11.2";
        System.out.println(version);
    }
}
