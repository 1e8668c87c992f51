/*
 * Drives BluetoothRSAPService under Robolectric from service creation to a connected client and
 * back. Each test resets the app's shared objects, writes the preferences, creates the service and
 * waits for the RIL helper before it touches the server. The private server thread's socket is
 * reached by reflection, and a fake car kit is connected through it. The test then plays the
 * client by writing raw SAP frames into the shadow socket. The server and helper work on
 * background threads that post to the main looper, so each step is observed through Phone.waitFor,
 * and the server state kept in settings is the signal between steps.
 */
package com.dordadex.rsap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.dordadex.bluetooth.BaseBluetoothService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * The Bluetooth SAP server. The licence stand-in refuses, so the server starts only when a test
 * calls startServer(), behind the check.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private Application app;
    private BluetoothRSAPService service;
    /**
     * Shared settings the service reports its server state, host name, last device, last connect
     * time and Bluetooth state to; the tests poll these instead of the service.
     */
    private RsapSettings settings;

    @Before
    public void setUp() {
        // Runs before the service is built so the ANDROID_ID, the enabled adapter and the helper
        // folder are in place, and the static singletons left by an earlier test are cleared.
        Phone.setUp();
        app = RuntimeEnvironment.getApplication();
        // Written with commit, which is synchronous, before the service is created, so the connect
        // notification and wake lock that servesAClient checks already see these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("notificationVibrate", true).putBoolean("useWakeLock", true)
                .putString("notificationTone", "content://media/internal/audio/media/7").commit();
        service = Robolectric.buildService(BluetoothRSAPService.class).create().get();
        // Taken after create, so the test reads the same settings object the service writes into.
        settings = RsapServices.getRsapSettings();
        // Blocks until the helper reports state 1 and version 8, so no test sends SIM traffic
        // before the helper is up.
        Phone.waitForHelper();
    }

    private Notification notification() {
        // Id 11 is the id the service's status notification is read from; if nothing was posted
        // yet this returns null and notificationText throws.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private BluetoothServerSocket serverSocket() throws Exception {
        // The listening socket is held in a private field of the private server thread, so it is
        // read by reflection two levels deep; renaming either field breaks these tests.
        Field thread = BaseBluetoothService.class.getDeclaredField("serverThread");
        thread.setAccessible(true);
        final Object serverThread = thread.get(service);
        final Field socket = serverThread.getClass().getDeclaredField("serverSocket");
        socket.setAccessible(true);
        // The thread opens its socket only after startServer, so the field is polled until set
        // instead of being read once.
        Phone.waitFor(() -> {
            try {
                return socket.get(serverThread) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return (BluetoothServerSocket) socket.get(serverThread);
    }

    /**
     * Keeps the last matching intent of all the app's broadcasts, so a state sent twice yields the
     * newest one; null when none matched.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found = intent;
        return found;
    }

    private BluetoothSocket connectClient() throws Exception {
        service.startServer();
        Phone.waitFor(() -> settings.getServerState() == 2);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Car kit");
        // Robolectric hands the same socket to the server's accept and returns it here, so the
        // test plays the client through that socket's shadow streams.
        BluetoothSocket socket = shadowOf(serverSocket()).deviceConnected(device);
        // Waiting for state 4 makes sure the accept has been handled before callers read the
        // notification or write frames.
        Phone.waitFor(() -> settings.getServerState() == 4);
        return socket;
    }

    /** Writes a frame as the client and reads the answer's bytes. */
    private static SapMessage exchange(BluetoothSocket socket, byte... frame) throws Exception {
        // The feeder fills what the service reads and the sink yields what the service wrote, so
        // from the client's side the names look reversed.
        OutputStream client = shadowOf(socket).getInputStreamFeeder();
        final InputStream answers = shadowOf(socket).getOutputStreamSink();
        client.write(frame);
        client.flush();
        // Polls until the service has written at least one byte; a slow answer is retried until
        // waitFor's 15-second limit.
        Phone.waitFor(() -> {
            try {
                return answers.available() > 0;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        SapMessage answer = new SapMessage();
        answer.read(answers);
        return answer;
    }

    @Test
    public void servesAClient() throws Exception {
        assertFalse(service.isRunning());
        service.startServer();
        Phone.waitFor(() -> settings.getServerState() == 2);
        assertEquals("Not connected", notificationText());
        assertEquals("SAP service record", settings.getHostName());

        BluetoothSocket socket = connectClient();
        assertEquals("Connected to Car kit", notificationText());
        Notification connected = notification();
        // The connect notification takes its tone and vibrate flag from the preferences committed
        // in setUp.
        assertEquals("content://media/internal/audio/media/7", String.valueOf(connected.sound));
        assertTrue((connected.defaults & Notification.DEFAULT_VIBRATE) != 0);
        // The wake lock is held while a client is connected and is released again after the
        // disconnect below.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent intent = lastBroadcast("com.dordadex.intent.action.CLIENT_STATE_CONNECTED");
        assertEquals("00:11:22:33:44:55", intent.getStringExtra("com.android-rsap.rsap.DeviceAddress"));
        assertEquals("Car kit", intent.getStringExtra("com.android-rsap.rsap.DeviceName"));

        assertEquals(8, exchange(socket, (byte) 7, (byte) 0, (byte) 0, (byte) 0).getType());

        // Closing the feeder ends the service's input stream; the service treats this as the
        // client leaving, records the last device and time, broadcasts the disconnect and returns
        // to state 2.
        shadowOf(socket).getInputStreamFeeder().close();
        Phone.waitFor(() -> settings.getLastConnectedTime() != null && settings.getServerState() == 2);
        assertEquals("Car kit", settings.getLastDevice());
        assertNotNull(lastBroadcast("com.dordadex.intent.action.CLIENT_STATE_DISCONNECTED"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Not connected", notificationText());
    }

    @Test
    public void bluetoothOffStopsTheServerAndOnDoesNotPassTheLicence() {
        service.startServer();
        Phone.waitFor(() -> settings.getServerState() == 2);
        // The broadcast is handled on the main looper, so its effect shows only during waitFor's
        // idle steps.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Phone.waitFor(() -> settings.getServerState() == 0);
        assertFalse(service.isRunning());
        assertEquals("Bluetooth is off", notificationText());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Waiting on the stored Bluetooth state shows the ON broadcast was handled before the
        // server is checked to be still down.
        Phone.waitFor(() -> settings.getBluetoothState() == BluetoothAdapter.STATE_ON);
        assertFalse(service.isRunning());
    }

    @Test
    public void turningRsapOffStopsTheService() {
        // No waitFor comes before the check, so the settings change stops the service
        // synchronously.
        settings.setRsapEnabled(false);
        assertEquals(BluetoothRSAPService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void shutdownWhileTheSimIsInUseDisconnectsFirst() throws Exception {
        BluetoothSocket socket = connectClient();
        // The answer to this session start is awaited first, so a session exists before the SIM
        // state is watched.
        assertEquals(1, exchange(socket, (byte) 0, (byte) 1, (byte) 0, (byte) 0,
                (byte) 0, (byte) 0, (byte) 0, (byte) 2, (byte) 1, (byte) 0, (byte) 0, (byte) 0).getType());
        final RsapState state = RsapServices.getSimInfo();
        // Shutdown is called only after the SIM reaches state 4, the in-use case this test covers.
        Phone.waitFor(() -> state.getSimState() == 4);

        // Here shutdown does not stop the service: it writes a disconnect message to the client
        // and keeps running.
        service.shutdown();
        SapMessage disconnect = new SapMessage();
        // Read without waiting, so the message must already be in the sink when shutdown returns.
        disconnect.read(shadowOf(socket).getOutputStreamSink());
        assertEquals(4, disconnect.getType());
        assertEquals(0, ((SapMessage.ByteParameter) disconnect.getParameter((byte) 3)).getValue());
        assertTrue(service.isRunning());

        // Only after RSAP is disabled and the SIM state moves to 5 does the service stop itself.
        settings.setRsapEnabled(false);
        state.setSimState(5);
        assertFalse(service.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theFactoryPicksTheSocketAndAFailingOneIsAnError() {
        // no sdptool, rsaputil or btld here: the SAP service record
        assertEquals("SAP service record", new RsapSocketFactory().createListener(app).toString());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useChannel15Hack", true).commit();
        assertEquals("RFCOMM channel 15", new RsapSocketFactory().createListener(app).toString());
        // the hidden channel call has no Bluetooth stack behind it here, so the socket fails
        service.startServer();
        // The listener fails to open, so the server ends in state 1, broadcasts the error and
        // stops running.
        Phone.waitFor(() -> settings.getServerState() == 1);
        assertNotNull(lastBroadcast("com.dordadex.intent.action.CLIENT_STATE_ERROR"));
        assertFalse(service.isRunning());
    }
}
