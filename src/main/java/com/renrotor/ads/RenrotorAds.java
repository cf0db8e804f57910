package com.renrotor.ads;

import org.jspecify.annotations.Nullable;

/**
 * Entry point of the Renrotor Ads SDK.
 *
 * <pre>{@code
 * RenrotorAds.initialize(new AdsOptions("your-project-id"));
 * var banner = new BannerAdView("your-placement-id");
 * }</pre>
 */
public final class RenrotorAds {

    public static final String SDK_VERSION = "2.0.0";

    /**
     * The field is volatile so that options set on any thread are seen by banners on the JavaFX
     * thread.
     */
    private static volatile @Nullable AdsOptions options;

    private RenrotorAds() {
    }

    /**
     * A later call replaces the options, and banners read them at each request. Passing null makes
     * the SDK uninitialized again, and banners then stay IDLE.
     */
    public static void initialize(AdsOptions newOptions) {
        options = newOptions;
    }

    public static boolean isInitialized() {
        return options != null;
    }

    /** @return the options given to {@link #initialize(AdsOptions)}, {@code null} until then */
    static @Nullable AdsOptions getOptions() {
        return options;
    }
}
