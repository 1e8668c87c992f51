package com.dordadex.rsap;

/**
 * Answers of LicenseClient.checkAccess.
 */
public interface LicenseListener {

    enum LicenseResult {
        /** The licence server gave no answer. */
        NO_ANSWER
    }

    void onLicenseChecked();

    /**
     * Called only when no answer arrived; the checker's stored state is unchanged then.
     */
    void onLicenseError(LicenseResult result);

    void onLicenseDenied();
}
