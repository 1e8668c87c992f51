package com.dordadex.rsap;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tells whether a licensed answer's validity, recorded by LicenseChecker under this device key,
 * covers a minute.
 */
public class UsageValidator {
    static final String PREFERENCES = "com.dordadex.rsap.UsageValidator";

    private final SharedPreferences preferences;
    private final String deviceKey;

    public UsageValidator(Context context, String deviceKey) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.deviceKey = deviceKey;
    }

    /** Minutes since the epoch; false with no licence. */
    public boolean isValid(long minute) {
        // Valid strictly before the stored minute: 120 covers minutes up to 119. A missing key
        // reads 0, so then no minute from 0 up is valid.
        return minute < preferences.getLong(deviceKey, 0);
    }
}
