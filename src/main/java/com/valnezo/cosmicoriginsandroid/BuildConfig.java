package com.valnezo.cosmicoriginsandroid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
