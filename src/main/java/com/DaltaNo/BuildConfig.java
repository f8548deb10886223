package com.DaltaNo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
