package com.teldenia.android.mypos;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
