package com.dordadex.rsap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * What a phone gives the app and Robolectric does not: an ANDROID_ID, a Bluetooth adapter that is
 * on, and the app's native library folder holding the RIL helper (its stand-in in stubs/ril).
 */
final class Phone {
    static final String ANDROID_ID = "5a3c6e1f9b2d4087";

    static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/ril").getAbsolutePath();
    }
}
