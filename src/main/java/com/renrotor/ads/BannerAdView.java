/*
 * Shows one fixed 160×600 image ad per placement and rotates ads on a one-second JavaFX ticker
 * that runs only while the node is in a scene. Each tick advances a small state machine. IDLE asks
 * PlacementAds for an ad, FETCHING waits for the callback, LOADING_IMAGE waits for the image,
 * SHOWING counts display time and WAITING counts down before asking again. Impression, completed
 * and canceled events go through AdsApi, and a click passes AdsApi's URL to the link opener from
 * RenrotorAds' options. The ticker and the fetch callback both run on the JavaFX thread.
 */
package com.renrotor.ads;

import com.renrotor.ads.internal.Ad;
import com.renrotor.ads.internal.AdsApi;
import com.renrotor.ads.internal.PlacementAds;

import java.util.Objects;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.jspecify.annotations.Nullable;

public class BannerAdView extends StackPane {

    public static final double WIDTH = 160;
    public static final double HEIGHT = 600;

    /**
     * 300 seconds, counted down only on ticks where the banner is on screen.
     */
    private static final int RETRY_SECONDS = 5 * 60;
    /**
     * Counted on every tick in LOADING_IMAGE, on screen or not.
     */
    private static final int IMAGE_TIMEOUT_SECONDS = 20;
    private static final int MAX_FAILED_IMAGES = 3;

    /**
     * FETCHING has no tick action; only the PlacementAds callback moves it on, which keeps a
     * second request from starting.
     */
    private enum Phase { IDLE, FETCHING, LOADING_IMAGE, SHOWING, WAITING }

    private final String placementId;
    private final ImageView imageView = new ImageView();
    private final Button closeButton = new Button();
    private final StackPane placeholderHolder = new StackPane();

    private final Timeline ticker = new Timeline(new KeyFrame(Duration.seconds(1), event -> tick()));

    private Phase phase = Phase.IDLE;
    private @Nullable Ad currentAd;
    private @Nullable Image currentImage;
    /**
     * Counts up in LOADING_IMAGE and SHOWING and down in WAITING; every change of phase resets it.
     */
    private int seconds;
    private boolean impressionSent;
    /**
     * Reset by a successful image and after reaching MAX_FAILED_IMAGES.
     */
    private int failedImagesInRow;

    public BannerAdView(String placementId) {
        this.placementId = Objects.requireNonNull(placementId);

        getStyleClass().add("renrotor-banner");
        getStylesheets().add(Objects.requireNonNull(
                BannerAdView.class.getResource("banner.css")).toExternalForm());

        setMinSize(WIDTH, HEIGHT);
        setPrefSize(WIDTH, HEIGHT);
        setMaxSize(WIDTH, HEIGHT);

        imageView.setFitWidth(WIDTH);
        imageView.setFitHeight(HEIGHT);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCursor(Cursor.HAND);
        imageView.setOnMouseClicked(event -> openAd());

        var closeGlyph = new Region();
        closeGlyph.getStyleClass().add("renrotor-banner-close-glyph");
        closeButton.setGraphic(closeGlyph);
        closeButton.getStyleClass().add("renrotor-banner-close");
        closeButton.setFocusTraversable(false);
        closeButton.setOnAction(event -> closeAd());
        StackPane.setAlignment(closeButton, Pos.TOP_RIGHT);

        getChildren().addAll(placeholderHolder, imageView, closeButton);
        showNothing();

        ticker.setCycleCount(Animation.INDEFINITE);
        // Ticks run only while the banner is part of a scene.
        sceneProperty().addListener((observable, oldScene, newScene) -> onSceneChanged(newScene));
    }

    public String getPlacementId() {
        return placementId;
    }

    /** Shown when no ad is available. */
    public void setPlaceholder(@Nullable Node placeholder) {
        if (placeholder == null) {
            placeholderHolder.getChildren().clear();
        } else {
            placeholderHolder.getChildren().setAll(placeholder);
        }
    }

    private void onSceneChanged(@Nullable Scene scene) {
        if (scene != null) {
            ticker.play();
        } else {
            // Ad is closed when this placement is no longer displayed.
            ticker.stop();
            phase = Phase.IDLE;
            currentAd = null;
            currentImage = null;
            showNothing();
        }
    }

    private void tick() {
        boolean onScreen = isOnScreen();
        switch (phase) {
            case IDLE -> {
                if (onScreen) {
                    requestNext();
                }
            }
            case LOADING_IMAGE -> {
                seconds++;
                if (seconds >= IMAGE_TIMEOUT_SECONDS) {
                    // Passing currentImage lets the guard in imageFailed match, so a timeout
                    // counts as a failure.
                    imageFailed(currentImage);
                }
            }
            case SHOWING -> {
                if (!onScreen) {
                    // Display time counts only while the banner is on screen.
                    return;
                }
                if (currentAd == null) {
                    return;
                }
                // The impression is sent once per ad, on its first on-screen tick.
                if (!impressionSent) {
                    impressionSent = true;
                    AdsApi.sendEvent(currentAd, placementId, AdsApi.EVENT_IMPRESSION);
                }
                seconds++;
                // For example, displaySeconds 60 sends completed on the 60th on-screen tick. The
                // old image stays visible while the next ad is fetched and loaded, but close and
                // click are ignored because the phase is no longer SHOWING.
                if (seconds >= currentAd.displaySeconds()) {
                    AdsApi.sendEvent(currentAd, placementId, AdsApi.EVENT_COMPLETED);
                    requestNext();
                }
            }
            case WAITING -> {
                // Short-circuiting means the counter only drops on on-screen ticks. With a close
                // gap of 0 the next on-screen tick gives -1 ≤ 0 and requests an ad.
                if (onScreen && --seconds <= 0) {
                    requestNext();
                }
            }
            default -> { }
        }
    }

