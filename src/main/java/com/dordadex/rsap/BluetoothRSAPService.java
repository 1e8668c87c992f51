/*
 * Runs a Bluetooth server for SIM access messages as a service built on BaseBluetoothService,
 * which calls back into createServerSocket, onWaiting, onClientConnected, readFrames,
 * onClientClosed and shutdown as the server moves through its states. Each message read from the
 * socket goes to RsapController, and send writes the controller's outgoing messages to the current
 * client stream. Connection changes record state in the shared settings, send broadcasts, refresh
 * a single notification and can hold a partial wake lock while a client is connected. Starting
 * depends on a license object made in onCreate, and ServiceHandler messages start or shut the
 * server down.
 */
package com.dordadex.rsap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.dordadex.bluetooth.BaseBluetoothService;
import com.dordadex.plugins.IPluginPreference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

public class BluetoothRSAPService extends BaseBluetoothService implements MessageSink {

	/**
	 * Set by the constructor to the most recently created service; getInstance returns null before
	 * any service exists.
	 */
	private static BluetoothRSAPService instance;

	private final RsapController controller = new RsapController(this);
	private final RsapSettings settings;
	private final RsapState simInfo;

	private final RsapSocketFactory socketFactory = new RsapSocketFactory();

	/**
	 * Created lazily in createServerSocket and reused for later server sockets.
	 */
	private RfcommChannel listener;

	/**
	 * Null while no client is connected or when the stream could not be obtained; send then drops
	 * outgoing messages.
	 */
	private OutputStream outputStream;

	private Date connectedSince;

	private int notificationIcon;
	private String notificationText;

	private Notification.Builder notificationBuilder;
	private PowerManager.WakeLock wakeLock;

	private Handler handler = new ServiceHandler(this);
	private BluetoothRsapLicense rsapSession;

	public BluetoothRSAPService() {
		instance = this;
		settings = RsapServices.getRsapSettings();
		simInfo = RsapServices.getSimInfo();
	}

	/**
	 * The state is always stored in settings, but a broadcast is sent only when an intent is
	 * given.
	 */
	private void broadcastState(int state, Intent intent) {
		settings.setServerState(state);
		if (intent != null) {
			sendBroadcast(intent);
		}
	}

