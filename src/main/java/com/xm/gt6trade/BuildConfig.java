package com.xm.gt6trade;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
