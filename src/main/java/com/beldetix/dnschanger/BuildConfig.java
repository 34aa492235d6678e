package com.beldetix.dnschanger;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
