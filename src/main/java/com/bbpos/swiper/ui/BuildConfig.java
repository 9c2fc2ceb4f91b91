package com.bbpos.swiper.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
