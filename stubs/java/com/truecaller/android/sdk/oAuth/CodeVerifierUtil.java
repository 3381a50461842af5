// Stand-in for the Truecaller sign-in SDK (not served by any registry here): only the members this app calls.
package com.truecaller.android.sdk.oAuth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/** PKCE (RFC 7636): a random code verifier and its S256 code challenge. */
public class CodeVerifierUtil {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /** 32 random bytes, URL-safe Base64 without padding (43 characters). */
        public String generateRandomCodeVerifier() {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }

        /** SHA-256 of the verifier, URL-safe Base64 without padding; null where SHA-256 is missing. */
        public String getCodeChallenge(String codeVerifier) {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
                return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
        }
    }
}