    private void requestNext() {
        var options = RenrotorAds.getOptions();
        // Before initialize the banner stays IDLE, so each on-screen tick tries again.
        if (options == null) {
            phase = Phase.IDLE;
            return;
        }
        phase = Phase.FETCHING;
        // The callback may run before next returns when cached ads remain, so the phase must be
        // set to FETCHING first.
        PlacementAds.of(placementId).next(options.getProjectId(), options.isTestMode(),
                RenrotorAds.SDK_VERSION, ad -> {
                    // The banner was detached while the fetch was running, so the answer is
                    // dropped.
                    if (getScene() == null) {
                        phase = Phase.IDLE;
                        return;
                    }
                    // No ad: the placeholder is shown and the next try comes after RETRY_SECONDS
                    // of on-screen time.
                    if (ad == null) {
                        showPlaceholder();
                        waitFor(RETRY_SECONDS);
                        return;
                    }
                    loadImage(ad);
                });
    }

    private void loadImage(Ad ad) {
        phase = Phase.LOADING_IMAGE;
        seconds = 0;
        currentAd = ad;

        // Loads in the background; the listeners below report completion or error.
        var image = new Image(ad.content(), true);
        currentImage = image;

        // Each listener captures its own image, so callbacks from a replaced image fail the
        // identity guard.
        image.progressProperty().addListener((observable, oldValue, progress) -> {
            if (progress.doubleValue() >= 1 && !image.isError()) {
                imageReady(ad, image);
            }
        });
        image.errorProperty().addListener((observable, oldValue, hasError) -> {
            if (hasError) {
                imageFailed(image);
            }
        });

        // Already cached or failed before the listeners were attached.
        if (image.isError()) {
            imageFailed(image);
        } else if (image.getProgress() >= 1) {
            imageReady(ad, image);
        }
    }

    private void imageReady(Ad ad, Image image) {
        // This guard also stops a second call when both the progress listener and the immediate
        // check below fire for the same image.
        if (image != currentImage || phase != Phase.LOADING_IMAGE) {
            return;
        }
        failedImagesInRow = 0;
        imageView.setImage(image);
        imageView.setVisible(true);
        closeButton.setVisible(true);
        placeholderHolder.setVisible(false);
        currentAd = ad;
        phase = Phase.SHOWING;
        seconds = 0;
        // Cleared so that the next on-screen tick sends the impression.
        impressionSent = false;
    }

    /**
     * The ad image could not be loaded. The next ad is requested; after
     * {@link #MAX_FAILED_IMAGES} failures in a row the placeholder is shown
     * for {@link #RETRY_SECONDS} instead.
     */
    private void imageFailed(@Nullable Image image) {
        if (image != currentImage || phase != Phase.LOADING_IMAGE) {
            return;
        }
        currentImage = null;
        currentAd = null;
        // For example, the first and second failures in a row each request the next ad. The third
        // resets the count to 0, shows the placeholder and waits RETRY_SECONDS.
        failedImagesInRow++;
        if (failedImagesInRow >= MAX_FAILED_IMAGES) {
            failedImagesInRow = 0;
            showPlaceholder();
            waitFor(RETRY_SECONDS);
        } else {
            requestNext();
        }
    }

    private void closeAd() {
        // The close button is shown only while SHOWING, and this check keeps a stale click out.
        if (phase != Phase.SHOWING || currentAd == null) {
            return;
        }
        AdsApi.sendEvent(currentAd, placementId, AdsApi.EVENT_CANCELED);
        currentAd = null;
        currentImage = null;
        showNothing();
        // Wait the placement's close gap before the next ad.
        waitFor(PlacementAds.of(placementId).closeGapSeconds());
    }

    private void openAd() {
        var options = RenrotorAds.getOptions();
        if (phase != Phase.SHOWING || currentAd == null || options == null) {
            return;
        }
        String url = AdsApi.clickUrl(currentAd, placementId);
        // The URL is empty only when tracking is off and the ad has no destination; then nothing
        // is opened.
        if (!url.isEmpty()) {
            options.getLinkOpener().accept(url);
        }
    }

    private void waitFor(int waitSeconds) {
        phase = Phase.WAITING;
        seconds = waitSeconds;
    }

    private void showNothing() {
        imageView.setImage(null);
        imageView.setVisible(false);
        closeButton.setVisible(false);
        placeholderHolder.setVisible(false);
    }

    private void showPlaceholder() {
        showNothing();
        placeholderHolder.setVisible(true);
    }

    /**
     * True when the window is showing and not minimized, and this node and all
     * of its parents are visible.
     */
    private boolean isOnScreen() {
        var scene = getScene();
        var window = scene != null ? scene.getWindow() : null;
        if (window == null || !window.isShowing()) {
            return false;
        }
        // Iconified can be checked only on a Stage; other windows count as shown.
        if (window instanceof Stage stage && stage.isIconified()) {
            return false;
        }
        // The walk starts with this node, so hiding the banner itself also pauses its timers.
        for (Node node = this; node != null; node = node.getParent()) {
            if (!node.isVisible()) {
                return false;
            }
        }
        return true;
    }
}
