/*
 * Runs RsapController against plugins that the package manager lists and bindService hands out,
 * and records in trace each step data takes through them. install registers each plugin as a
 * service with its action, category and signing key, and ties its bind intent to the stub binder.
 * The app's own signature is set to KEY, so the plugin under another key stays out. Each test
 * waits until the host has wired both plugins, then sends SapMessages through request. The traces
 * show a request passing the RSAP plugin's request side, the PDU plugin's primary then secondary
 * sink, and the RSAP plugin's response side.
 */
package com.dordadex.rsap;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.dordadex.plugins.IPDUPlugin;
import com.dordadex.plugins.IPDUSink;
import com.dordadex.plugins.IPluginPreference;
import com.dordadex.plugins.IRSAPPlugin;
import com.dordadex.plugins.IRSAPRequest;
import com.dordadex.plugins.IRSAPResponse;
import com.dordadex.rsap.SapMessage.ByteParameter;
import com.dordadex.rsap.SapMessage.BytesParameter;
import com.dordadex.rsap.SapMessage.SapParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Supplier;

/**
 * Other apps' plugins, stood in through Robolectric's package manager and bindService: an
 * RSAP plugin and a PDU plugin in the chain between RsapController and the RIL helper (stand-in),
 * both signed with the app's key, and an RSAP plugin signed with another key that stays out.
 * The plugin and preference stubs attach no local interface, so the host reaches them through the
 * stubs' proxies and parcels, as it would in another process.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginChainTest {
    private static final ComponentName RSAP = new ComponentName("org.example.rsapplugin", "org.example.rsapplugin.Plugin");
    private static final ComponentName PDU = new ComponentName("org.example.pduplugin", "org.example.pduplugin.Plugin");
    private static final ComponentName FOREIGN = new ComponentName("org.example.foreign", "org.example.foreign.Plugin");
    /**
     * Only whether a plugin's signature equals the app's decides if it joins; FOREIGN gets
     * OTHER_KEY.
     */
    private static final Signature KEY = new Signature("0a1b2c3d"), OTHER_KEY = new Signature("4e5f6a7b");
    private static final String APDU_HEX = "a0a40000023f00";
    private static final byte[] APDU = { (byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x3f, 0 };
    /**
     * ANSWER is APDU followed by 90 00, the bytes the secondary trace entry shows coming back from
     * the helper.
     */
    private static final byte[] ANSWER = { (byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x3f, 0, (byte) 0x90, 0 };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each plugin stub appends a line as data passes: the step name, plus the hex of any bytes.
     */
    private final List<String> trace = new ArrayList<String>();
    /**
     * Filled in order by the controller's answer callback; request reads the first answer added
     * after its send.
     */
    private final List<SapMessage> answers = new ArrayList<SapMessage>();
    private final RsapPlugin rsap = new RsapPlugin();
    private final PduPlugin pdu = new PduPlugin();
    /**
     * Same class as rsap, but installed under OTHER_KEY, so its back stays null when it is kept
     * out.
     */
    private final RsapPlugin foreign = new RsapPlugin();

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // The app's own signing key, against which the host compares each plugin's.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { KEY };
        install(RSAP, "com.dordadex.intent.action.RSAP_PLUGIN", rsap, KEY);
        install(PDU, "com.dordadex.intent.action.PDU_PLUGIN", pdu, KEY);
        install(FOREIGN, "com.dordadex.intent.action.RSAP_PLUGIN", foreign, OTHER_KEY);
    }

    /** Another app's service with the plugin action, signed with key, and the binder bindService hands out for it. */
    private void install(ComponentName name, String action, IBinder binder, Signature key) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(name);
        pm.getInternalMutablePackageInfo(name.getPackageName()).signatures = new Signature[] { key };
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory("org.example.category.PLUGIN");
        pm.addIntentFilterForService(name, filter);
        // Robolectric matches the host's bind intent against this one, so action, component and
        // category must be the ones the host builds.
        Intent bind = new Intent(action).setComponent(name).addCategory("org.example.category.PLUGIN");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
    }

    private void waitForPlugins() {
        Phone.waitForHelper();
        // back and toPhone are set only through setResponse and setSecondarySink, so both being
        // non-null means the host has wired both plugins.
        Phone.waitFor(() -> rsap.back != null && pdu.toPhone != null);
    }

    @Test
    public void anApduPassesEachPluginToTheSimAndBack() throws Exception {
        // answers::add is the controller's answer callback, so every answer lands in the list
        // request watches.
        RsapController controller = new RsapController(answers::add);
        controller.init(app);
        waitForPlugins();

        // The session start passes the RSAP plugin's request side, starts the PDU plugin and
        // returns through the response side's set status.
        assertEquals(1, request(controller, 0, SapSessionTest.maxMsgSize()).getType());
        assertEquals(asList("request start", "pdu start", "response onSetStatus"), trace);
        assertNull("a plugin signed with another key stays out", foreign.back);

        trace.clear();
        SapMessage answer = request(controller, 5, SapSessionTest.bytesParameter(4, APDU));
        assertEquals(6, answer.getType());
        assertEquals(0, ((ByteParameter) answer.getParameter((byte) 2)).getValue());
        assertArrayEquals(ANSWER, ((BytesParameter) answer.getParameter((byte) 5)).getValue());
        // The RSAP plugin sees the command first, then the PDU plugin's primary sink on the way to
        // the SIM and its secondary sink on the way back, and the RSAP plugin's response last.
        assertEquals(asList("request writeBytes " + APDU_HEX, "primary " + APDU_HEX,
                "secondary " + APDU_HEX + "9000", "response onRequestData " + APDU_HEX + "9000"), trace);

        // the RSAP plugin goes away: it is linked out, the PDU plugin still sees the APDU
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
            if (connection.getClass().getName().equals("com.dordadex.plugins.PluginHost$PluginConnection"))
                connection.onServiceDisconnected(RSAP);
        trace.clear();
        answer = request(controller, 5, SapSessionTest.bytesParameter(4, APDU));
        assertArrayEquals(ANSWER, ((BytesParameter) answer.getParameter((byte) 5)).getValue());
        // The RSAP plugin's lines are gone while the PDU plugin still logs both directions, so the
        // host joined the chain around the missing plugin.
        assertEquals(asList("primary " + APDU_HEX, "secondary " + APDU_HEX + "9000"), trace);
    }

    @Test
    public void aPluginIsLinkedOnceThroughItsUpdateAndBackWhenItsProcessRestarts() throws Exception {
        RsapController controller = new RsapController(answers::add);
        controller.init(app);
        // bound, not connected yet: no settings entries
        assertEquals(0, RsapServices.getPluginHost().getPreferences().size());
        waitForPlugins();
        // both packages are updated: each plugin stays bound once
        for (ComponentName plugin : asList(RSAP, PDU))
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + plugin.getPackageName()))
                    .putExtra(Intent.EXTRA_REPLACING, true));
        // The package broadcasts are delivered on the main looper, so it is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());

        // both plugin processes die, and their still bound services connect them again
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Connections whose class name contains PluginHost are taken as the RSAP plugin's and
            // the rest as the PDU plugin's.
            ComponentName name = connection.getClass().getName().contains("PluginHost") ? RSAP : PDU;
            connection.onServiceDisconnected(name);
            // Reconnecting hands back the same stubs, which the host wires again as on the first
            // connect.
            connection.onServiceConnected(name, name == RSAP ? rsap : pdu);
        }
        // A session start goes first and its trace is cleared, so only the APDU's path is
        // compared.
        request(controller, 0, SapSessionTest.maxMsgSize());
        trace.clear();
        request(controller, 5, SapSessionTest.bytesParameter(4, APDU));
        assertEquals(asList("request writeBytes " + APDU_HEX, "primary " + APDU_HEX,
                "secondary " + APDU_HEX + "9000", "response onRequestData " + APDU_HEX + "9000"), trace);

        // the host stops: every plugin is unbound
        controller.release(app);
        // No bound connection is left after release.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void eachPluginHasAnEntryInTheSettingsScreen() {
        // No controller is made here, so creating the service is what brings up the plugin host.
        Robolectric.buildService(BluetoothRSAPService.class).create();
        waitForPlugins();
        RSAPPreferenceActivity activity = Robolectric.buildActivity(RSAPPreferenceActivity.class).setup().get();

        PreferenceCategory plugins = (PreferenceCategory) activity.getPreferenceScreen().findPreference("logCategoryPlugins");
        // Two entries, as FOREIGN never joined.
        assertEquals(2, plugins.getPreferenceCount());
        Preference entry = plugins.getPreference(0);
        assertEquals("RSAP stand-in", entry.getTitle().toString());
        assertEquals("RSAP stand-in settings", entry.getSummary().toString());
        assertEquals("PDU stand-in", plugins.getPreference(1).getTitle().toString());
        // The click starts the plugin preference's intent, which names the settings activity in
        // the plugin's package.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        assertEquals(new ComponentName(RSAP.getPackageName(), "org.example.rsapplugin.Settings"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    /**
     * Builds one message of the given type with its parameters, sends it and waits for the next
     * answer; before is taken ahead of send so an answer that arrives during send is still seen.
     */
    private SapMessage request(RsapController controller, int type, SapParameter... parameters) {
        SapMessage message = new SapMessage();
        message.setType((byte) type);
        for (SapParameter parameter : parameters)
            message.addParameter(parameter);
        int before = answers.size();
        controller.send(message);
        Phone.waitFor(() -> answers.size() > before);
        return answers.get(before);
    }

    private void log(String step, byte[] data) {
        // Null data marks a step without bytes, logged as its name alone.
        trace.add(data == null ? step : step + " " + HexFormat.of().formatHex(data));
    }

    private static IPluginPreference.IPluginPreferenceStub preference(String title, String settings) {
        return new IPluginPreference.IPluginPreferenceStub() {
            public String getTitle() { return title; }
            public String getSummary() { return title + " settings"; }
            // The package is everything in settings before its last dot.
            public Intent getIntent() { return new Intent().setClassName(settings.substring(0, settings.lastIndexOf('.')), settings); }
            public IBinder asBinder() { return this; }
        };
    }

    /** Records each request and response that passes and hands it on. */
    private class RsapPlugin extends IRSAPPlugin.IRSAPPluginStub {
        /**
         * The host's objects this plugin forwards to; they stay null until setRequest and
         * setResponse run.
         */
        IRSAPRequest next;
        IRSAPResponse back;
        /**
         * Only start, stop and writeBytes leave trace lines; the other calls forward silently.
         */
        final IRSAPRequest.IRSAPRequestStub request = new IRSAPRequest.IRSAPRequestStub() {
            public void start() throws RemoteException { log("request start", null); next.start(); }
            public void stop() throws RemoteException { log("request stop", null); next.stop(); }
            public void pause() throws RemoteException { next.pause(); } public void resume() throws RemoteException { next.resume(); }
            public void abort() throws RemoteException { next.abort(); } public void finish() throws RemoteException { next.finish(); }
            public void clear() throws RemoteException { next.clear(); } public void writeByte(byte b) throws RemoteException { next.writeByte(b); }
            public void writeBytes(byte[] data) throws RemoteException { log("request writeBytes", data); next.writeBytes(data); }
        };
        /**
         * Only onRequestData and onSetStatus leave trace lines; the APDU reply comes back through
         * onRequestData.
         */
        final IRSAPResponse.Stub response = new IRSAPResponse.Stub() {
            public void onAck(byte s) throws RemoteException { back.onAck(s); } public void onCancel(byte s) throws RemoteException { back.onCancel(s); }
            public void onClose() throws RemoteException { back.onClose(); } public void onError(byte s) throws RemoteException { back.onError(s); }
            public void onFinish(byte s) throws RemoteException { back.onFinish(s); } public void onNotify(byte s) throws RemoteException { back.onNotify(s); }
            public void onPair(byte s, byte m) throws RemoteException { back.onPair(s, m); } public void onProgress(byte s) throws RemoteException { back.onProgress(s); }
            public void onRequestData(byte s, byte[] data) throws RemoteException { log("response onRequestData", data); back.onRequestData(s, data); }
            public void onReset() throws RemoteException { back.onReset(); } public void onResponseData(byte s, byte[] d) throws RemoteException { back.onResponseData(s, d); }
            public void onSetStatus(byte s) throws RemoteException { log("response onSetStatus", null); back.onSetStatus(s); }
        };
        /**
         * Each call builds a new preference stub.
         */
        public IPluginPreference getPreference() { return preference("RSAP stand-in", "org.example.rsapplugin.Settings"); }
        /**
         * The host gives the plugin its next hops with the setters and takes the plugin's own
         * sides with the getters, placing the plugin between its two ends.
         */
        public void setRequest(IRSAPRequest request) { next = request; }
        public void setResponse(IRSAPResponse response) { back = response; }
        public IRSAPRequest getRequest() { return request; }
        public IRSAPResponse getResponse() { return response; }
        public IBinder asBinder() { return this; }
    }

    /** Records the bytes on their way to the SIM (primary sink) and back (secondary sink). */
    private class PduPlugin extends IPDUPlugin.IPDUPluginStub {
        IPDUSink toSim, toPhone;
        /**
         * The suppliers read toSim and toPhone at call time, so the sinks can be built before the
         * host sets their targets.
         */
        final IPDUSink primary = sink("primary", () -> toSim), secondary = sink("secondary", () -> toPhone);

        private IPDUSink sink(String name, Supplier<IPDUSink> next) {
            return new IPDUSink.IPDUSinkStub() {
                public void receive(byte[] data) throws RemoteException { log(name, data); next.get().receive(data); }
            };
        }
        public IPluginPreference getPreference() { return preference("PDU stand-in", "org.example.pduplugin.Settings"); }
        /**
         * As with the RSAP plugin, the host sets where each sink forwards and takes the plugin's
         * own sinks from the getters.
         */
        public void setPrimarySink(IPDUSink sink) { toSim = sink; }
        public void setSecondarySink(IPDUSink sink) { toPhone = sink; }
        public IPDUSink getPrimarySink() { return primary; }
        public IPDUSink getSecondarySink() { return secondary; }
        /**
         * start and stop only log; the trace checks that the host starts the PDU plugin when the
         * session begins.
         */
        public void start() { log("pdu start", null); }
        public void stop() { log("pdu stop", null); }
        public IBinder asBinder() { return this; }
    }
}
