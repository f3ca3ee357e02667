package com.ixrilia.inapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
