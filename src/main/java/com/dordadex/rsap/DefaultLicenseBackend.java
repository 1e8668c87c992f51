/*
 * Keeps only the latest response code, in memory, starting at 1; getState gives 0 when that code
 * is 0 and 1 for any other code.
 */
package com.dordadex.rsap;

import android.content.Context;

/**
 * Second licence policy: the last answer in memory only.
 */
public class DefaultLicenseBackend implements RsapEventSink {
    private int lastResponse = 1;

    public DefaultLicenseBackend(Context context, ValueCipher cipher) {
    }

    @Override
    public void dispatchMessage(int response, RsapMessage2 data, String signedData, String signature) {
        lastResponse = response;
    }

    @Override
    public int getState() {
        return lastResponse == 0 ? 0 : 1;
    }
}
