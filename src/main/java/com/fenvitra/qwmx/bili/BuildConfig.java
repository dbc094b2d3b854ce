package com.fenvitra.qwmx.bili;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
