package com.nordanix.armedheroes;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
