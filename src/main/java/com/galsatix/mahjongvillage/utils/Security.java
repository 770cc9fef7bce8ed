package com.galsatix.mahjongvillage.utils;

import android.text.TextUtils;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks purchase signatures: the purchase JSON must carry a SHA1withRSA signature made with the
 * private key of the app's public key.
 */
public class Security {
    private static final String TAG = "MV_Billing_Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * True only if the signature (Base64) of signedData verifies against base64PublicKey.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Null or empty input fails before any key or signature work starts.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(generatePublicKey(base64PublicKey));
            // The bytes must match the signed JSON exactly. getBytes uses the platform charset,
            // which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            if (sig.verify(Base64.decode(signature))) {
                return true;
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
        Log.e(TAG, "Purchase verification failed: signature does not match data.");
        return false;
    }

    /**
     * The RSA public key from its Base64 X.509 encoding; an invalid key throws IllegalArgumentException.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(encodedPublicKey)));
        } catch (GeneralSecurityException e) {
            // Turned into an unchecked exception so that callers only have to catch
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid public key", e);
        }
    }
}
