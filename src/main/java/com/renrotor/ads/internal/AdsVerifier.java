package com.renrotor.ads.internal;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Verifies the ads server's answer signature: SHA256withRSA over the body,
 * checked against the public key selected by {@code X-Key-Id}.
 */
final class AdsVerifier {

    /**
     * Base64 X.509 public keys by key id. Key {@code local} is the system property
     * {@code renrotor.ads.serverKey}, for a server of one's own; unset, it is empty and refused.
     */
    private static final Map<String, String> PUBLIC_KEYS = Map.of(
            "local", System.getProperty("renrotor.ads.serverKey", ""),
            "1", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA24TwMUBfTqvyJcU/u29319xDEzryDJz1ave/zowfHmvuDkpyhSLiVe13+8/84DgNWJfmgW991v3Buocnyc/Bmr5+qu8FFHurdmDC6sMAxdGWrrQnaJNL6DCsv1j3Jz0HxMjSLrjLFbn3Ra0p51+/bu4vq9g9ENA4axFBNxK3y9zI/ANkVccJDLOnuHx/ovH7SaDxYj3lST48wTwdEzl8mxK6CXXZyyJ0ewQtprcpnohA8pPMn+SgKnbd21kiTQiIIyr6XFfsOWTjeDyzz0fTM+ek2KQt+c2S2881wFmGFtcGymQ1LEFlV7CVcAlTx2Aryb9fEP1pZne03N5qD2HLLwIDAQAB"
    );

    private AdsVerifier() {
    }

    /**
     * @param body      exact bytes of the answer
     * @param signature value of the {@code X-Signature} header
     * @param keyId     value of the {@code X-Key-Id} header
     * @return {@code true} only when the signature matches a known public key
     */
    static boolean isValid(byte[] body, @Nullable String signature, @Nullable String keyId) {
        // Missing headers mean invalid rather than an exception.
        if (signature == null || keyId == null) {
            return false;
        }
        // Only surrounding whitespace is trimmed; otherwise the key id must match exactly.
        String encodedKey = PUBLIC_KEYS.get(keyId.trim());
        if (encodedKey == null || encodedKey.isEmpty()) {
            return false;
        }
        try {
            var publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encodedKey)));
            var verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the exact received bytes, whitespace included, so the body must
            // not be decoded or re-encoded first.
            verifier.update(body);
            return verifier.verify(Base64.getDecoder().decode(signature.trim()));
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return false;
        }
    }
}
