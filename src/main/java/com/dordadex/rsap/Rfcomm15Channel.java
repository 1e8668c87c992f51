/*
 * Fixes the RFCOMM channel at 15 and decides whether to use it: only when the platform supports it
 * and neither listed SAP service class is running.
 */
package com.dordadex.rsap;

import android.content.Context;
import android.os.Build;

public class Rfcomm15Channel extends RfcommChannel {

    private static final String[] sapServiceClasses = {
            "com.android.bluetooth.sap.SapService",
            "org.codeaurora.bluetooth.sap.BluetoothSapService"
    };

    private final Context context;

    public Rfcomm15Channel(Context context) {
        this.context = context;
        setChannel(15);
    }

    /**
     * Channel 15 is supported on Android 7.0+ when the board's Bluetooth HAL library exists.
     * @return true if our device supports channel 15
     */
    public static boolean isSupported() {
        // The library check runs getprop through a shell, so this call blocks until that command
        // completes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                RootShell.getBluetoothLibFile().exists();
    }

    public static boolean isChannel15Needed(Context context) {
        return isSupported() && ServiceUtils.findRunningService(context, sapServiceClasses) == null;
    }

    @Override
    public String toString() {
        return "RFCOMM channel 15";
    }
}
