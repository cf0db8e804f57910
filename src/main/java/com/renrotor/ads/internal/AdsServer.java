package com.renrotor.ads.internal;

/** Base address of the Ads Server API. */
final class AdsServer {

    /**
     * All API requests and click URLs start from this base. Paths add their own leading slash.
     */
    private static final String BASE_URL = "https://ads.bannerhost.example";

    /** The system property {@code renrotor.ads.server} points the SDK at another server. */
    static String baseUrl() {
        return System.getProperty("renrotor.ads.server", BASE_URL);
    }

    private AdsServer() {
    }
}
