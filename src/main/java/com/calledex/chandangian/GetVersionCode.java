/*
 * Prints the build's version name to standard output.
 */
package com.calledex.chandangian;

public class GetVersionCode {
    public static void main(String[] args) {
        System.out.println(BuildConfig.VERSION_NAME);
    }
}
