package com.renrotor.ads.internal;

import com.google.gson.annotations.SerializedName;

import org.jspecify.annotations.Nullable;

/**
 * One ad inside the placement answer.
 */
public final class Ad {

    /**
     * These are the bounds used by displaySeconds.
     */
    private static final int DEFAULT_DISPLAY_SECONDS = 60;
    private static final int MIN_DISPLAY_SECONDS = 10;
    private static final int MAX_DISPLAY_SECONDS = 300;

    @SerializedName("id")
    private @Nullable String id;

    @SerializedName("ad_type")
    private @Nullable String adType;

    @SerializedName("creative_type")
    private @Nullable String creativeType;

    @SerializedName("ad_content")
    private @Nullable String content;

    @SerializedName("destination_url")
    private @Nullable String destinationUrl;

    @SerializedName("duration")
    private @Nullable Integer duration;

    /** Tracking is off when this is "0" or "false". */
    @SerializedName("tracking_enabled")
    private @Nullable String trackingEnabled;

    public String id() {
        // A missing id becomes empty here. isDisplayable checks the raw field, so ads without an
        // id never reach the banner.
        return id != null ? id : "";
    }

    public String content() {
        return content != null ? content : "";
    }

    public @Nullable String destinationUrl() {
        return destinationUrl;
    }

    public boolean isTracked() {
        // A missing value means tracked, and so does any value other than "0" or "false", for
        // example "no".
        return trackingEnabled == null
                || (!trackingEnabled.equals("0") && !trackingEnabled.equalsIgnoreCase("false"));
    }

    /** Seconds the ad is shown: the given duration clamped to 10–300, 60 when missing. */
    public int displaySeconds() {
        // For example, 5 becomes 10, 900 becomes 300, and 0 or a negative value becomes 60.
        if (duration == null || duration <= 0) {
            return DEFAULT_DISPLAY_SECONDS;
        }
        return Math.clamp(duration, MIN_DISPLAY_SECONDS, MAX_DISPLAY_SECONDS);
    }

    /** The banner shows only an image that can be opened through an http(s) link. */
    public boolean isDisplayable() {
        // The link is the image address given to Image, not the destination. The prefix test is
        // case-sensitive.
        String link = content();
        return id != null && !id.isBlank()
                && "banner".equalsIgnoreCase(adType)
                && "image".equalsIgnoreCase(creativeType)
                && (link.startsWith("https://") || link.startsWith("http://"));
    }
}
