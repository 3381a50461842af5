/*
 * Reads the app's signing certificates from the package manager and turns each one into an
 * 11-character string. The package name comes from the wrapped context, which must belong to this
 * app's package.
 */
package com.games.playship.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The SMS Retriever app hash: the first 11 Base64 characters of SHA-256("packageName signatureHex"),
 * one per signing certificate.
 */
public class AppSignatureHelper extends ContextWrapper {
    public AppSignatureHelper(Context context) {
        super(context);
    }

    /**
     * Throws if the package is not found or SHA-256 is unavailable. The list holds one hash per
     * certificate, in the order the package manager returns them.
     */
    public ArrayList<String> getAppSignatures() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        ArrayList<String> hashes = new ArrayList<>();
        String packageName = getPackageName();
        Signature[] signatures = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        // A missing certificate array gives an empty list rather than an error.
        if (signatures == null) return hashes;
        for (Signature signature : signatures) {
            // A new digest for each certificate, so no hash carries state from the one before.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((packageName + " " + signature.toCharsString()).getBytes(StandardCharsets.UTF_8));
            // Nine bytes are 72 bits, which Base64 writes as exactly 12 characters with no
            // padding. The first 11 characters, 66 bits, form the hash.
            byte[] hash = Arrays.copyOfRange(digest.digest(), 0, 9);
            hashes.add(Base64.encodeToString(hash, Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 11));
        }
        return hashes;
    }
}
