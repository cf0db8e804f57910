package com.renrotor.ads.example;

import com.renrotor.ads.AdsOptions;
import com.renrotor.ads.BannerAdView;
import com.renrotor.ads.RenrotorAds;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * The host app's part: one window with one banner. run-example.sh starts it against the stand-in
 * ads server. It is a plain main class, not an Application, so that JavaFX may be on the class path.
 */
public final class ExampleApp {

    public static void main(String[] args) {
        String placementId = args.length > 0 ? args[0] : "sidebar";
        RenrotorAds.initialize(new AdsOptions("example-project")
                .setTestMode(true)
                .setLinkOpener(url -> System.out.println("Link opener got " + url)));
        Platform.startup(() -> {
            var banner = new BannerAdView(placementId);
            banner.setPlaceholder(new Label("No ad for " + placementId));
            var stage = new Stage();
            stage.setTitle("Renrotor Ads example");
            stage.setScene(new Scene(banner));
            stage.show();
        });
    }
}
