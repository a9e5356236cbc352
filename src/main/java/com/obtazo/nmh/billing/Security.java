/*
 * Verifies an RSA signature with SHA1withRSA: the base64 key is decoded to X.509 bytes and made
 * into an RSA public key, then the UTF-8 bytes of the JSON are checked against the base64-decoded
 * signature. Any missing input or any exception gives false, so callers only ever see a yes or a
 * no.
 */
package com.obtazo.nmh.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's JSON was signed by the store with the key of this app's store listing.
 */
public class Security {
    private static final String TAG = "IABUtil/Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * The app's public key from the store's console (base64, X.509). It is not part of this
     * project, so it stays empty, and no purchase passes the check.
     */
    static final String BASE64_PUBLIC_KEY = "";

    /**
     * Uses the built-in key constant; IabHelper passes its own key to the three-argument form
     * instead.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        return verifyPurchase(BASE64_PUBLIC_KEY, signedData, signature);
    }

    /**
     * True only when signature is the store's signature of signedData under base64PublicKey.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Checked first, so an empty key, JSON or signature fails without touching the crypto
        // classes.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            // The signature covers the exact bytes of the JSON string, so it must be passed as the
            // store gave it, not re-serialized.
            verifier.update(signedData.getBytes("UTF-8"));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
