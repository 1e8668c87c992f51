/*
 * Stores the latest response code and validity time through PrefsStore, encrypted with the given
 * ValueCipher, and reloads both in the constructor so they survive restarts. dispatchMessage also
 * writes the validity, in whole minutes, under this device's DeviceKey into UsageValidator's
 * preferences. getState gives 0 only for a licensed code whose validity is still ahead of the
 * clock.
 */
package com.dordadex.rsap;

import android.content.Context;
import android.provider.Settings;

/**
 * The licence policy: keeps the last answer, encrypted, and records a licensed answer's validity
 * for UsageValidator.
 */
public class LicenseChecker implements RsapEventSink {
    private final Context context;
    private final PrefsStore store;
    private int lastResponse;
    /**
     * Milliseconds since the epoch; 0 means no validity.
     */
    private long validUntil;

    public LicenseChecker(Context context, ValueCipher cipher) {
        this.context = context;
        store = new PrefsStore(context.getSharedPreferences("com.dordadex.rsap.LicenseChecker",
                Context.MODE_PRIVATE), cipher);
        // With nothing stored, the default is code 1, unlicensed.
        lastResponse = CodeConverter.parseCode(store.getDecrypted("lastResponse", CodeConverter.formatCode(1)));
        try {
            // A stored value that doesn't parse falls back to 0, which getState treats as expired.
            validUntil = Long.parseLong(store.getDecrypted("validUntil", "0"));
        } catch (NumberFormatException e) {
            validUntil = 0;
        }
    }

    @Override
    public void dispatchMessage(int response, RsapMessage2 data, String signedData, String signature) {
        lastResponse = response;
        // Validity is kept only for code 0 with data; any other answer resets it to 0.
        validUntil = (response == 0 && data != null) ? data.getValidUntil() : 0;
        store.putEncrypted("lastResponse", CodeConverter.formatCode(response));
        store.putEncrypted("validUntil", Long.toString(validUntil));
        store.commitEdits();

        String deviceKey = DeviceKey.create(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID), context.getPackageName());
        // Stored in minutes by integer division: 150000 ms becomes 2, so a partial minute is
        // dropped.
        context.getSharedPreferences(UsageValidator.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putLong(deviceKey, validUntil / 60000).commit();
    }

    /** 0 while the last answer is licensed and still valid, else 1. */
    @Override
    public int getState() {
        return (lastResponse == 0 && System.currentTimeMillis() < validUntil) ? 0 : 1;
    }

    /** The last answer, 1 before any. */
    public int getLastResponse() {
        return lastResponse;
    }
}
