/*
 * Checks three static helpers of AdsApi that work on server text and ads: parsing the ad list,
 * parsing the close gap and building the click address.
 */
package com.renrotor.ads.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class AdsApiTest {

    private static String ad(String id, String link) {
        return "{\"id\":\"" + id + "\",\"ad_type\":\"banner\",\"creative_type\":\"image\",\"ad_content\":\"" + link + "\"}";
    }

    /**
     * Reduces a parsed list to its ids, so that order and dropping can be compared.
     */
    private static List<String> ids(String json) {
        return AdsApi.parseAds(json).stream().map(Ad::id).toList();
    }

    @Test
    void parseAdsKeepsTheDisplayableAdsInServerOrder() {
        // The ftp ad is dropped as not displayable, while b and a keep the order they had in the
        // answer.
        assertEquals(List.of("b", "a"), ids("{\"data\":{\"ads\":[" + ad("b", "https://x/b.png") + ","
                + ad("dropped", "ftp://x/c.png") + "," + ad("a", "http://x/a.png") + "]}}"));
        // A missing data object or ads list, a null list, or text that is not JSON each give an
        // empty list rather than an error.
        assertEquals(List.of(), ids("{}"));
        assertEquals(List.of(), ids("{\"data\":{}}"));
        assertEquals(List.of(), ids("{\"data\":{\"ads\":null}}"));
        assertEquals(List.of(), ids("not json"));
        // One malformed element drops the whole list.
        assertEquals(List.of(), ids("{\"data\":{\"ads\":[" + ad("a", "https://x/a.png") + ",42]}}"));
    }

    @Test
    void closeGapIsClampedAndDefaultsToThree() {
        // The gap is kept within 0 to 600 seconds, so 1000 gives 600 and -5 gives 0; a value that
        // is not a number, a missing field or a data array gives 3.
        assertEquals(45, AdsApi.parseCloseGap("{\"data\":{\"placement\":{\"close_gap_seconds\":45}}}"));
        assertEquals(600, AdsApi.parseCloseGap("{\"data\":{\"placement\":{\"close_gap_seconds\":1000}}}"));
        assertEquals(0, AdsApi.parseCloseGap("{\"data\":{\"placement\":{\"close_gap_seconds\":-5}}}"));
        assertEquals(3, AdsApi.parseCloseGap("{\"data\":{\"placement\":{\"close_gap_seconds\":\"soon\"}}}"));
        assertEquals(3, AdsApi.parseCloseGap("{\"data\":{\"placement\":{}}}"));
        assertEquals(3, AdsApi.parseCloseGap("{\"data\":[]}"));
    }

    @Test
    void clickUrlTracksOnlyTrackedAds() {
        // Tracking is on by default, so this ad's click goes through the server.
        var tracked = AdTest.ad("\"id\":\"a 1\",\"destination_url\":\"https://shop.example.com/?q=1&r=2\"");
        // ad_id, plc_id and redirect are form-encoded, so the space becomes + and the slash %2F,
        // and the destination's own query is encoded as a whole.
        assertEquals(AdsServer.baseUrl() + "/event/click?ad_id=a+1&plc_id=side%2Fbar"
                + "&redirect=https%3A%2F%2Fshop.example.com%2F%3Fq%3D1%26r%3D2", AdsApi.clickUrl(tracked, "side/bar"));
        // With no destination, the redirect parameter is left empty.
        assertEquals(AdsServer.baseUrl() + "/event/click?ad_id=a1&plc_id=p&redirect=",
                AdsApi.clickUrl(AdTest.ad("\"id\":\"a1\""), "p"));
        var untracked = AdTest.ad("\"id\":\"a1\",\"tracking_enabled\":\"false\",\"destination_url\":\"https://x.example/\"");
        // An untracked ad gives its destination unchanged, or an empty string when it has none.
        assertEquals("https://x.example/", AdsApi.clickUrl(untracked, "p"));
        assertEquals("", AdsApi.clickUrl(AdTest.ad("\"id\":\"a1\",\"tracking_enabled\":\"0\""), "p"));
    }
}
