package com.renrotor.ads.internal;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs stubs/StandInAdsServer.java once for all tests and points the SDK at it through its two
 * settings. Once, because AdsVerifier reads the stand-in's key when it is first used.
 */
public final class StandIn {

    /** What the stand-in printed: one line a request. */
    public static final List<String> LINES = new CopyOnWriteArrayList<>();

    private static boolean started;

    private StandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        int port;
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        var key = Files.createTempFile("stand-in", ".pub");
        var process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StandInAdsServer.java", String.valueOf(port), key.toString())
                .redirectErrorStream(true)
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Thread.ofPlatform().daemon().start(() -> process.inputReader().lines().forEach(line -> {
            System.out.println("stand-in: " + line);
            LINES.add(line);
        }));
        waitFor("Stand-in ads server on");
        System.setProperty("renrotor.ads.server", "http://127.0.0.1:" + port);
        System.setProperty("renrotor.ads.serverKey", Files.readString(key));
    }

    /** Waits up to 30 seconds for a line of the stand-in that contains text. */
    public static String waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (String line : LINES) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return fail("The stand-in ads server printed no line with " + text + ": " + LINES);
    }
}
