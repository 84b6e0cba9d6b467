package com.calledex.chandangian;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.calledex.chandangian";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "2.18.51";
    public static final int VERSION_CODE = 2018051;
}
