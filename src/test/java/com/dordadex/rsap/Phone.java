package com.dordadex.rsap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What a phone gives the app and Robolectric does not: an ANDROID_ID, a Bluetooth adapter that is
 * on, and the app's native library folder holding the RIL helper (its stand-in in stubs/ril).
 */
final class Phone {
    /**
     * A fixed id, so keys derived from it, such as the licence cipher and DeviceKey, are the same
     * on every run.
     */
    static final String ANDROID_ID = "5a3c6e1f9b2d4087";

    static void setUp() {
        // stubs/ril is resolved against the working directory the tests run in.
        setUp(new File("stubs/ril"));
    }

    /** Also forgets the app's shared objects of an earlier test, as a new process would. */
    static void setUp(File nativeLibraryDir) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Set before any service or activity is built, so the app finds the RIL helper in this
        // folder.
        app.getApplicationInfo().nativeLibraryDir = nativeLibraryDir.getAbsolutePath();
        // Static fields survive from one test to the next, so these three are reset by reflection.
        // A renamed field fails here with AssertionError.
        setStatic(RsapServices.class, "initialized", false);
        setStatic(RsapServices.class, "activity", null);
        setStatic(BluetoothRSAPService.class, "instance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, as background threads post to it. */
    static void waitFor(BooleanSupplier condition) {
        // The limit is 15 s of wall-clock time. Each round advances the looper clock by 10 ms and
        // sleeps 10 ms of real time, so background threads get to run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the RIL helper (stand-in) runs and has told its version. */
    static void waitForHelper() {
        // Waits for the helper's version as well, not just its running state.
        waitFor(() -> RsapServices.getInstallerStatus().getState() == 1
                && RsapServices.getSimInfo().getWrapperVersion() == 8);
    }
}
