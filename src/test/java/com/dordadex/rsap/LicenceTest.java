/*
 * Exercises the licence path from three sides. It covers the service start that triggers a check
 * and stops on a refusal, LicenseChecker handling answers through dispatchMessage, and
 * PrefsStore's encrypted values. The UsageValidator is built apart from the checker yet follows
 * each answer the checker gets, so the state they share lives outside both objects. Cipher and key
 * are both derived from Phone's ANDROID_ID and the package name, so a stored value reads back only
 * under the same pair.
 */
package com.dordadex.rsap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence check: its stand-in server refuses every check. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private Application app;

    @Before
    public void setUp() {
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    private ValueCipher cipher() {
        // A new cipher on each call, so the stored answer must read back through a fresh instance
        // with the same inputs.
        return BluetoothRsapLicense.createLicense(Phone.ANDROID_ID, app.getPackageName());
    }

    @Test
    public void aRefusalAtServiceStartStopsTheServerAndShowsTheLicenceError() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothRSAPService service = Robolectric.buildService(BluetoothRSAPService.class).create().get();
        assertFalse(service.isRunning());
        service.startServer();
        // startServer reports running at once; the refusal only arrives later from the checker.
        assertTrue(service.isRunning());

        // the refusal lands five seconds later
        Phone.waitFor(() -> !RsapServices.getRsapSettings().isReady());
        assertFalse(service.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewLicenseErrorGroup).getVisibility());
        assertEquals(app.getString(R.string.view_not_licensed),
                ((TextView) main.findViewById(R.id.viewLS)).getText().toString());

        // the answer is kept encrypted, and the next start refuses before any answer comes
        SharedPreferences kept = app.getSharedPreferences("com.dordadex.rsap.LicenseChecker", Context.MODE_PRIVATE);
        // The raw stored value is not the plain code 1, while a checker with the same cipher
        // decrypts it back to 1.
        assertNotEquals("1", kept.getString("lastResponse", "1"));
        assertEquals(1, new LicenseChecker(app, cipher()).getLastResponse());
        assertFalse(new BluetoothRsapLicense(app, new Handler(), cipher()).isNotLicensed());
    }

    @Test
    public void onlyALicensedAnswerStillValidAllowsAndCoversTheMinute() {
        LicenseChecker checker = new LicenseChecker(app, cipher());
        UsageValidator validator = new UsageValidator(app, DeviceKey.create(Phone.ANDROID_ID, app.getPackageName()));
        // Minutes since the epoch, the unit isValid takes; until is converted the same way below.
        long minute = System.currentTimeMillis() / 60000;
        assertEquals(1, checker.getState());
        assertFalse(validator.isValid(minute));

        long until = System.currentTimeMillis() + 3600000;
        // Pipe-separated answer fields, ending with this package and the validity end in
        // milliseconds; with the end one hour ahead the state becomes 0 and the current minute is
        // valid.
        checker.dispatchMessage(0, new RsapMessage2("0|1|com.dordadex.rsap|" + until), null, null);
        assertEquals(0, checker.getState());
        assertTrue(validator.isValid(minute));
        // One minute past the end minute is no longer covered.
        assertFalse(validator.isValid(until / 60000 + 1));

        // The same leading fields with an end that lies an hour in the past give state 1.
        checker.dispatchMessage(0, new RsapMessage2("0|1|com.dordadex.rsap|" + (until - 7200000)), null, null);
        assertEquals(1, checker.getState());

        // Message 2 carries no answer object; it becomes the last response, sets state 1 and ends
        // the validator's allowance.
        checker.dispatchMessage(2, null, null, null);
        assertEquals(2, checker.getLastResponse());
        assertEquals(1, checker.getState());
        assertFalse(validator.isValid(minute));
    }

    @Test
    public void theEncryptedStoreReadsBackOnlyForThisDeviceAndPackage() {
        SharedPreferences preferences = app.getSharedPreferences("store", Context.MODE_PRIVATE);
        byte[] salt = new byte[20];
        PrefsStore store = new PrefsStore(preferences, new SaltedValueCipher(salt, "com.dordadex.rsap", "device1"));
        store.putEncrypted("answer", "L");
        // The read-back follows commitEdits, and the raw preference check below shows the text is
        // stored encrypted.
        store.commitEdits();
        assertEquals("L", store.getDecrypted("answer", "none"));
        assertNotEquals("L", preferences.getString("answer", null));

        // Package and device id both enter the cipher, so changing either makes the same stored
        // text read back as the default.
        assertEquals("none", new PrefsStore(preferences, new SaltedValueCipher(salt, "com.dordadex.rsap", "device2"))
                .getDecrypted("answer", "none"));
        assertEquals("none", new PrefsStore(preferences, new SaltedValueCipher(salt, "other.package", "device1"))
                .getDecrypted("answer", "none"));
        // A plain value that does not decrypt falls back to the default instead of failing.
        preferences.edit().putString("answer", "not encrypted").commit();
        assertEquals("none", store.getDecrypted("answer", "none"));
    }
}
