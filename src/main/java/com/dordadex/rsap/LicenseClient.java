/*
 * Queries LicenseServer with the package name and a random nonce, verifies a licensed answer's
 * signature, and passes the resulting code and parsed data to LicenseChecker for storage. A code 0
 * whose signature fails is stored as 1 with no data. After storing, the listener hears the outcome
 * chosen by the checker's state. A server call that throws a RuntimeException reports NO_ANSWER
 * and stores nothing.
 */
package com.dordadex.rsap;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import licensing.LicenseServer;

/**
 * Asks the licence server for this package and hands its answer to the checker. A licensed answer
 * counts only when its signature verifies with the public key.
 */
public class LicenseClient {
    private final Context context;
    private final LicenseChecker checker;
    private final String publicKey;
    /**
     * Supplies a fresh nonce for each request.
     */
    private final SecureRandom random = new SecureRandom();

    public LicenseClient(Context context, LicenseChecker checker, String publicKey) {
        this.context = context;
        this.checker = checker;
        this.publicKey = publicKey;
    }

    public void checkAccess(LicenseListener listener) {
        LicenseServer.Answer answer;
        try {
            // Any RuntimeException here ends the call before the checker is touched.
            answer = LicenseServer.check(context.getPackageName(), random.nextInt());
        } catch (RuntimeException e) {
            Log.e("LicenseClient", "checkAccess", e);
            listener.onLicenseError(LicenseListener.LicenseResult.NO_ANSWER);
            return;
        }
        int response = answer.responseCode;
        RsapMessage2 data = null;
        // Only code 0 is verified; other codes pass through unchanged with null data.
        if (response == 0) {
            if (verifies(answer.signedData, answer.signature)) {
                data = new RsapMessage2(answer.signedData);
            } else {
                // Failed verification counts as unlicensed, so no validity is recorded.
                response = 1;
            }
        }
        checker.dispatchMessage(response, data, answer.signedData, answer.signature);
        if (checker.getState() == 0) {
            listener.onLicenseDenied();
        } else {
            listener.onLicenseChecked();
        }
    }

    /** SHA1withRSA over the signed data with the Base64 X.509 RSA key. */
    private boolean verifies(String signedData, String signature) {
        // The key is parsed on every call; bad Base64, a bad key or signature, or null signed data
        // are all logged and count as not verified.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("LicenseClient", "signature", e);
            return false;
        }
    }
}
