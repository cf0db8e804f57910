/*
 * Checks the values Ad derives on ads parsed straight from JSON with Gson: the display time,
 * whether an ad is tracked and whether it can be shown.
 */
package com.renrotor.ads.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

class AdTest {

    /**
     * Fields of a displayable image banner, which each test extends or edits by text replacement.
     */
    private static final String SHOWN = "\"id\":\"a1\",\"ad_type\":\"banner\",\"creative_type\":\"image\","
            + "\"ad_content\":\"https://cdn.example.com/a1.png\"";

    /**
     * Also used by AdsApiTest to build its ads.
     */
    static Ad ad(String fields) {
        return new Gson().fromJson("{" + fields + "}", Ad.class);
    }

    @Test
    void displayTimeIsClampedAndDefaultsToSixty() {
        // A missing, zero or negative duration gives 60, one under 10 is raised to 10 and one over
        // 300 is capped, so 5 gives 10 and 900 gives 300.
        assertEquals(60, ad(SHOWN).displaySeconds());
        assertEquals(60, ad(SHOWN + ",\"duration\":0").displaySeconds());
        assertEquals(60, ad(SHOWN + ",\"duration\":-4").displaySeconds());
        assertEquals(10, ad(SHOWN + ",\"duration\":5").displaySeconds());
        assertEquals(45, ad(SHOWN + ",\"duration\":45").displaySeconds());
        assertEquals(300, ad(SHOWN + ",\"duration\":900").displaySeconds());
    }

    @Test
    void trackingIsOffOnlyForZeroOrFalse() {
        // Tracking stays on when the field is missing or holds other text such as "no"; only "0"
        // and "false", in any case, turn it off.
        assertTrue(ad(SHOWN).isTracked());
        assertTrue(ad(SHOWN + ",\"tracking_enabled\":\"no\"").isTracked());
        assertFalse(ad(SHOWN + ",\"tracking_enabled\":\"0\"").isTracked());
        assertFalse(ad(SHOWN + ",\"tracking_enabled\":\"FALSE\"").isTracked());
    }

    @Test
    void onlyImageBannersWithAnIdAndAnHttpLinkAreDisplayable() {
        // The test expects a non-blank id, the banner type, the image creative and content
        // starting with lowercase http: or https:, so a blank id, another type, another scheme or
        // HTTPS: in capitals each fail.
        assertTrue(ad(SHOWN).isDisplayable());
        assertTrue(ad(SHOWN.replace("https:", "http:")).isDisplayable());
        assertFalse(ad(SHOWN.replace("\"a1\"", "\" \"")).isDisplayable());
        assertFalse(ad(SHOWN.replace("\"banner\"", "\"video\"")).isDisplayable());
        assertFalse(ad(SHOWN.replace("\"image\"", "\"html\"")).isDisplayable());
        assertFalse(ad(SHOWN.replace("https:", "ftp:")).isDisplayable());
        assertFalse(ad(SHOWN.replace("https:", "HTTPS:")).isDisplayable());
    }
}
