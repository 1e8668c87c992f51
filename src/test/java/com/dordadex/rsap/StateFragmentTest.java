/*
 * Checks the status panel of MainActivity against RsapSettings and RsapState. setUp builds the
 * activity, waits with Phone.waitForHelper, and keeps the shared settings and SIM state. Each test
 * changes one of these and reads the panel's text and visibility straight after. Setter and
 * preference changes are read without running the looper, so the panel must update within those
 * calls. Bluetooth changes come as broadcasts and need the main looper idled.
 */
package com.dordadex.rsap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Date;

/** The status panel of the main screen following RsapSettings and RsapState. */
@RunWith(RobolectricTestRunner.class)
public class StateFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private RsapSettings settings;
    private RsapState sim;

    @Before
    public void setUp() {
        Phone.setUp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.waitForHelper();
        settings = RsapServices.getRsapSettings();
        sim = RsapServices.getSimInfo();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Sends the adapter's state-change broadcast with the previous and new state, then idles the
     * main looper so the panel's receiver runs before the caller reads the text.
     */
    private void bluetooth(int previous, int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectionStateFollowsChannelBluetoothAndEnabledFlag() {
        assertEquals(app.getString(R.string.view_bluetooth_init), text(R.id.viewConnectState));
        // Server states paired with the texts they should show: 0 none, 2 and 5 listening, -1 the
        // initial Bluetooth text, 1 the Bluetooth error.
        int[] serverStates = { 0, 2, 5, -1, 1 };
        int[] texts = { R.string.state_none, R.string.state_listen, R.string.state_listen,
                R.string.view_bluetooth_init, R.string.view_bluetooth_error };
        for (int i = 0; i < serverStates.length; ++i) {
            settings.setServerState(serverStates[i]);
            assertEquals("server state " + serverStates[i], app.getString(texts[i]), text(R.id.viewConnectState));
        }
        settings.setDeviceName("Car kit");
        // State 4 shows the device name set just before.
        settings.setServerState(4);
        assertEquals("Connected to Car kit", text(R.id.viewConnectState));

        bluetooth(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF);
        assertEquals(app.getString(R.string.view_bluetooth_off), text(R.id.viewConnectState));
        // Turning on shows the connection text again, while both off and turning off show
        // Bluetooth off.
        bluetooth(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON);
        assertEquals("Connected to Car kit", text(R.id.viewConnectState));
        bluetooth(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(app.getString(R.string.view_bluetooth_off), text(R.id.viewConnectState));

        // With rSAPEnabled false the panel shows no state, and turning it back on is not enough
        // while the ready flag is off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rSAPEnabled", false).commit();
        assertEquals(app.getString(R.string.state_none), text(R.id.viewConnectState));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rSAPEnabled", true).commit();
        settings.setReady(false);
        assertEquals(app.getString(R.string.state_none), text(R.id.viewConnectState));
    }

    @Test
    public void simStateLastConnectionLicenceAndErrorLines() {
        // SIM states with their texts: 3 connect request, 4 access active, 5 disconnect request, 1
        // RIL socket error; state 0 hides the line.
        int[] states = { 3, 4, 5, 1 };
        int[] texts = { R.string.view_sim_connect_request, R.string.view_sim_access_active,
                R.string.view_sim_disconnect_request, R.string.view_ril_socket_error };
        for (int i = 0; i < states.length; ++i) {
            sim.setSimState(states[i]);
            assertEquals(View.VISIBLE, visibility(R.id.viewSimState));
            assertEquals(app.getString(texts[i]), text(R.id.viewSimState));
        }
        sim.setSimState(0);
        assertEquals(View.GONE, visibility(R.id.viewSimState));

        assertEquals(View.GONE, visibility(R.id.textLastConnected));
        Date now = new Date();
        settings.setDeviceName("Car kit");
        settings.setLastConnectedTime(now);
        assertEquals(View.VISIBLE, visibility(R.id.textLastConnected));
        // The line is the state_last_connected text filled with the device name and the time in
        // the default date-time format.
        assertEquals(app.getString(R.string.state_last_connected, "Car kit",
                DateFormat.getDateTimeInstance().format(now)), text(R.id.textLastConnected));

        assertEquals(View.GONE, visibility(R.id.viewLicenseErrorGroup));
        settings.setReady(false);
        assertEquals(View.VISIBLE, visibility(R.id.viewLicenseErrorGroup));
        assertEquals(app.getString(R.string.view_not_licensed), text(R.id.viewLS));
        settings.setReady(true);
        assertEquals(View.GONE, visibility(R.id.viewLicenseErrorGroup));

        // The log is cleared first because setUp may already have logged lines. The panel then
        // shows the log joined by newlines and hides it again when the log is empty.
        sim.clearLog();
        assertEquals(View.GONE, visibility(R.id.viewConnectErrorGroup));
        sim.addLog("first error");
        sim.addLog("second error");
        assertEquals(View.VISIBLE, visibility(R.id.viewConnectErrorGroup));
        assertEquals("first error\nsecond error", text(R.id.viewConnectErrors));
        sim.clearLog();
        assertEquals(View.GONE, visibility(R.id.viewConnectErrorGroup));
        assertTrue(text(R.id.viewConnectErrors).isEmpty());
    }
}
