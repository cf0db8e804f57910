package com.renrotor.ads.internal;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import org.jspecify.annotations.Nullable;

/**
 * Ads of one placement, shared by all banners of that placement. Ads are handed
 * out in order; once all have been used the list starts over from the first,
 * and after {@link #MAX_AGE} the ads are fetched again.
 */
public final class PlacementAds {

    private static final Logger LOG = Logger.getLogger(PlacementAds.class.getName());

    /** Beyond this age the ads are fetched anew rather than reused. */
    private static final Duration MAX_AGE = Duration.ofHours(1);

    /**
     * There is one instance per placement id; entries are never removed.
     */
    private static final Map<String, PlacementAds> BY_PLACEMENT = new ConcurrentHashMap<>();

    private final String placementId;
    /**
     * These fields are not synchronized. Fetch results are applied through Platform.runLater, on
     * the JavaFX thread where the banners call next.
     */
    private List<Ad> ads = List.of();
    /** Pause to keep after an ad is closed, set by the placement settings. */
    private int closeGapSeconds = AdsApi.PlacementAnswer.DEFAULT_CLOSE_GAP_SECONDS;
    private int nextIndex;
    /**
     * EPOCH makes the cached list count as stale until the first fetch.
     */
    private Instant fetchedAt = Instant.EPOCH;

    private PlacementAds(String placementId) {
        this.placementId = placementId;
    }

    public static PlacementAds of(String placementId) {
        return BY_PLACEMENT.computeIfAbsent(placementId, PlacementAds::new);
    }

    /** Minimum pause, seconds, after an ad of this placement is closed. */
    public int closeGapSeconds() {
        return closeGapSeconds;
    }

    /**
     * Delivers the next ad — {@code null} when nothing is available — on the JavaFX thread.
     */
    public void next(String projectId, boolean testMode, String sdkVersion, Consumer<@Nullable Ad> callback) {
        // Cached ads are delivered synchronously, before next returns.
        if (nextIndex < ads.size()) {
            callback.accept(ads.get(nextIndex++));
            return;
        }
        // With three ads fetched 30 minutes ago, the fourth call gives the first ad again and the
        // fifth gives the second. An empty list always refetches, so a placement without ads asks
        // the server on every request.
        if (!ads.isEmpty() && Instant.now().isBefore(fetchedAt.plus(MAX_AGE))) {
            nextIndex = 1;
            callback.accept(ads.getFirst());
            return;
        }
        // Each call made while a fetch is still pending starts its own fetch.
        AdsApi.fetchAds(projectId, testMode, sdkVersion, placementId)
                .whenComplete((answer, error) -> Platform.runLater(() -> {
                    if (error != null) {
                        LOG.log(Level.INFO, "No ads for placement " + placementId + ": " + error.getMessage());
                        // On failure the previous close gap is kept.
                        ads = List.of();
                    } else {
                        ads = answer.ads();
                        closeGapSeconds = answer.closeGapSeconds();
                    }
                    // This is set on failure too; the empty list still forces a fetch on the next
                    // call.
                    fetchedAt = Instant.now();
                    nextIndex = 0;
                    // A new list hands out its first ad at once, or null when it is empty.
                    callback.accept(nextIndex < ads.size() ? ads.get(nextIndex++) : null);
                }));
    }
}
