/*
 * Drives a SAP session through RsapController. Each request is handed to the controller, and the
 * answer it pushes into the MessageSink is collected in answers. That answer is then written to
 * bytes and parsed back, so the wire format is checked as well. setUp builds the controller and
 * waits for the helper before any request is sent. The tests cover the request types, the call and
 * not-ready cases, and card status packets fed to RsapClient directly.
 */
package com.dordadex.rsap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.dordadex.rsap.SapMessage.ByteParameter;
import com.dordadex.rsap.SapMessage.BytesParameter;
import com.dordadex.rsap.SapMessage.SapParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SAP requests through RsapController, the plugin host, RsapClient and the RIL helper (stand-in),
 * and their answers back.
 */
@RunWith(RobolectricTestRunner.class)
public class SapSessionTest {
    /**
     * The command APDU used in the transfer tests; the answers are expected to echo it followed by
     * 0x90 0x00.
     */
    private static final byte[] APDU = { (byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x3f, 0 };

    /**
     * Every message the controller hands to the sink, in order; request() reads the entry at the
     * index it saw before sending.
     */
    private final List<SapMessage> answers = new ArrayList<SapMessage>();
    private RsapController controller;

    @Before
    public void setUp() {
        Phone.setUp();
        controller = new RsapController(new MessageSink() {
            @Override
            public void send(SapMessage message) {
                answers.add(message);
            }
        });
        controller.init(RuntimeEnvironment.getApplication());
        Phone.waitForHelper();
    }

    /** Sends a request as the Bluetooth client would and returns the answer's bytes parsed back. */
    private SapMessage request(int type, SapParameter... parameters) throws Exception {
        SapMessage message = new SapMessage();
        message.setType((byte) type);
        for (SapParameter parameter : parameters)
            message.addParameter(parameter);
        final int before = answers.size();
        controller.send(message);
        Phone.waitFor(() -> answers.size() > before);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        answers.get(before).write(bytes);
        SapMessage answer = new SapMessage();
        // Writing and reading back checks that the answer survives the wire format, not just the
        // in-memory object.
        answer.read(new ByteArrayInputStream(bytes.toByteArray()));
        return answer;
    }

    private static byte value(SapMessage message, int id) {
        return ((ByteParameter) message.getParameter((byte) id)).getValue();
    }

    private static byte[] bytes(SapMessage message, int id) {
        return ((BytesParameter) message.getParameter((byte) id)).getValue();
    }

    static SapParameter bytesParameter(int id, byte[] value) {
        BytesParameter parameter = new BytesParameter((byte) id);
        parameter.setValue(value);
        return parameter;
    }

    static SapParameter maxMsgSize() throws Exception {
        SapMessage m = new SapMessage();
        // Parses a type-1 frame with one parameter, id 0 of length 2 holding 0x0100 = 256, to get
        // a two-byte parameter for CONNECT requests.
        m.read(new ByteArrayInputStream(new byte[] { 0, 1, 0, 0, 0, 0, 0, 2, 0x01, 0x00, 0, 0 }));
        return m.getParameter((byte) 0);
    }

    @Test
    public void eachRequestReachesTheSimAndItsAnswerGoesBack() throws Exception {
        RsapState state = RsapServices.getSimInfo();
        assertEquals("RIL helper stand-in", state.getWrapperText());
        assertEquals(1, state.getCardCount());

        // without a licence validity the helper's CONNECT_RES turns into status 1
        SapMessage connect = request(0, maxMsgSize());
        assertEquals(1, connect.getType());
        assertEquals(1, value(connect, 1));
        // The SIM state moves to 4 once the connection is up, and both the connecting and the
        // connected broadcasts must have gone out by then.
        Phone.waitFor(() -> state.getSimState() == 4);
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            actions.add(intent.getAction());
        assertTrue(actions.contains("com.dordadex.intent.action.SIM_STATE_CONNECTING"));
        assertTrue(actions.contains("com.dordadex.intent.action.SIM_STATE_CONNECTED"));

        byte[] expected = { (byte) 0xa0, (byte) 0xa4, 0, 0, 2, 0x3f, 0, (byte) 0x90, 0 };
        SapMessage apdu = request(5, bytesParameter(4, APDU));
        assertEquals(6, apdu.getType());
        assertEquals(0, value(apdu, 2));
        assertArrayEquals(expected, bytes(apdu, 5));
        // The same command sent under parameter id 0x10 instead of 4 is answered in the same
        // response parameter 5.
        assertArrayEquals(expected, bytes(request(5, bytesParameter(0x10, APDU)), 5));

        SapMessage atr = request(7);
        assertEquals(8, atr.getType());
        assertArrayEquals(new byte[] { 0x3b, 0x02, 0x14, 0x50 }, bytes(atr, 6));

        assertEquals(10, request(9).getType());
        SapMessage reader = request(15);
        assertEquals(16, reader.getType());
        assertEquals(0, value(reader, 2));
        // Card reader status is parameter 7. It reads 0x50 before power-on and 0xd0 after the type
        // 11 request, a difference of bit 0x80 only.
        assertEquals(0x50, value(reader, 7));
        SapMessage powerOn = request(11);
        assertEquals(12, powerOn.getType());
        assertEquals(0, value(powerOn, 2));
        assertEquals((byte) 0xd0, value(request(15), 7));
        assertEquals(14, request(13).getType());

        ByteParameter protocol = new ByteParameter((byte) 9);
        // Both a transport-protocol request (19) and an unknown type 0x30 are answered with type
        // 18 rather than with a matching response.
        assertEquals(18, request(19, protocol).getType());
        assertEquals(18, request(0x30).getType());

        assertEquals(3, request(2).getType());
        // Type 2 is answered with type 3, and the SIM state falls back to 0 afterwards.
        Phone.waitFor(() -> state.getSimState() == 0);
    }

    @Test
    public void connectIsRefusedWhileACallIsActive() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The shadowed telephony service reports an off-hook call, so the CONNECT answer carries
        // connection status 4.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        SapMessage answer = request(0, maxMsgSize());
        assertEquals(1, answer.getType());
        assertEquals(4, value(answer, 1));
    }

