package com.torvevik.alert;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
