package com.dordadex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

public class BluetoothSetup {

    /**
     * Asks the system to turn Bluetooth on when the adapter is off.
     */
    public static void setup(Activity activity) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            // The answer is not awaited. Nothing happens without an adapter or when it is already
            // on.
            activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }
}
