/*
 * Holds the settings a host app hands to the SDK: a required project id, a test-mode flag and a
 * callback that receives URLs to open on click. The setters return the same object so calls chain,
 * and the default opener does nothing with a URL.
 */
package com.renrotor.ads;

import java.util.Objects;
import java.util.function.Consumer;

public class AdsOptions {

    private final String projectId;
    private boolean testMode;
    private Consumer<String> linkOpener = url -> { };

    public AdsOptions(String projectId) {
        this.projectId = Objects.requireNonNull(projectId);
    }

    public AdsOptions setTestMode(boolean testMode) {
        this.testMode = testMode;
        return this;
    }

    public AdsOptions setLinkOpener(Consumer<String> linkOpener) {
        this.linkOpener = Objects.requireNonNull(linkOpener);
        return this;
    }

    public String getProjectId() {
        return projectId;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public Consumer<String> getLinkOpener() {
        return linkOpener;
    }
}
