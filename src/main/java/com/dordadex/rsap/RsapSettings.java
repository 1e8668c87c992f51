/*
 * Holds the app's observable settings and status. Preference-backed values are mirrored from the
 * default SharedPreferences, a broadcast receiver tracks the Bluetooth adapter state, and device
 * name, readiness, server state and host name are kept only in memory. Every change is announced
 * through changeSupport under a short property key. Setters for preference-backed values only
 * write the preference, and the field update and event come back through preferenceListener.
 * loadPreferences must run first, because it fills the fields and registers both listeners.
 */
package com.dordadex.rsap;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Date;

public class RsapSettings extends ObservableModel {
	private int bluetoothState;
	private String deviceName;
	private boolean ready = true;
	private int serverState = -1;
	private boolean rsapEnabled;
	private boolean notificationVibrate;
	private String hostName = "(unknown)";
	private boolean useWakeLock;
	private String lastDevice;
	private Date lastConnectedTime;
	private String notificationTone;
	private boolean useChannel15Hack;

	/**
	 * Kept in a field because SharedPreferences does not hold registered listeners strongly. Each
	 * branch reads the new value with the current field as the default, stores it and fires the
	 * old and new values. Keys not listed are ignored.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			 if (key.equals("rSAPEnabled")) {
				 boolean oldValue = rsapEnabled, newValue = sp.getBoolean("rSAPEnabled", oldValue);
				 rsapEnabled = newValue;
				 changeSupport.firePropertyChange("4l53", oldValue, newValue);
			 } else if (key.equals("notificationVibrate")) {
				 boolean oldValue = notificationVibrate, newValue = sp.getBoolean("notificationVibrate", notificationVibrate);
				 notificationVibrate = newValue;
				 changeSupport.firePropertyChange("tnQP", oldValue, newValue);
			 } else if (key.equals("useWakeLock")) {
				 boolean oldValue = useWakeLock, newValue = sp.getBoolean("useWakeLock", useWakeLock);
				 useWakeLock = newValue;
				 changeSupport.firePropertyChange("aFsO", oldValue, newValue);
			 } else if (key.equals("notificationTone")) {
				 String oldValue = notificationTone, newValue = sp.getString("notificationTone", notificationTone);
				 notificationTone = newValue;
				 changeSupport.firePropertyChange("5bz7", oldValue, newValue);
			 } else if (key.equals("last_device")) {
				 String oldValue = lastDevice, newValue = sp.getString("last_device", lastDevice);
				 lastDevice = newValue;
				 changeSupport.firePropertyChange("XUkp", oldValue, newValue);
			 } else if (key.equals("last_connected_time")) {
				 Date oldValue = lastConnectedTime;
				 long l = sp.getLong("last_connected_time", lastConnectedTime == null ? 0 : lastConnectedTime.getTime());
				 // A stored 0 maps to null, just as in loadPreferences.
				 Date newValue = build(l);
				 lastConnectedTime = newValue;
				 changeSupport.firePropertyChange("UdGx", oldValue, newValue);
			 } else if (key.equals("useChannel15Hack")) {
				 boolean oldValue = useChannel15Hack, newValue = sp.getBoolean("useChannel15Hack", useChannel15Hack);
				 useChannel15Hack = newValue;
				 changeSupport.firePropertyChange("gTDs", oldValue, newValue);
			 }
		}
	};

	/**
	 * Zero stands for no time and gives null; any other value becomes a Date.
	 */
	private static Date build(long l) {
		return l == 0 ? null : new Date(l);
	}

	BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The event's old value comes from the intent, not from bluetoothState, and missing
			// extras count as STATE_OFF.
			int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
			int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			
			bluetoothState = newState;
			changeSupport.firePropertyChange("Ts0U", oldState, newState);
		}
	};

	/**
	 * Codes without a name, such as 3, come back as their decimal text, here "3".
	 */
	public static String stateToString(int state) {
		switch (state) {
		case 0:
			return "STATE_NONE";

		case 1:
			return "STATE_ERROR";

		case 2:
			return "STATE_LISTEN";

		case 4:
			return "STATE_CONNECTED";

		case 5:
			return "STATE_DISCONNECT";
		}
		return Integer.toString(state);
	}
	
	private SharedPreferences defaultPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(RsapApplication.getAppContext());
	}
	
	private SharedPreferences.Editor editor() {
		return defaultPreferences().edit();
	}

	public void loadPreferences() {
		SharedPreferences sp = defaultPreferences();

		rsapEnabled = sp.getBoolean("rSAPEnabled", true);
		notificationVibrate = sp.getBoolean("notificationVibrate", false);
		useWakeLock = sp.getBoolean("useWakeLock", false);
		lastDevice = sp.getString("last_device", "");
		lastConnectedTime = build(sp.getLong("last_connected_time", 0));

		// Migrates a set legacy notificationPlaySound flag: it is removed and replaced with the
		// default notification tone. Both writes are committed before notificationTone is read
		// below. The listener is not registered yet, so no event fires for them.
		if (sp.getBoolean("notificationPlaySound", false)) {
			SharedPreferences.Editor e = sp.edit();
			e.remove("notificationPlaySound");
			e.commit();
			setNotificationTone(RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		notificationTone = sp.getString("notificationTone", null);

		sp.registerOnSharedPreferenceChangeListener(preferenceListener);

		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no Bluetooth adapter the state reads as STATE_OFF.
		bluetoothState = btAdapter != null ? btAdapter.getState() : BluetoothAdapter.STATE_OFF;
		RsapApplication.getAppContext().registerReceiver(stateReceiver,
				new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
		
		// Decided once, when the key is absent, and then stored. The check runs a shell command
		// and a service lookup, so it blocks. The listener is already registered and may also see
		// this write.
		if (!sp.contains("useChannel15Hack"))
			editor().putBoolean("useChannel15Hack", Rfcomm15Channel.isChannel15Needed(RsapApplication.getAppContext())).commit();
		useChannel15Hack = sp.getBoolean("useChannel15Hack", false);
	}

	public void setNotificationTone(Uri tone) {
		// tone must not be null. The value is written only when its text differs, and the field
		// follows through preferenceListener.
		String s = tone.toString();
		if (!TextUtils.equals(notificationTone, s))
			editor().putString("notificationTone", s).commit();
	}

	public void setDeviceName(String name) {
		// TextUtils.equals treats two nulls as equal, so only a real change fires.
		if (!TextUtils.equals(deviceName, name)) {
			String oldValue = deviceName, newValue = name;
			deviceName = name;
			changeSupport.firePropertyChange("Icmj", oldValue, newValue);
		}
	}

	public void setLastConnectedTime(Date date) {
		// date must not be null. Both values are committed together, and the listener then updates
		// lastDevice and lastConnectedTime.
		editor()
			.putString("last_device", getDeviceName())
			.putLong("last_connected_time", date.getTime())
			.commit();
	}

	public void setReady(boolean ready) {
		if (this.ready != ready) {
			boolean oldValue = this.ready, newValue = ready;
			this.ready = ready;
			changeSupport.firePropertyChange("1jAL", oldValue, newValue);
		}
	}

	public int getServerState() {
		return serverState;
	}

	public void setServerState(int serverState) {
		// serverState starts at -1, so the first call with any other value fires an event.
		if (this.serverState != serverState) {
			int oldValue = this.serverState, newValue = serverState;
			this.serverState = serverState;
			changeSupport.firePropertyChange("Rmc5", oldValue, newValue);
		}
	}

	public void setHostName(String hostName) {
		if (!TextUtils.equals(this.hostName, hostName)) {
			String oldValue = this.hostName, newValue = hostName;
			this.hostName = hostName;
			changeSupport.firePropertyChange("woj1", oldValue, newValue);
		}
	}

	public void setRsapEnabled(boolean newValue) {
		// A change saves the flag and also starts or stops the service. An unchanged value does
		// nothing, and the field itself is updated by preferenceListener.
		if (rsapEnabled != newValue) {
			editor().putBoolean("rSAPEnabled", newValue).commit();

			if (newValue)
				BluetoothRSAPService.start(RsapApplication.getAppContext());
			else
				BluetoothRSAPService.stop(RsapApplication.getAppContext());
		}
	}

	public int getBluetoothState() {
		return bluetoothState;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public boolean isReady() {
		return ready;
	}

	public String getHostName() {
		return hostName;
	}

	public boolean isRsapEnabled() {
		return rsapEnabled;
	}

	public boolean isNotificationVibrate() {
		return notificationVibrate;
	}

	public boolean isUseWakeLock() {
		return useWakeLock;
	}

	public Uri getNotificationTone() {
		// A missing or zero-length value gives null rather than a parsed Uri.
		if (notificationTone == null || notificationTone.length() == 0)
			return null;
		return Uri.parse(notificationTone);
	}

	public String getLastDevice() {
		return lastDevice;
	}

	public Date getLastConnectedTime() {
		return lastConnectedTime;
	}

	public boolean isUseChannel15Hack() {
		return useChannel15Hack;
	}

}
