/*
 * Talks to the ads server over one shared HttpClient. fetchAds posts a placement request. It
 * checks the answer's signature with AdsVerifier on the raw bytes, maps 404 to an empty answer and
 * parses the ads and the close gap from a 200 body. sendEvent posts tracking events and ignores
 * their outcome. clickUrl builds the link a click opens.
 */
package com.renrotor.ads.internal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Client of the Ads Server v2 API: fetching ads for a placement and reporting
 * events. Every placement answer is signature-checked before it is used.
 */
public final class AdsApi {

    private static final Gson GSON = new Gson();

    /**
     * Redirects are not followed, so a 3xx answer comes back as it is and ends in the signature or
     * status check.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /**
     * Applies to each whole request, separately from the 10-second connect limit.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(15);

    public static final String EVENT_IMPRESSION = "impression";
    public static final String EVENT_COMPLETED = "completed";
    public static final String EVENT_CANCELED = "canceled";

    /** Ads of a placement and the pause to keep after an ad is closed. */
    public record PlacementAnswer(List<Ad> ads, int closeGapSeconds) {
        /**
         * Used for 404 answers and when the close gap is missing or unreadable.
         */
        public static final int DEFAULT_CLOSE_GAP_SECONDS = 3;
    }

    private AdsApi() {
    }

    /**
     * The future completes exceptionally on a network error, a bad signature or any status other
     * than 200 or 404.
     */
    public static CompletableFuture<PlacementAnswer> fetchAds(
            String projectId, boolean testMode, String sdkVersion, String placementId) {
        var body = new JsonObject();
        body.addProperty("project_id", projectId);
        body.addProperty("sdk_version", sdkVersion);
        body.addProperty("test_mode", testMode);

        var creativeTypes = new JsonArray();
        creativeTypes.add("image");
        body.add("creative_types", creativeTypes);

        // device_info is sent here as a string holding JSON.
        body.addProperty("device_info", GSON.toJson(deviceInfo()));

        // Encoding keeps the placement id in one path segment; for example, "a/b" becomes "a%2Fb".
        var request = HttpRequest.newBuilder()
                .uri(URI.create(AdsServer.baseUrl() + "/api/v2/placements/" + encode(placementId) + "/ads"))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        // The body is kept as raw bytes because the signature covers the exact bytes, and decoding
        // first could change them.
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenApply(response -> {
                    byte[] bytes = response.body();
                    String signature = response.headers().firstValue("X-Signature").orElse(null);
                    String keyId = response.headers().firstValue("X-Key-Id").orElse(null);
                    // The signature is checked before the status, so a 404 must also be signed to
                    // be taken as "no ads".
                    if (!AdsVerifier.isValid(bytes, signature, keyId)) {
                        throw new IllegalStateException(
                                "Ads answer is not signed by ads.bannerhost.example (HTTP " + response.statusCode() + ")");
                    }
                    if (response.statusCode() == 404) {
                        // No ads for this placement.
                        return new PlacementAnswer(List.of(), PlacementAnswer.DEFAULT_CLOSE_GAP_SECONDS);
                    }
                    if (response.statusCode() != 200) {
                        throw new IllegalStateException("Ads request failed: HTTP " + response.statusCode());
                    }
                    // The text is parsed twice, once for the ads and once for the close gap.
                    String text = new String(bytes, StandardCharsets.UTF_8);
                    return new PlacementAnswer(parseAds(text), parseCloseGap(text));
                });
    }

    /** The displayable ads in {@code data.ads}; empty when the body cannot be read. */
    static List<Ad> parseAds(String json) {
        var ads = new ArrayList<Ad>();
        try {
            // getAsJsonObject throws IllegalStateException when the root is not an object, and the
            // catch below handles it.
            var data = JsonParser.parseString(json).getAsJsonObject().get("data");
            if (data == null || !data.isJsonObject() || !data.getAsJsonObject().has("ads")) {
                return ads;
            }
            // A non-array "ads" throws ClassCastException, and the catch below handles it.
            for (JsonElement element : data.getAsJsonObject().getAsJsonArray("ads")) {
                Ad ad = GSON.fromJson(element, Ad.class);
                // A JSON null element yields null. isDisplayable keeps only banner image ads with
                // a non-blank id and http(s) content.
                if (ad != null && ad.isDisplayable()) {
                    ads.add(ad);
                }
            }
        } catch (JsonParseException | IllegalStateException | ClassCastException exception) {
            // Any parse error drops every ad, including ones already collected.
            return List.of();
        }
        return ads;
    }

    /** {@code data.placement.close_gap_seconds} clamped to 0–600; the default gap when it is missing. */
    static int parseCloseGap(String json) {
        try {
            // A non-object "data" throws ClassCastException, and the RuntimeException catch
            // handles it.
            var data = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data");
            var placement = data != null ? data.getAsJsonObject("placement") : null;
            var gap = placement != null ? placement.get("close_gap_seconds") : null;
            if (gap == null || !gap.isJsonPrimitive()) {
                return PlacementAnswer.DEFAULT_CLOSE_GAP_SECONDS;
            }
            // For example, 900 gives 600 and -5 gives 0. A string such as "abc" throws
            // NumberFormatException and yields the default.
            return Math.clamp(gap.getAsInt(), 0, 600);
        } catch (RuntimeException exception) {
            return PlacementAnswer.DEFAULT_CLOSE_GAP_SECONDS;
        }
    }

    /**
     * Reports an event of a tracked ad. Runs in the background; failures are ignored.
     */
    public static void sendEvent(Ad ad, String placementId, String event) {
        if (!ad.isTracked()) {
            return;
        }
        var body = new JsonObject();
        body.addProperty("placement_id", placementId);
        // Here device_info is a nested object rather than a string.
        body.add("device_info", GSON.toJsonTree(deviceInfo()));

        var request = HttpRequest.newBuilder()
                .uri(URI.create(AdsServer.baseUrl() + "/api/v2/ads/" + encode(ad.id()) + "/event/" + event))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        // The response body is discarded and any failure becomes null; there is no retry.
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .exceptionally(error -> null);
    }

    /** URL opened on click: the click-tracking redirect, or the destination itself when tracking is off. */
    public static String clickUrl(Ad ad, String placementId) {
        String destination = ad.destinationUrl() != null ? ad.destinationUrl() : "";
        if (!ad.isTracked()) {
            return destination;
        }
        // Each value is encoded, so a destination containing & or = stays one redirect parameter.
        return AdsServer.baseUrl() + "/event/click?ad_id=" + encode(ad.id())
                + "&plc_id=" + encode(placementId)
                + "&redirect=" + encode(destination);
    }

    private static Map<String, String> deviceInfo() {
        // A missing os.name or os.version becomes an empty string, and the two values are joined
        // by a space.
        return Map.of(
                "platform", "desktop",
                "device_type", "desktop",
                "os_version", System.getProperty("os.name", "") + " " + System.getProperty("os.version", ""),
                "language_code", Locale.getDefault().getLanguage()
        );
    }

    /**
     * Form encoding, so a space becomes "+".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
