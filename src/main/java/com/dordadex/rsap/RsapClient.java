package com.dordadex.rsap;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.dordadex.plugins.IRSAPResponse;

import java.io.IOException;

/**
 * Client side of the link to the RIL wrapper: requests go out through serialLink, and replies come
 * back through handleResponse, where they are mapped to IRSAPResponse callbacks and to shared
 * RsapState.
 */
public class RsapClient {

	private RsapRilSocketHandler serialLink;

	private final RsapState state;

	private IRSAPResponse responseCallback;

	private UsageValidator transport;

	/**
	 * Sim state writes are moved to the main looper, so RsapState listeners are always notified on
	 * the UI thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			RsapServices.getSimInfo().setSimState(msg.arg1);
		}
	};

	private final String wrongValueText;

	/**
	 * The sim state last handed to the main looper, which the shared state takes once the looper
	 * runs it.
	 */
	private int simState;

	/**
	 * The device key built from ANDROID_ID and the package name feeds the UsageValidator used by
	 * checkTimeWindow. The socket handler is started here, so replies can reach handleResponse
	 * before the constructor returns.
	 */
	public RsapClient(final Context context) {
		String id = DeviceKey.create(
				Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID), context.getPackageName());
		transport = new UsageValidator(context, id);
		state = RsapServices.getSimInfo();
		simState = state.getSimState();

		serialLink = new RsapRilSocketHandler(context.getApplicationInfo().nativeLibraryDir, this);
		serialLink.start();

