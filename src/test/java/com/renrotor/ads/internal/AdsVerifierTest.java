/*
 * Fetches a signed placement answer from the StandIn server and checks AdsVerifier.isValid against
 * it: the exact body with its signature and key id passes, and each single change fails.
 */
package com.renrotor.ads.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class AdsVerifierTest {

    @Test
    void takesOnlyTheStandInsSignatureOverTheExactBody() throws Exception {
        StandIn.start();
        // The signature covers the whole answer body, so the test keeps the raw bytes rather than
        // a decoded string.
        var request = HttpRequest.newBuilder(URI.create(AdsServer.baseUrl() + "/api/v2/placements/sidebar/ads"))
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        var response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
        byte[] body = response.body();
        String signature = response.headers().firstValue("X-Signature").orElseThrow();
        String keyId = response.headers().firstValue("X-Key-Id").orElseThrow();

        assertTrue(AdsVerifier.isValid(body, signature, keyId));
        byte[] changed = body.clone();
        // The body ends with a closing brace, so writing a space there changes exactly one byte.
        changed[changed.length - 1] = ' ';
        assertFalse(AdsVerifier.isValid(changed, signature, keyId));
        // A key id other than the server's is rejected, and so is a missing signature or a missing
        // key id.
        assertFalse(AdsVerifier.isValid(body, signature, "1"));
        assertFalse(AdsVerifier.isValid(body, signature, "unknown"));
        assertFalse(AdsVerifier.isValid(body, null, keyId));
        assertFalse(AdsVerifier.isValid(body, signature, null));
    }
}