    @Test
    public void statusIsForcedWhileNotReady() throws Exception {
        // With the ready flag off, the APDU answer carries result code 1 and no response APDU
        // parameter at all.
        RsapServices.getRsapSettings().setReady(false);
        SapMessage apdu = request(5, bytesParameter(4, APDU));
        assertEquals(1, value(apdu, 2));
        assertNull(apdu.getParameter((byte) 5));
    }

    @Test
    public void connectStatusZeroFromTheResponseChainPassesThrough() throws Exception {
        // There is no waitFor here, so the relay must hand the CONNECT answer to the sink before
        // it returns, carrying the status 0 unchanged.
        RsapServices.getPluginHost().getResponseRelay().onSetStatus((byte) 0);
        SapMessage answer = answers.get(answers.size() - 1);
        assertEquals(1, answer.getType());
        assertEquals(0, value(answer, 1));
    }

    @Test
    public void twoQuickRilStatesEndInTheSecond() throws Exception {
        RsapClient client = RsapServices.getSimInfo().getClient(RuntimeEnvironment.getApplication());
        // Two RIL power states arrive back to back, 1 then 0. Once the main looper has run what
        // they queued, the state must be 0, the later one.
        client.handleResponse(RsapMessage.create(RsapMessage.POWER_SIM_ON_RIL, (byte) 1, null));
        client.handleResponse(RsapMessage.create(RsapMessage.POWER_SIM_ON_RIL, (byte) 0, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, RsapServices.getSimInfo().getSimState());
    }

    @Test
    public void aCardStatusAboveOneSelectsTheStoredCard() throws Exception {
        // The stored choice "1" is a zero-based index, so it names SIM 2.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("card", "1").commit();
        // This payload follows the layout the helper sends for card status: four bytes, a
        // NUL-ended text ("x"), then the card count 2 as a little-endian 32-bit number. A count
        // above one makes the client select the stored card.
        byte[] payload = { 0, 0, 0, 0, 'x', 0, 2, 0, 0, 0 };
        RsapServices.getSimInfo().getClient(RuntimeEnvironment.getApplication())
                .handleResponse(RsapMessage.create(RsapMessage.STATUS_IND, (byte) 8, payload));
        assertEquals(2, RsapServices.getSimInfo().getCardCount());
        Phone.waitFor(() -> RsapServices.getSimInfo().getLogLines().contains("SIM 2 selected"));
    }
}
