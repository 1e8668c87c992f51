/*
 * Opens the Bluetooth server socket from a channel set beforehand. Zero or below uses the public
 * listen call that registers an SDP record under the SIM Access UUID; a positive channel calls
 * BluetoothAdapter's hidden listenUsingRfcommOn through reflection. Reflection failures come back
 * as IOException, so callers handle them like any socket error.
 */
package com.dordadex.rsap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/**
 * Makes the server socket: on RFCOMM channel N when N > 0, else on the SAP service record.
 */
public class RfcommChannel {
    /**
     * The 16-bit SIM Access service class 0x112D in the Bluetooth base UUID.
     */
    static final UUID SAP_UUID = UUID.fromString("0000112d-0000-1000-8000-00805f9b34fb");

    /**
     * 0 until setChannel is called; any value of 0 or below selects the service record.
     */
    private int channel;

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public BluetoothServerSocket createServerSocket(BluetoothAdapter bluetoothAdapter) throws IOException {
        if (channel <= 0)
            return bluetoothAdapter.listenUsingRfcommWithServiceRecord("SIM Access", SAP_UUID);
        try {
            // hidden API
            return (BluetoothServerSocket) BluetoothAdapter.class.getMethod("listenUsingRfcommOn", int.class)
                    .invoke(bluetoothAdapter, channel);
        } catch (InvocationTargetException e) {
            // Unwraps so the cause is the exception the hidden method itself threw.
            throw new IOException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // A method that is absent or not accessible on this platform also becomes an
            // IOException.
            throw new IOException(e);
        }
    }

    @Override
    public String toString() {
        return channel > 0 ? "RFCOMM channel " + channel : "SAP service record";
    }
}
