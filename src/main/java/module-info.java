/**
 * Exports only the public package; the internal one stays hidden but is opened to Gson so it can
 * fill Ad's private fields.
 */
module com.renrotor.ads {
    requires transitive javafx.controls;
    requires com.google.gson;
    requires java.net.http;
    requires java.logging;
    requires static org.jspecify;

    exports com.renrotor.ads;

    opens com.renrotor.ads.internal to com.google.gson;
}
