package com.lanretec.vvm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
