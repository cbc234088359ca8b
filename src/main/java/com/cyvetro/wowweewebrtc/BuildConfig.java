package com.cyvetro.wowweewebrtc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
