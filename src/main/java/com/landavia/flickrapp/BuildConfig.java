package com.landavia.flickrapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
