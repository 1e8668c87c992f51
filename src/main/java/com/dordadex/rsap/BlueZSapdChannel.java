/*
 * Before the RFCOMM server socket is created, any running /system/bin/sapd process is found in the
 * ps listing and killed through a root shell. The SAP channel lookup of BlueZSdptoolChannel then
 * takes over.
 */
package com.dordadex.rsap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.util.Log;

import java.io.IOException;

public class BlueZSapdChannel extends BlueZSdptoolChannel {

	public BlueZSapdChannel(SapChannelManager sapChannelManager) {
		super(sapChannelManager);
	}

	/**
	 * Returns the pid of the first process whose command is exactly /system/bin/sapd, or -1 when
	 * none matches or ps fails.
	 */
	public static int findSapdPid() {
		for (RootShell.ProcessInfo process : RootShell.getProcessList()) {
			if (process.command.equals("/system/bin/sapd"))
				return process.pid;
		}
		return -1;
	}

	private static void killSapd(int pid) {
		String cmdLine = "kill -9 " + pid;
		Log.i("CreateRfcommSocketBluezSapd", "*** Xiaomi FOUND: '" + cmdLine + "' ***");
		String[] output = new String[1];
		// A nonzero exit code, including -1 when the root shell itself fails, is only logged and
		// never reaches the caller.
		int exitCode = RootShell.runSu(cmdLine, output);
		if (exitCode != 0)
			Log.e("CreateRfcommSocketBluezSapd", "xiaomi kill sapd " + output[0]);
	}

	@Override
	public BluetoothServerSocket createServerSocket(BluetoothAdapter bluetoothAdapter) throws IOException {
        int pid = findSapdPid();
		if (pid >= 0) {
            killSapd(pid);
        }
        return super.createServerSocket(bluetoothAdapter);
	}
	

	@Override
	public String toString() {
		return "BlueZ/sdptool/sapd";
	}
	
}
