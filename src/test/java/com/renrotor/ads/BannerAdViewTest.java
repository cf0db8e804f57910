/*
 * Drives BannerAdView end to end: each test opens a JavaFX window holding one banner, lets the SDK
 * talk over HTTP to the server StandIn runs, then checks what the banner's children show and which
 * request lines that server printed. Work on nodes and stages goes through fx, which runs it on
 * the JavaFX thread and waits, while waitUntil and StandIn.waitFor poll from the test thread. The
 * helpers reach the banner's children by index: 0 for the placeholder, 1 for the ImageView and 2
 * for the close Button.
 */
package com.renrotor.ads;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.renrotor.ads.internal.StandIn;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * What the SDK does for an app, each through a banner in a shown window against the stand-in ads server.
 * Its placement "sidebar" holds the tracked ad spring-sale and the untracked ad user-guide.
 */
class BannerAdViewTest {

    /**
     * Links given to the link opener, in call order; a concurrent list because the opener may run
     * on another thread than the test that reads it.
     */
    private final List<String> opened = new CopyOnWriteArrayList<>();
    private @Nullable Stage stage;

    @BeforeAll
    static void startUp() throws Exception {
        StandIn.start();
        // Platform.startup may run only once in a JVM, so it is called here rather than once per
        // test.
        Platform.startup(() -> { });
        // Otherwise closing the last window in closeWindow would end the JavaFX runtime, and the
        // fx calls of later tests would never run.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void initialize() {
        RenrotorAds.initialize(new AdsOptions("test-project").setTestMode(true).setLinkOpener(opened::add));
        // Cleared after initializing so that waits and checks see only this test's request lines.
        StandIn.LINES.clear();
    }

    @AfterEach
    void closeWindow() throws Exception {
        // Taking the banner out of its scene stops it.
        fx(() -> {
            stage.getScene().setRoot(new StackPane());
            stage.close();
            return null;
        });
    }

    @Test
    void uninitializedBannerAsksForNothing() throws Exception {
        RenrotorAds.initialize(null);
        assertFalse(RenrotorAds.isInitialized());
        var banner = show("sidebar");
        Thread.sleep(2500);
        assertTrue(StandIn.LINES.stream().noneMatch(line -> line.contains("/placements/")), StandIn.LINES::toString);
        assertNull(fx(() -> shownImage(banner)));
    }

    @Test
    void showsEachAdForItsTimeAndReportsIt() throws Exception {
        var banner = show("sidebar");
        waitForAd(banner, "spring-sale");
        StandIn.waitFor("/api/v2/ads/spring-sale/event/impression");
        // Taken after the impression line is seen, so the measured span is a little short of the
        // real display time: a line seen 0.1 s late, with completed at 10 s, measures 9.9 s, and
        // the 8 s bound leaves room for that.
        long shownAt = System.nanoTime();
        StandIn.waitFor("/api/v2/ads/spring-sale/event/completed");
        // Its duration is 10 seconds.
        assertTrue(System.nanoTime() - shownAt > TimeUnit.SECONDS.toNanos(8));
        waitUntil(() -> shows(banner, "user-guide"));
    }

    @Test
    void closingAnAdReportsItAndWaitsTheCloseGap() throws Exception {
        var banner = show("sidebar");
        waitForAd(banner, "spring-sale");
        // Firing and checking in one JavaFX task shows that the image, the close button and the
        // placeholder are all hidden at once.
        assertTrue(fx(() -> {
            closeButton(banner).fire();
            return shownImage(banner) == null && !closeButton(banner).isVisible()
                    && !banner.getChildren().getFirst().isVisible();
        }));
        StandIn.waitFor("/api/v2/ads/spring-sale/event/canceled");
        // The placement's close gap is 5 seconds, the default 3.
        Thread.sleep(3500);
        assertNull(fx(() -> shownImage(banner)));
        waitUntil(() -> shownImage(banner) != null);
    }

    @Test
    void clicksOpenTheTrackingAddressOrTheDestination() throws Exception {
        var banner = show("sidebar");
        waitForAd(banner, "spring-sale");
        // spring-sale is tracked, so the opener gets the server's click address with the
        // destination URL-encoded in redirect; user-guide is untracked, and its destination goes
        // to the opener as it is.
        fx(() -> click(banner));
        waitForAd(banner, "user-guide");
        fx(() -> click(banner));
        assertEquals(List.of(System.getProperty("renrotor.ads.server") + "/event/click?ad_id=spring-sale"
                + "&plc_id=sidebar&redirect=https%3A%2F%2Fshop.example.com%2Fspring",
                "https://docs.example.com/guide"), opened);
    }

    @Test
    void placementWithoutAdsShowsThePlaceholder() throws Exception {
        var banner = show("nowhere");
        // A placement without ads is asked again at each request, so this test sees the fetch.
        String fetch = StandIn.waitFor("POST /api/v2/placements/nowhere/ads");
        assertTrue(fetch.contains("{\"project_id\":\"test-project\",\"sdk_version\":\"2.0.0\",\"test_mode\":true,"
                + "\"creative_types\":[\"image\"],\"device_info\":"), fetch);
        // The fetch line can appear before the banner has handled the answer, so the placeholder
        // is waited for rather than checked at once.
        waitUntil(() -> banner.getChildren().getFirst().isVisible());
        assertNull(fx(() -> shownImage(banner)));
    }

    /**
     * Builds the banner and a new window on the JavaFX thread, where a Stage must be created, and
     * keeps the window for closeWindow.
     */
    private BannerAdView show(String placementId) throws Exception {
        return fx(() -> {
            var banner = new BannerAdView(placementId);
            banner.setPlaceholder(new Label("No ad"));
            stage = new Stage();
            stage.setScene(new Scene(new StackPane(banner)));
            stage.show();
            return banner;
        });
    }

    private static boolean click(BannerAdView banner) {
        // One primary-button click at (80, 300) on the ImageView, with no modifier keys; it
        // returns true so that it fits fx.
        banner.getChildren().get(1).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 80, 300, 80, 300,
                MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null));
        return true;
    }

    private static Button closeButton(BannerAdView banner) {
        return (Button) banner.getChildren().get(2);
    }

    /** The address of the image the banner shows, null when it shows none. */
    private static @Nullable String shownImage(BannerAdView banner) {
        var view = (ImageView) banner.getChildren().get(1);
        return view.isVisible() && view.getImage() != null ? view.getImage().getUrl() : null;
    }

    private static boolean shows(BannerAdView banner, String adId) {
        var image = shownImage(banner);
        return image != null && image.endsWith("/art/" + adId + ".png");
    }

    /** Waits until the banner shows the ad, closing the other ad of the placement if it comes first. */
    private static void waitForAd(BannerAdView banner, String adId) throws Exception {
        waitUntil(() -> {
            // Checked on each poll, so the other ad is closed again whenever it comes back after
            // its gap.
            if (shownImage(banner) != null && !shows(banner, adId)) {
                closeButton(banner).fire();
            }
            return shows(banner, adId);
        });
    }

    /** Checks the condition on the JavaFX thread every 100 ms, for at most 30 seconds. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (fx(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        fail("The banner did not get there in 30 seconds");
    }

    private static <T> T fx(Callable<T> action) throws Exception {
        var task = new FutureTask<>(action);
        Platform.runLater(task);
        // An exception from action comes back wrapped in an ExecutionException, and a JavaFX
        // thread that stays busy for more than 10 s ends in a TimeoutException.
        return task.get(10, TimeUnit.SECONDS);
    }
}