	private void postNotification(Notification.Builder notificationBuilder) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 11 makes each post replace the same notification.
		notificationManager.notify(11, notificationBuilder.build());
	}

	/**
	 * Only stores the text and icon; a caller must build and post the notification for them to
	 * appear.
	 */
	private void updateNotification(String text, boolean idle) {
		notificationText = text;
		notificationIcon = (idle) ? R.drawable.notification_icon_idle
				: R.drawable.notification_icon;
	}

	private void onConnectionChanged(boolean connected) {
		if (connected) {
			String statusMsg = getString(
					R.string.ticker_connected_to,
					settings.getDeviceName());
			updateNotification(statusMsg, false);

			Notification.Builder builder = buildNotification(this);

			Uri notificationTone = settings.getNotificationTone();
			if (notificationTone != null) {
				builder.setSound(notificationTone);
			}

			if (settings.isNotificationVibrate()) {
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}

			// The wake lock is taken only when the setting allows it, and is released and cleared
			// in the disconnected branch.
			if (settings.isUseWakeLock()) {
				PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, "rsap:wakelocktag");
				wakeLock.acquire();
			}

			postNotification(builder);
		} else {
			updateNotification(getText(R.string.view_not_connected).toString(),
					true);
			postNotification(buildNotification(this));

			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}

	public static void start(Context context) {
		startService(context, BluetoothRSAPService.class);
	}

	public static void stop(Context context) {
		BaseBluetoothService.stopService(context, BluetoothRSAPService.class);
	}

	public static BluetoothRSAPService getInstance() {
		return instance;
	}

	private String getAndroidId() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private ValueCipher buildSession() {
		return BluetoothRsapLicense.createLicense(getAndroidId(),
				getPackageName());
	}

	/**
	 * Swaps the extension after the last dot for ".odex", so "/data/app/x/base.apk" gives
	 * "/data/app/x/base.odex". The result is true only if both files exist.
	 */
	private boolean isOdexPresent() {
		boolean odexPresent;
		String codePath = getPackageCodePath();
		int dotPos = codePath.lastIndexOf('.');
		String odexPath = codePath.substring(0, dotPos) + ".odex";
		odexPresent = new File(codePath).exists()
				&& new File(odexPath).exists();
		return odexPresent;
	}

	@Override
	protected BluetoothServerSocket createServerSocket(
			BluetoothAdapter bluetoothAdapter) throws IOException {
		if (listener == null) {
			listener = socketFactory.createListener(this);
		}
		return listener.createServerSocket(bluetoothAdapter);
	}

	@Override
	protected void onSocketFailure(int state) {
		broadcastState(1, new Intent(
				"com.dordadex.intent.action.CLIENT_STATE_ERROR"));

	}

	@Override
	protected void onClientConnected(BluetoothSocket socket) {
		try {
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			Log.e("RSAP", "getOutputStream", e);
			outputStream = null;
		}
		BluetoothDevice device = socket.getRemoteDevice();
		String deviceName = device.getName();
		if (deviceName == null) {
			// An unnamed device is identified by its address instead.
			deviceName = device.getAddress();
		}
		settings.setDeviceName(deviceName);
		broadcastState(
				4,
				new Intent("com.dordadex.intent.action.CLIENT_STATE_CONNECTED")
						.putExtra("com.android-rsap.rsap.DeviceAddress", device.getAddress())
						.putExtra("com.android-rsap.rsap.DeviceName", deviceName));
		connectedSince = new Date();
		onConnectionChanged(true);
	}

	@Override
	protected void readFrames(BluetoothSocket socket, BluetoothDevice device) {
		try {
			InputStream inputStream = socket.getInputStream();
			for (;;) {
				// A new message is read for every frame until the stream throws.
				SapMessage message = new SapMessage();
				message.read(inputStream);
				Log.i("RSAP", "IN:  " + message.toString());
				controller.send(message);
			}
		} catch (IOException e) {
			// reading ends when the connection is closed
			return;
		}
	}

	@Override
	public void send(SapMessage message) {
		try {
			Log.i("RSAP", "OUT: " + message.toString());
			if (outputStream != null) {
				// The whole message is serialized into memory first, so it reaches the socket in a
				// single write.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				message.write(bos);
				outputStream.write(bos.toByteArray(), 0, bos.size());
			}
		} catch (IOException e) {
			Log.e("RSAP", "Exception during write", e);
		}
	}

	@Override
	protected Notification.Builder buildNotification(
			Context context) {
		// The builder is made once and reused. Later calls only update the icon, ticker and text
		// from the values last stored by updateNotification.
		if (notificationBuilder == null) {
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notificationBuilder = new Notification.Builder(
					this, "default")
					.setSmallIcon(notificationIcon).setTicker(notificationText)
					.setWhen(0L).setContentTitle(getString(R.string.title_notification))
					.setContentText(notificationText).setContentIntent(contentIntent);
		}
		notificationBuilder.setSmallIcon(notificationIcon)
				.setTicker(notificationText).setContentText(notificationText);
		return notificationBuilder;
	}

	@Override
	protected void onStateChanged(int state) {
		super.onStateChanged(state);

		switch (state) {
		// Only Bluetooth turning off is handled here: the off notification is posted and the
		// socket factory is closed.
		case BluetoothAdapter.STATE_OFF:
			updateNotification(getText(R.string.view_bluetooth_off).toString(),
					true);
			postNotification(buildNotification(this));
			socketFactory.close();
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean canStart() {
		// Starting needs the base check, RSAP enabled in settings, the license object's check and
		// the odex check to pass together.
		return super.canStart() && settings.isRsapEnabled()
				&& rsapSession.isNotLicensed() && !isOdexPresent();
	}

	@Override
	protected void onServerStarting() {
		broadcastState(-1, null);
	}

	public void selectCard(int card) {
		controller.selectCard(card);
	}

	@Override
	protected void onServerStopped() {
		broadcastState(0, new Intent(
				"com.dordadex.intent.action.CLIENT_STATE_NONE"));
	}

	@Override
	protected void onWaiting() {
		updateNotification(getText(R.string.view_not_connected).toString(),
				true);
		postNotification(buildNotification(this));
		// listener is dereferenced here, so it must already exist from createServerSocket when
		// waiting is reported.
		settings.setHostName(listener.toString());
		broadcastState(2, null);
	}

	@Override
	protected void onServerError() {
		broadcastState(1, new Intent(
				"com.dordadex.intent.action.CLIENT_STATE_ERROR"));
	}

	@Override
	protected void onClientClosed() {
		// The stream is cleared first so send stops writing. The last-connected time is saved
		// before the device name is cleared.
		outputStream = null;
		settings.setLastConnectedTime(connectedSince);
		broadcastState(5, new Intent(
				"com.dordadex.intent.action.CLIENT_STATE_DISCONNECTED"));
		settings.setDeviceName("");
		onConnectionChanged(false);
	}

	@Override
	protected void shutdown() {
		// while the SIM is in use, power it off first and shut down once it is released
		if ((simInfo.getSimState() == 3)
				|| (simInfo.getSimState() == 4)) {
			controller.sendDisconnectIndication((byte) 0);
			// The listener shuts the server down once the state reaches 5 while RSAP is disabled,
			// and only if the server is still running. It removes itself only in that case, so
			// other changes leave it registered.
			simInfo.addListener("feYm",
					new PropertyChangeListener() {
						@Override
						public void propertyChange(PropertyChangeEvent evt) {
							if ((simInfo.getSimState() == 5)
									&& !settings.isRsapEnabled()) {
								if (isRunning()) {
									shutdown();
								}
								simInfo
										.removeListener(
												"feYm",
												this);
							}
						}
					});
		} else {
			// In the other states the foreground notification is removed and the base shutdown
			// runs at once.
			stopForeground(true);
			super.shutdown();
		}
	}

	public List<IPluginPreference> getPluginPreferences() {
		List<IPluginPreference> prefs = null;

		if (controller != null) {
			prefs = controller.getPreferences();
		}

		return prefs;
	}

	@Override
	public void onCreate() {
		// The license object is created only once per service instance, but a license is requested
		// on every onCreate, before the base class starts.
		if (rsapSession == null) {
			// one time initialisation
			rsapSession = new BluetoothRsapLicense(this, handler, buildSession());
		}
		rsapSession.requestLicense();

		updateNotification(getText(R.string.view_not_connected).toString(),
				true);
		super.onCreate();

		// The controller is initialised after the base onCreate and released in onDestroy after
		// the base teardown.
		controller.init(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		controller.release(this);
	}

	/**
	 * Holds the service weakly so queued messages do not keep a destroyed service alive; a message
	 * that arrives after collection is ignored. Message 2 marks settings ready and starts the
	 * server if allowed, 0 marks it not ready and shuts a running server down, and 3 requests the
	 * license again.
	 */
	private static final class ServiceHandler extends Handler {

		WeakReference<BluetoothRSAPService> serviceRef;

		public ServiceHandler(BluetoothRSAPService service) {
			super();
			serviceRef = new WeakReference<BluetoothRSAPService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			BluetoothRSAPService service = serviceRef.get();
			if (service != null) {
				switch (msg.what) {
				case 2:
					RsapServices.getRsapSettings().setReady(true);
					if (service.canStart() && !service.isRunning()) {
						service.startServer();
					}
					break;
				case 0:
					RsapServices.getRsapSettings().setReady(false);
					if (service.isRunning()) {
						service.shutdown();
					}
					break;
				case 3:
					if (service.rsapSession != null) {
						service.rsapSession.requestLicense();
					}
					break;
				default:
					break;
				}
			}
		}
	}

}
