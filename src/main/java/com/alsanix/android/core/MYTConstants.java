package com.alsanix.android.core;

import android.util.Pair;

/**
 * App-wide constants.
 */
public final class MYTConstants {

    /*********************************************************
     * IMAGE SIZES
     * Pairs of (width, height) of the images the server supplies; views use height / width as their
     * aspect ratio.
     ********************************************************/
    public static final Pair<Float, Float> IMAGE_THUMB_LARGE = new Pair<>(600f, 400f);
    /**
     * Example ratios: IMAGE_THUMB_LARGE gives 400 / 600 ≈ 0.67, and IMAGE_TOUR_PORTRAIT gives 360
     * / 640 = 0.5625, a 16:9 shape.
     */
    public static final Pair<Float, Float> IMAGE_TOUR_PORTRAIT = new Pair<>(640f, 360f);
    public static final Pair<Float, Float> IMAGE_TOUR_TABLET_PORTRAIT = new Pair<>(1536f, 864f);
    /**
     * Same height as the tablet portrait tour image but wider: 864 / 2048 ≈ 0.42.
     */
    public static final Pair<Float, Float> IMAGE_TOUR_TABLET_LANDSCAPE = new Pair<>(2048f, 864f);
    public static final Pair<Float, Float> IMAGE_HEADER_TABLET_PORTRAIT = new Pair<>(1536f, 768f);

    /*********************************************************
     * LANGUAGES
     * The menu languages the app is translated into, in the order of R.array.supported_language_names.
     * "_" stands for the device language.
     ********************************************************/
    public static final String[] SUPPORTED_LANGUAGE_CODES = {"_", "en", "es", "fr", "de", "zh-Hans", "zh-Hant"};

    /**
     * No instances; the class exists only to hold the constants.
     */
    private MYTConstants() {
    }
}
