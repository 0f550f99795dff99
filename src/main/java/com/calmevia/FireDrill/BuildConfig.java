package com.calmevia.FireDrill;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