		wrongValueText = context.getString(R.string.diag_wrong_value);
	}

	/**
	 * The message and the broadcast go out only when the value differs from the last one handed to
	 * the main looper, so quick changes are not checked against a state that is not set yet.
	 */
	private synchronized void updateSimState(int newValue, Intent broadcast) {
		if (simState != newValue) {
			simState = newValue;
			uiHandler.obtainMessage(0, newValue, -1).sendToTarget();
			if (broadcast != null) {
				RsapApplication.getAppContext().sendBroadcast(broadcast);
			}
		}
	}

	/**
	 * The validator is checked at one-minute resolution, so every call within the same minute gets
	 * the same answer.
	 */
	private boolean checkTimeWindow() {
		// minutes since the epoch
		long time = System.currentTimeMillis() / 60000;
		return transport.isValid(time);
	}

	/**
	 * The log is cleared first, so it holds only entries from this connection attempt. If the send
	 * fails, onSetStatus(1) reports the failure in place of a CONNECT_RES that will never come.
	 */
	public void connect() {
		state.clearLog();
		try {
			serialLink.send(new RsapMessage.ConnectRequest());

			// A wrapper version below 2 includes the initial -1 before any STATUS_IND arrives. In
			// that case this client drives the sim state itself; otherwise the POWER_SIM_ON_RIL
			// messages drive it.
			if (state.getWrapperVersion() < 2)
				updateSimState(
						3/* STATE_CONECTING */,
						new Intent(
								"com.dordadex.intent.action.SIM_STATE_CONNECTING"));
		} catch (IOException e) {
			Log.e("BluetoothRSAPPhone", "Fatal error CONNECT_REQ", e);
			try {
				if (responseCallback != null)
					responseCallback.onSetStatus((byte) 1);
			} catch (RemoteException e1) {
			}
		}
	}

	public void setTransportProtocol(byte protocol) {
		try {
			serialLink.send(new RsapMessage.SetTransportProtocolRequest(
					protocol));
		} catch (Exception e) {
			Log.e("BluetoothRSAPPhone",
					"Fatal error SET_TRANSPORT_PROTOCOL_REQ", e);
			try {
				if (responseCallback != null)
					responseCallback.onFinish((byte) 1);
			} catch (RemoteException e1) {
			}
		}
	}

	public void setActiveSim(int index) {
		try {
			serialLink.send(new RsapMessage.SetActiveSimRequest((byte) index));
		} catch (Exception e) {
			Log.e("BluetoothRSAPPhone", "Fatal error SET_ACTIVE_SIM_REQ", e);
		}
	}

	public void setResponseCallback(IRSAPResponse callback) {
		this.responseCallback = callback;
	}

	/**
	 * Runs on the socket handler's thread. A RemoteException from any callback propagates to the
	 * caller, and types with no case here are dropped silently.
	 */
	void handleResponse(RsapMessage message) throws RemoteException {
		switch (message.getType()) {
		case RsapMessage.CONNECT_RES:
			RsapMessage.ConnectResponse cr = (RsapMessage.ConnectResponse) message;

			if (state.getWrapperVersion() < 2)
				updateSimState(4 /* STATE_CONNECTED */, new Intent(
						"com.dordadex.intent.action.SIM_STATE_CONNECTED"));

			byte status = cr.getCode();
			// Code 4 is reported to the callback as 0.
			if (status == 4)
				status = 0;
			boolean timeOk = checkTimeWindow();
			// A failed validity check overrides any code from the server with 1.
			if (!timeOk)
				status = 1;
			if (responseCallback != null)
				responseCallback.onSetStatus(status);
			break;
		case RsapMessage.STATUS_IND:
			RsapMessage.SimInfoMessage si = (RsapMessage.SimInfoMessage) message;

			// The status byte of STATUS_IND is the wrapper version, used both in the "< 2" checks
			// and in TransferApduRequest.
			state.setWrapperVersion(si.getVersion());
			state.setWrapperText(si.getText());
			state.setCardCount(si.getCardCount());
			// Idle without a broadcast, in order with the changes still queued on the main looper.
			updateSimState(0, null);

			// A card count above 1 triggers an immediate SET_ACTIVE_SIM request for the card
			// index stored in preferences.
			if (state.getCardCount() > 1)
				setActiveSim(state.getSelectedCard());
			break;
		case RsapMessage.POWER_OFF_RES:
			if (responseCallback != null)
				responseCallback.onError(((RsapMessage.PowerOffResponse) message)
						.getCode());
			break;
		case RsapMessage.POWER_ON_RES:
			if (responseCallback != null)
				responseCallback.onNotify(((RsapMessage.PowerOnResponse) message)
						.getCode());
			break;
		case RsapMessage.DISCONNECT_RES:
			if (state.getWrapperVersion() < 2)
				updateSimState(0 /* STATE_IDLE */, new Intent(
						"com.dordadex.intent.action.SIM_STATE_IDLE"));
			if (responseCallback != null)
				responseCallback.onReset();
			break;
		case 0x04:
			if (responseCallback != null)
				responseCallback.onAck(((RsapMessage.DisconnectIndication) message)
						.getCode());
			break;
		case RsapMessage.ATR_RES:
			RsapMessage.AtrResponse atr = (RsapMessage.AtrResponse) message;
			if (responseCallback != null)
				responseCallback.onResponseData(atr.getCode(), atr.getAtr());
			break;
		case RsapMessage.APDU_RES:
			RsapMessage.ApduResponse apdu = (RsapMessage.ApduResponse) message;
			if (responseCallback != null)
				responseCallback.onRequestData(apdu.getCode(), apdu.getApdu());
			break;
		case RsapMessage.RESET_SIM_RES:
			RsapMessage.ResetSimResponse du = (RsapMessage.ResetSimResponse) message;
			if (responseCallback != null)
				responseCallback.onCancel(du.getCode());
			break;
		case RsapMessage.POWER_SIM_ON_RIL:
			RsapMessage.SimStateMessage ss = (RsapMessage.SimStateMessage) message;
			String[] states = {"StateDisconnected", "StateConnectingWaitPowerOff",
					"StateConnectingWaitAck", "StateConnected",
					"StateDisconnectingWaitAck", "StateDisconnectingWaitPowerOn",
					"StateDisconnectingWaitPowerOnPinEntered"};
			int code = ss.getState();
			// getState masks the byte to 0..255, so only the upper bound needs checking before
			// indexing the array.
			if (code < states.length)
				Log.i("BluetoothRSAPPhone", "RIL state " + states[code]);
			else
				Log.i("BluetoothRSAPPhone", "RIL state " + code);

			// Wrapper states are folded into the app's states: 1 and 2 become connecting (3), 3
			// becomes connected (4), 4 to 6 become disconnecting (5), and 0 becomes idle. Other
			// values leave the state unchanged.
			switch (ss.getState()) {
			case 2: // StateConnectingWaitAck
			case 1: // StateConnectingWaitPowerOff
				updateSimState(3 /* STATE_CONECTING */, new Intent(
						"com.dordadex.intent.action.SIM_STATE_CONNECTING"));
				break;
			case 3: // StateConnected
				updateSimState(
						4 /* STATE_CONNECTED */,
						new Intent (
								"com.dordadex.intent.action.SIM_STATE_CONNECTED"));
				break;
			case 4: // StateDisconnectingWaitAck
			case 5: // StateDisconnectingWaitPowerOn
			case 6: // StateDisconnectingWaitPowerOnPinEntered
				updateSimState(
						5 /* STATE_DISCONNECTING */,
						new Intent (
								"com.dordadex.intent.action.SIM_STATE_DISCONNECTING"));
				break;
			case 0: // StateDisconnected
				updateSimState(
						0 /* STATE_IDLE */,
						new Intent (
								"com.dordadex.intent.action.SIM_STATE_IDLE"));
				break;
			}
			break;
		case RsapMessage.CARD_READER_STATUS_RES:
			RsapMessage.CardReaderStatusResponse crs = (RsapMessage.CardReaderStatusResponse) message;
			if (responseCallback != null)
				responseCallback.onPair(crs.getCode(), crs.getCardReaderStatus());
			break;
		case RsapMessage.STATUS_CHANGE_IND:
			RsapMessage.StatusChangeIndication sc = (RsapMessage.StatusChangeIndication) message;
			byte change = sc.getStatusChange();
			if (responseCallback != null)
				responseCallback.onProgress(change);
			// Any status change other than 1 (card reset) is recorded in the log using the
			// localized wrong-value format.
			if (change != 1) {
				state.addLog(String.format(wrongValueText, "StatusChange",
						"CardReset"));
			}
			break;
		case RsapMessage.ERROR_RESP:
			if (responseCallback != null)
				responseCallback.onClose();
			break;

		// extended
		case RsapMessage.LOG:
			String msg = ((RsapMessage.LogMessage) message).getText();
			Log.i("BluetoothRSAPPhone", msg);
			state.addLog(msg);
			break;

		}
	}

	/**
	 * The wrapper version selects the request type. Below 3 the constructor throws, and the catch
	 * reports code 1 with an empty APDU.
	 */
	public void transferApdu(byte[] data) {
		try {
			int version = state.getWrapperVersion();
			serialLink.send(new RsapMessage.TransferApduRequest(data, version));
		} catch (Exception e) {
			Log.e("BluetoothRSAPPhone", "Fatal error TRANSFER_APDU_REQ", e);
			try {
				if (responseCallback != null)
					responseCallback.onRequestData((byte) 1, new byte[0]);
			} catch (RemoteException e1) {
			}
		}
	}

	/**
	 * If the send fails, onReset is called just as a DISCONNECT_RES would call it, so the caller
	 * still learns the link is down.
	 */
	public void disconnect() {
		try {
			serialLink.send(new RsapMessage.DisconnectRequest());

			if (state.getWrapperVersion() < 2)
				updateSimState(
						5/* STATE_DISCONNECTING */,
						new Intent(
								"com.dordadex.intent.action.SIM_STATE_DISCONNECTING"));
		} catch (Exception e) {
			Log.e("BluetoothRSAPPhone", "Fatal error DISCONNECT_REQ", e);
			try {
				if (responseCallback != null)
					responseCallback.onReset();
			} catch (RemoteException e1) {
			}
		}
	}

	public void transferAtr() {
		try {
			serialLink.send(new RsapMessage.TransferAtrRequest());
		} catch (Exception e) {
			Log.e("BluetoothRSAPPhone", "Fatal error TRANSFER_ATR_REQ", e);
			try {
				if (responseCallback != null)
					responseCallback.onResponseData((byte) 1, new byte[0]);
			} catch (RemoteException e1) {
			}
		}
	}

	public void powerSimOff() {
		try {
			serialLink.send(new RsapMessage.PowerSimOffRequest());
		} catch (Exception e) {
			Log.e("BluetoothRSAPPhone", "Fatal error POWER_SIM_OFF_REQ", e);
			try {
				if (responseCallback != null)
					responseCallback.onError((byte) 1);
			} catch (RemoteException e1) {
			}
		}
	}

	public void powerSimOn() {
		try {
			serialLink.send(new RsapMessage.PowerSimOnRequest());
		} catch (Exception e) {
			Log.e("BluetoothRSAPPhone", "Fatal error POWER_SIM_ON_REQ", e);
			try {
				if (responseCallback != null)
					responseCallback.onNotify((byte) 1);
			} catch (RemoteException e1) {
			}
		}
	}

	public void resetSim() {
		try {
			serialLink.send(new RsapMessage.ResetSimRequest());
		} catch (Exception e) {
			Log.e("BluetoothRSAPPhone", "Fatal error RESET_SIM_REQ", e);
			try {
				if (responseCallback != null)
					responseCallback.onCancel((byte) 1);
			} catch (RemoteException e1) {
			}
		}
	}

	public void transferCardReaderStatus() {
		try {
			serialLink.send(new RsapMessage.CardReaderStatusRequest());
		} catch (Exception e) {
			Log.e("BluetoothRSAPPhone",
					"Fatal error TRANSFER_CARD_READER_STATUS_REQ", e);
			try {
				if (responseCallback != null)
					responseCallback.onPair((byte) 1, (byte) 0);
			} catch (RemoteException e1) {
			}
		}
	}

}
