/*
 * Bridges SAP request messages and a plugin service. send posts each incoming SapMessage to a
 * Handler, whose dispatch routes it by type code to methods that call pluginHost.currentRequest().
 * Plugin results come back through responseCallback; each of its methods builds one SapMessage
 * with a fixed type and parameters and hands it to the MessageSink passed at construction.
 * requestCallback relays plugin-side calls to an RsapClient. init must run before either stub is
 * used or any request arrives, since it starts the plugin host, registers both stubs, looks up
 * telephony and creates the client; release undoes those registrations.
 */
package com.dordadex.rsap;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dordadex.plugins.IPluginPreference;
import com.dordadex.plugins.IRSAPRequest;
import com.dordadex.plugins.IRSAPResponse;
import com.dordadex.plugins.PluginHost;
import com.dordadex.rsap.SapMessage.ByteParameter;
import com.dordadex.rsap.SapMessage.BytesParameter;
import com.dordadex.rsap.SapMessage.SapParameter;
import com.dordadex.rsap.SapMessage.ShortParameter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.List;

public class RsapController implements MessageSink {
    public static String TAG = "RSAP";
    /**
     * Receives every reply built here; forward is its only user.
     */
    private final MessageSink transport;
    /**
     * Null until init; handleConnect treats null as an idle line and lets the connection proceed.
     */
    private TelephonyManager telephony;
    /**
     * requestCallback and release assume init has set this; selectCard alone checks for null.
     */
    private RsapClient client = null;
    /**
     * Fetched once at construction; getPreferences is the only method that allows it to be null.
     */
    private PluginHost pluginHost = RsapServices.getPluginHost();
    /**
     * Created during construction, so it binds to that thread's Looper, which must exist; every
     * dispatch runs on that thread.
     */
    private final RequestDispatcher handler = new RequestDispatcher(this);
    /**
     * Registered under "Rmc5" by init and removed by release; it ignores the event's values and
     * reads the current state from settings.
     */
    private PropertyChangeListener serverStateListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            RsapSettings settings = RsapServices.getRsapSettings();
            // Server state 5 (client disconnected) forces a disconnect.
            if (settings.getServerState() == 5) {
                disconnect();
            }
        }
    };
    /**
     * The method names here do not match the actions they trigger; each one relays to the
     * client call shown, which is null until init runs.
     */
    private IRSAPRequest.IRSAPRequestStub requestCallback = new IRSAPRequest.IRSAPRequestStub() {
        @Override
        public void abort() {
            RsapController.this.client.powerSimOn();
        }

        @Override
        public void clear() {
            RsapController.this.client.transferCardReaderStatus();
        }

        @Override
        public void finish() {
            RsapController.this.client.resetSim();
        }

        @Override
        public void pause() {
            RsapController.this.client.transferAtr();
        }

        @Override
        public void resume() {
            RsapController.this.client.powerSimOff();
        }

        @Override
        public void start() {
            RsapController.this.client.connect();
        }

        @Override
        public void stop() {
            RsapController.this.client.disconnect();
        }

        @Override
        public void writeByte(byte b) {
            RsapController.this.client.setTransportProtocol(b);
        }

        @Override
        public void writeBytes(byte[] buffer) {
            RsapController.this.client.transferApdu(buffer);
        }
    };
    /**
     * Each method maps one plugin result to one outbound message by the call it makes, not by its
     * name: for example, onAck sends the disconnect indication (type 4), onReset the disconnect
     * response (type 3) and onSetStatus the connect response (type 1).
     */
    private IRSAPResponse.Stub responseCallback = new IRSAPResponse.Stub() {
        @Override
        public void onAck(byte type) {
            RsapController.this.sendDisconnectIndication(type);
        }

        @Override
        public void onCancel(byte result) {
            RsapController.this.sendResetSimResponse(result);
        }

        @Override
        public void onClose() {
            RsapController.this.sendUnknownResponse();
        }

        @Override
        public void onError(byte result) {
            RsapController.this.sendPowerSimOffResponse(result);
        }

        @Override
        public void onFinish(byte status) {
            RsapController.this.sendProtocol(status);
        }

        @Override
        public void onNotify(byte result) {
            RsapController.this.sendPowerSimOnResponse(result);
        }

        @Override
        public void onPair(byte result, byte cardReaderStatus) {
            RsapController.this.sendCardReaderStatus(result, cardReaderStatus);
        }

        @Override
        public void onProgress(byte statusChange) {
            RsapController.this.sendStatusIndication(statusChange);
        }

        @Override
        public void onRequestData(byte status, byte[] apdu) {
            RsapController.this.sendApdu(status, apdu);
        }

        @Override
        public void onResponseData(byte status, byte[] atr) {
            RsapController.this.sendAtr(status, atr);
        }

        @Override
        public void onReset() {
            RsapController.this.sendDisconnectResponse();

        }

        @Override
        public void onSetStatus(byte status) {
            RsapController.this.sendConnectResponse(status);
        }
    };

    /**
     * Static, so it holds no implicit controller reference, and the weak reference lets the
     * controller be collected; messages that arrive after that are dropped without a reply.
     */
    private static final class RequestDispatcher extends Handler {
        WeakReference<RsapController> owner;

        public RequestDispatcher(RsapController owner) {
            this.owner = new WeakReference<RsapController>(owner);
        }

        /**
         * Expects parameter 0 to be a ShortParameter, parameters 4 and 16 to be BytesParameters
         * and parameter 9 a ByteParameter, as the casts require; the type codes handled are 0, 2,
         * 5, 7, 9, 11, 13, 15 and 19.
         */
        public void dispatch(SapMessage message) {
            RsapController controller = owner.get();
            if (controller != null) {
                switch (message.getType()) {
                case 0:
                    SapParameter param = message.getParameter((byte) 0);
                    // A connect request without parameter 0 gets no reply at all, while the type 5
                    // and 19 cases fall back to sendUnknownResponse.
                    if (param != null) {
                        controller.handleConnect(((ShortParameter) param).getValue());
                    }
                    break;
                case 2:
                    controller.disconnect();
                    break;
                case 5:
                    param = message.getParameter((byte) 4);
                    if (param != null) {
                        controller.transferApdu(((BytesParameter) param).getValue());
                    } else {
                        // Without parameter 4 the APDU is read from parameter 16; when that is
                        // also absent, the request is answered as an unknown one.
                        param = message.getParameter((byte) 16);
                        if (param != null) {
                            controller.sendApduToService(((BytesParameter) param).getValue());
                        } else {
                            controller.sendUnknownResponse();
                        }
                    }
                    break;
                case 7:
                    controller.transferAtr();
                    break;
                case 9:
                    controller.powerSimOff();
                    break;
                case 11:
                    controller.powerSimOn();
                    break;
                case 13:
                    controller.resetSim();
                    break;
                case 15:
                    controller.transferCardReaderStatus();
                    break;
                case 19:
                    param = message.getParameter((byte) 9);
                    // Without parameter 9 the request is answered as an unknown one.
                    if (param != null) {
                        controller.handleSetTransportProtocol(((ByteParameter) param).getValue());
                    } else {
                        controller.sendUnknownResponse();
                    }
                    break;
                // Any other type code is answered with the parameterless type 18 message.
                default:
                    controller.sendUnknownResponse();
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what == 2, the code send uses, is handled; any other code is ignored.
            if (msg.what == 2) {
                dispatch((SapMessage) msg.obj);
            }
        }
    }

    public RsapController(MessageSink msgSink) {
        transport = msgSink;
    }

    /**
     * Example: result 0 with status 0x10 gives type 16 carrying parameter 2 = 0 and parameter 7 =
     * 0x10; any non-zero result sends parameter 2 alone.
     */
    private void sendCardReaderStatus(byte result, byte cardReaderStatus) {
        SapMessage resp = new SapMessage();
        resp.setType((byte) 16);
        ByteParameter param = new ByteParameter((byte) 2);
        param.setValue(result);
        resp.addParameter(param);
        // The parameter with id 7 is added only when result is 0.
        if (result == 0) {
            param = new ByteParameter((byte) 7);
            param.setValue(cardReaderStatus);
            resp.addParameter(param);
        }
        forward(resp);
    }

    private void sendResetSimResponse(byte status) {
        SapMessage resp = new SapMessage();
        resp.setType((byte) 14);
        ByteParameter param = new ByteParameter((byte) 2);
        param.setValue(status);
        resp.addParameter(param);
        forward(resp);
    }

    /**
     * Readiness is checked first, so a not-ready SIM turns the plugin's status into 1 and drops
     * the body: status 0 with an APDU while not ready gives type 6 with parameter 2 = 1 and no
     * parameter 5.
     */
    private void sendApdu(byte status, byte[] apdu) {
        if (!isSimReady()) {
            status = 1;
        }
        SapMessage resp = new SapMessage();
        resp.setType((byte) 6);
        ByteParameter statusParam = new ByteParameter((byte) 2);
        statusParam.setValue(status);
        resp.addParameter(statusParam);
        if (status == 0) {
            BytesParameter bodyParam = new BytesParameter((byte) 5);
            bodyParam.setValue(apdu);
            resp.addParameter(bodyParam);
        }
        forward(resp);
    }

    /**
     * A ringing or off-hook phone is refused with status 4 through sendConnectResponse; otherwise
     * the plugin's start is called, and the connect reply is left to responseCallback.onSetStatus.
     */
    private void handleConnect(short maxSize) {
        boolean mayConnect = true;
        if (telephony != null && telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            mayConnect = false;
        }
        if (!mayConnect) {
            sendConnectResponse((byte) 4);
        } else {
            try {
                this.pluginHost.currentRequest().start();
            } catch (RemoteException exc) {
                Log.e(TAG, "connectReq", exc);
            }
        }
    }

    /**
     * Answers every such request with the type 18 message without contacting the plugin.
     */
    private void handleSetTransportProtocol(byte protocol) {
        sendUnknownResponse();
    }

    /**
     * Like every plugin request method here, a RemoteException is only logged, so a failed call
     * sends nothing back to the peer.
     */
    private void transferCardReaderStatus() {
        try {
            this.pluginHost.currentRequest().clear();
        } catch (RemoteException exc) {
            Log.e(TAG, "transferCardReaderStatusReq", exc);
        }
    }

    /**
     * The fallback reply for requests that dispatch cannot serve; it carries no parameters.
     */
    private void sendUnknownResponse() {
        SapMessage resp = new SapMessage();
        resp.setType((byte) 18);
        forward(resp);
    }

    private void transferApdu(byte[] apdu) {
        try {
            this.pluginHost.currentRequest().writeBytes(apdu);
        } catch (RemoteException exc) {
            Log.e(TAG, "transferApduReq", exc);
        }
    }

    /**
     * The not-ready override comes after the caller picks the status, so even the refusal status 4
     * from handleConnect goes out as 1 while the SIM is not ready.
     */
    private void sendConnectResponse(byte status) {
        SapMessage resp = new SapMessage();
        resp.setType((byte) 1);
        ByteParameter param = new ByteParameter((byte) 1);
        if (!isSimReady()) {
            status = 1;
        }
        param.setValue(status);
        resp.addParameter(param);
        forward(resp);
    }

    /**
     * Not routed through handler, so replies are sent on whichever thread invoked the plugin
     * callback.
     */
    private void forward(SapMessage resp) {
        this.transport.send(resp);
    }

    private void resetSim() {
        try {
            this.pluginHost.currentRequest().finish();
        } catch (RemoteException exc) {
            Log.e(TAG, "resetSimReq", exc);
        }
    }

    private void powerSimOn() {
        try {
            this.pluginHost.currentRequest().abort();
        } catch (RemoteException exc) {
            Log.e(TAG, "powerSimOnReq", exc);
        }
    }

    /**
     * Same plugin call as transferApdu; dispatch uses it for an APDU found under parameter 16
     * instead of 4.
     */
    private void sendApduToService(byte[] apdu) {
        try {
            this.pluginHost.currentRequest().writeBytes(apdu);
        } catch (RemoteException exc) {
            Log.e(TAG, "transferApduReq", exc);
        }
    }

    /**
     * Read from settings on every call, so the status overrides follow the current state rather
     * than one captured earlier.
     */
    private boolean isSimReady() {
        RsapSettings settings = RsapServices.getRsapSettings();
        return settings.isReady();
    }

    /**
     * Reached from a type 2 request and from serverStateListener when the server state is 5.
     */
    private void disconnect() {
        try {
            this.pluginHost.currentRequest().stop();
        } catch (RemoteException exc) {
            Log.e(TAG, "disconnectReq", exc);
        }
    }

    private void sendPowerSimOnResponse(byte status) {
        SapMessage resp = new SapMessage();
        resp.setType((byte) 12);
        ByteParameter parameter = new ByteParameter((byte) 2);
        parameter.setValue(status);
        resp.addParameter(parameter);
        forward(resp);
    }

    private void sendDisconnectResponse() {
        SapMessage resp = new SapMessage();
        resp.setType((byte) 3);
        forward(resp);
    }

    private void sendProtocol(byte protocol) {
        SapMessage resp = new SapMessage();
        resp.setType((byte) 20);
        ByteParameter parameter = new ByteParameter((byte) 2);
        parameter.setValue(protocol);
        resp.addParameter(parameter);
        forward(resp);
    }

    private void transferAtr() {
        try {
            this.pluginHost.currentRequest().pause();
        } catch (RemoteException exc) {
            Log.e(TAG, "transferAtrReq", exc);
        }
    }

    private void sendPowerSimOffResponse(byte result) {
        SapMessage resp = new SapMessage();
        resp.setType((byte) 10);
        ByteParameter status = new ByteParameter((byte) 2);
        status.setValue(result);
        resp.addParameter(status);
        forward(resp);
    }

    private void powerSimOff() {
        try {
            this.pluginHost.currentRequest().resume();
        } catch (RemoteException exc) {
            Log.e(TAG, "powerSimOffReq", exc);
        }
    }

    /**
     * Unlike sendApdu, the status is not checked against SIM readiness; the ATR goes out as
     * parameter 6 only when the status is 0.
     */
    private void sendAtr(byte status, byte[] atr) {
        SapMessage resp = new SapMessage();
        resp.setType((byte) 8);
        ByteParameter param = new ByteParameter((byte) 2);
        param.setValue(status);
        resp.addParameter(param);
        if (status == 0) {
            BytesParameter bodyParam = new BytesParameter((byte) 6);
            bodyParam.setValue(atr);
            resp.addParameter(bodyParam);
        }
        forward(resp);
    }

    /**
     * When the SIM is not ready, the value in parameter 8 becomes 0, whatever change the plugin
     * reported.
     */
    private void sendStatusIndication(byte statusChange) {
        SapMessage resp = new SapMessage();
        resp.setType((byte) 17);
        ByteParameter param = new ByteParameter((byte) 8);
        if (!isSimReady()) {
            statusChange = 0;
        }
        param.setValue(statusChange);
        resp.addParameter(param);
        forward(resp);
    }

    /**
     * Returns null, not an empty list, when there is no plugin host.
     */
    public List<IPluginPreference> getPreferences() {
        return this.pluginHost != null ? this.pluginHost.getPreferences() : null;
    }

    /**
     * The only public reply builder; onAck reaches it with the plugin's byte as parameter 3.
     */
    public void sendDisconnectIndication(byte type) {
        SapMessage resp = new SapMessage();
        resp.setType((byte) 4);
        ByteParameter parameter = new ByteParameter((byte) 3);
        parameter.setValue(type);
        resp.addParameter(parameter);
        forward(resp);
    }

    /**
     * Does nothing until init has created the client.
     */
    public void selectCard(int card) {
        if (client != null) {
            client.setActiveSim(card);
        }

    }

    /**
     * Plugin callbacks must be registered before the client is given the plugin response stub.
     */
    protected void init(Context context) {
        pluginHost.start(context);
        pluginHost.setRequest(requestCallback);
        pluginHost.setResponse(responseCallback);
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        RsapServices.getRsapSettings().addListener("Rmc5", serverStateListener);

        client = RsapServices.getSimInfo().getClient(context);
        client.setResponseCallback(pluginHost.getResponseRelay());
    }

    @Override
    public void send(SapMessage msg) {
        this.handler.obtainMessage(2, msg).sendToTarget();
    }

    /**
     * Uses client without a null check, so it must follow init; it stops the plugin host, detaches
     * the client's response relay and removes the Rmc5 listener.
     */
    protected void release(Context context) {
        pluginHost.stop(context);
        client.setResponseCallback(null);
        RsapSettings settings = RsapServices.getRsapSettings();
        settings.removeListener("Rmc5", serverStateListener);
    }
}
