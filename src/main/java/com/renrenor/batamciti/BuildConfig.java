package com.renrenor.batamciti;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
