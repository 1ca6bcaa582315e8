package com.seltalio.facebookalbums;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
