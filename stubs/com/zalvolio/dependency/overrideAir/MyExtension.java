/*
 * Stand-in for the maker's override extension, which is not in this tree: it prints trace lines
 * and holds the licence check. This build holds no licence id, so the check never matches.
 */
package com.zalvolio.dependency.overrideAir;

public class MyExtension {

    public static void toTrace(String ane, String className, String msg) {
        System.out.println("[" + ane + "] " + className + ": " + msg);
    }

    public static boolean isAneLabIdAlreadyCompared() {
        return false;
    }

    public static boolean doesAneLabIdMatch() {
        return false;
    }
}
