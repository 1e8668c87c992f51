/*
 * Picks the RFCOMM channel from the SAP record that the channel manager finds, and registers a SAP
 * record first when the search returns -1.
 */
package com.dordadex.rsap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;

public class BlueZSdptoolChannel extends RfcommChannel {
	SapChannelManager sdptool;

	public BlueZSdptoolChannel(SapChannelManager sdptool) {
		this.sdptool = sdptool;
	}
	
	@Override
	public BluetoothServerSocket createServerSocket(BluetoothAdapter bluetoothAdapter) throws IOException {
		int channel = sdptool.searchChannel();
		if(channel == -1) {
			sdptool.addSap();
			channel = sdptool.searchChannel();
		}
		// The channel must be set before the superclass builds the socket on it.
		setChannel(channel);
		return super.createServerSocket(bluetoothAdapter);
	}

	@Override
	public String toString() {
		return "BlueZ/sdptool";
	}
}
