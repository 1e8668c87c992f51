/*
 * Defines the type codes for RSAP link messages and one class per message, each made of an int
 * type, one param byte and optional data. Received frames become typed objects through create, and
 * RsapClient.handleResponse casts them by type before reading them. Request subclasses are built
 * by RsapClient and passed to the socket handler's send. Response subclasses expose the param byte
 * as a result code and the data as payload, while SimInfoMessage also parses its data in the
 * constructor.
 */
package com.dordadex.rsap;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

public class RsapMessage {

	public static final int APDU_REQ = 0x45;
	public static final int APDU_RES = 0x06;
	public static final int ATR_REQ = 0x07;
	public static final int ATR_RES = 0x08;
	public static final int CARD_READER_STATUS_REQ = 0x0f;
	public static final int CARD_READER_STATUS_RES = 0x10;
	public static final int CONNECT_RES = 0x01;
	/**
	 * The (byte) cast sign-extends, so this constant, STATUS_IND and POWER_SIM_ON_RIL hold
	 * negative ints (0xf0 becomes -16); a type must reach create with that same sign or it falls
	 * through to a plain RsapMessage.
	 */
	public static final int DATABASE_UPDATE_REQ = (byte) 0xf0;
	public static final int DISCONNECT_RES = 0x03;
	public static final int DISCONNECT_REQ = 0x02;
	public static final int ERROR_RESP = 0x12;
	public static final int POWER_OFF_REQ = 0x09;
	public static final int POWER_OFF_RES = 0x0a;
	public static final int POWER_ON_REQ = 0x0b;
	public static final int POWER_ON_RES = 0x0c;
	public static final int RESET_SIM_REQ = 0x0d;
	public static final int RESET_SIM_RES = 0x0e;
	public static final int SET_TRANSPORT_PROTOCOL_REQ = 0x13;
	public static final int STATUS_CHANGE_IND = 0x11;
	public static final int STATUS_IND = (byte) 0xf1;

	// extended
	public static final int LOG = 0x30;
	public static final int POWER_SIM_ON_RIL = (byte) 0xf4;


	private static final Map<Integer, String> NAMES = new Hashtable<Integer, String>();

	private int type;
	private byte param;
	private byte[] data;
	
	protected RsapMessage(int type, byte param, byte[] data) {
		this.type = type;
		this.param = param;
		this.data = data;
	}
	
	/**
	 * The dispatch here must match the casts in RsapClient.handleResponse: a STATUS_IND type, for
	 * example, builds a SimInfoMessage, which that method then casts. Unlisted types get a plain
	 * RsapMessage, and the data array is kept as given, not copied.
	 */
	public static RsapMessage create(int type, byte param, byte[] data) {
		switch (type) {
		case STATUS_IND:
			return new SimInfoMessage(type, param, data);
		case CONNECT_RES:
			return new ConnectResponse(type, param, data);
		case DISCONNECT_RES:
			return new DisconnectResponse(type, param, data);
		case 0x04:
			return new DisconnectIndication(type, param, data);
		case POWER_OFF_RES:
			return new PowerOffResponse(type, param, data);
		case POWER_ON_RES:
			return new PowerOnResponse(type, param, data);

		case CARD_READER_STATUS_RES:
			return new CardReaderStatusResponse(type, param, data);
		case ATR_RES:
			return new AtrResponse(type, param, data);
		case APDU_RES:
			return new ApduResponse(type, param, data);

		case RESET_SIM_RES:
			return new ResetSimResponse(type, param, data);

		// extended
		case -14:
		case -13:
		case POWER_SIM_ON_RIL:
			return new SimStateMessage(type, param, data);

		case LOG:
			return new LogMessage(type, param, data);

		case STATUS_CHANGE_IND:
			return new StatusChangeIndication(type, param, data);
		case ERROR_RESP:
			return new ErrorResponse(type, param, data);
		case -17:
			return new CardStatusMessage(type, param, data);
		case 0x14:
			return new SetTransportProtocolResponse(type, param, data);
		default:
			return new RsapMessage(type, param, data);
		}
	}

	public static String nameOf(int type) {
		return NAMES.get(type);
	}

	/**
	 * Getters return the stored fields as they are, so a caller that changes the returned array
	 * changes the message.
	 */
	public int getType() { return type; };
	public byte getParam() { return param; };
	public byte[] getData() { return data; };
	
	public static class SetTransportProtocolResponse extends RsapMessage {
		public SetTransportProtocolResponse(int type, byte param, byte[] data) {
			super(type, param, data);
		}
		
	}

	public static class ConnectRequest extends RsapMessage {
		protected ConnectRequest() {
			super(0, (byte) 0, null);
		}
	}

	public static class SetTransportProtocolRequest extends RsapMessage {
		public SetTransportProtocolRequest(byte param) {
			super(SET_TRANSPORT_PROTOCOL_REQ, param, null);
		}
	}

	public static class UnknownRequest extends RsapMessage {
		public UnknownRequest() {
			super(DATABASE_UPDATE_REQ, (byte) 0, null);
		}
	}

	public static class ConnectResponse extends RsapMessage {
		protected ConnectResponse(int type, byte param, byte[] data) {
			super(type, param, data);
		}

		byte getCode() {
			return getParam();
		}
	}

	public static class DisconnectRequest extends RsapMessage {
		public DisconnectRequest() {
			super(DISCONNECT_REQ, (byte) 0, null);
		}
	}

	public static class DisconnectResponse extends RsapMessage {
		protected DisconnectResponse(int type, byte param, byte[] data) {
			super(type, param, data);
		}
	}

	public static class DisconnectIndication extends RsapMessage {
		protected DisconnectIndication(int type, byte param, byte[] data) {
			super(type, param, data);
		}

		public byte getCode() {
			return getParam();
		}
	}

	public static class TransferApduRequest extends RsapMessage {
		public TransferApduRequest(byte[] data, int version) throws IOException {
			super(typeForVersion(version), (byte) 0, data);
		}

		/**
		 * Versions 3 to 7 give APDU_REQ (0x45), and 8 or above gives 0x65; below 3 the IOException
		 * leaves the constructor, so no request object is built.
		 */
		static int typeForVersion(int version) throws IOException {
			if (version < 3)
				throw new IOException("RIL wrapper too old");
			else if (version < 8)
				return APDU_REQ;
			else
				return APDU_REQ + 0x20;
		}
	}

	public static class ApduResponse extends RsapMessage {
		protected ApduResponse(int type, byte param, byte[] data) {
			super(type, param, data);
		}

		public byte getCode() {
			return getParam();
		}

		public byte[] getApdu() {
			return getData();
		}
	}

	public static class TransferAtrRequest extends RsapMessage {
		public TransferAtrRequest() {
			super(ATR_REQ, (byte) 0, null);
		}
	}

	public static class AtrResponse extends RsapMessage {
		protected AtrResponse(int type, byte param, byte[] data) {
			super(type, param, data);
		}

		public byte getCode() {
			return getParam();
		}

		public byte[] getAtr() {
			return getData();
		}
	}

	public static class PowerSimOffRequest extends RsapMessage {
		public PowerSimOffRequest() {
			super(POWER_OFF_REQ, (byte) 0, null);
		}
	}

	public static class PowerOffResponse extends RsapMessage {
		protected PowerOffResponse(int type, byte param, byte[] data) {
			super(type, param, data);
		}

		public byte getCode() {
			return getParam();
		}
	}
	
	public static class SimStateMessage extends RsapMessage {
		protected SimStateMessage(int type, byte param, byte[] data) {
			super(type, param, data);
		}

		/**
		 * Masking undoes sign extension, so the state runs from 0 to 255: a param of (byte) 0xff
		 * gives 255, not -1, which keeps RsapClient's index into its state names non-negative.
		 */
		public int getState() {
			return getParam() & 0x000000ff;
		}
	}

	public static class PowerSimOnRequest extends RsapMessage {
		public PowerSimOnRequest() {
			super(POWER_ON_REQ, (byte) 0, null);
		}
	}

	public static class PowerOnResponse extends RsapMessage {
		protected PowerOnResponse(int type, byte param, byte[] data) {
			super(type, param, data);
		}

		public byte getCode() {
			return getParam();
		}
	}

	public static class ResetSimRequest extends RsapMessage {
		public ResetSimRequest() {
			super(RESET_SIM_REQ, (byte) 0, null);
		}
	}

	public static class ResetSimResponse extends RsapMessage {
		protected ResetSimResponse(int type, byte param, byte[] data) {
			super(type, param, data);
		}

		public byte getCode() {
			return getParam();
		}
	}

	public static class CardReaderStatusResponse extends RsapMessage {
		public byte getCode() {
			return getParam();
		}

		public byte getCardReaderStatus() {
			// Throws if the data is null or empty; the no-argument constructor stores null data.
			return getData()[0];
		}

		protected CardReaderStatusResponse() {
			super(0, (byte) 0, null);
		}

		protected CardReaderStatusResponse(int type, byte param, byte[] data) {
			super(type, param, data);
		}
	}

	public static class CardReaderStatusRequest extends RsapMessage {

		public CardReaderStatusRequest() {
			super(CARD_READER_STATUS_REQ, (byte) 0, null);
		}

	}

	public static class StatusChangeIndication extends RsapMessage {
		protected StatusChangeIndication(int type, byte param, byte[] data) {
			super(type, param, data);
		}

		public byte getStatusChange() {
			return getParam();
		}
	}

	public static class ErrorResponse extends RsapMessage {
		protected ErrorResponse(int type, byte param, byte[] data) {
			super(type, param, data);
		}
	}

	public static class CardStatusMessage extends RsapMessage {
		protected CardStatusMessage(int type, byte param, byte[] data) {
			super(type, param, data);
		}

		/**
		 * Any nonzero param counts as active.
		 */
		public boolean isActive() {
			return getParam() != 0;
		}

		/**
		 * Drops the last data byte, so data needs at least one byte; the rest is decoded with the
		 * platform default charset.
		 */
		public String getText() {
			return new String(getData(), 0, getData().length - 1);
		}
	}

    public static class SetActiveSimRequest extends RsapMessage {
      public SetActiveSimRequest(byte index) {
        // The (byte) cast makes the type -11; the card index goes out as the single data byte, as
        // RsapClient.setActiveSim passes it.
        super((byte) 0xf5, (byte) 0, new byte[] { index });
      }
    }
    
    /** Status payload: a 32-bit little-endian result, a zero-terminated text and a 32-bit little-endian card count. */
    public static class SimInfoMessage extends RsapMessage {

    	private String text = "";
    	private final int version;
    	private int resultCode, cardCount;

    	protected SimInfoMessage(int type, byte param, byte[] data) {
    		super(type, param, data);
    		// The param byte is read unsigned, so a param of (byte) 0x08 gives version 8 and the
    		// payload below is parsed.
    		int code = param & 0x000000ff;
    		version = code;
    		// Versions below 8 carry no payload, so text stays empty and cardCount stays 0. From 8 on,
    		// at least 4 data bytes are required, or indexing throws.
    		if (code >= 8) {
    			// Each byte is shifted and masked because Java bytes are signed; bytes 0x01 0x00
    			// 0x00 0x00 give 1, and 0xff in data[3] makes the result negative.
    			resultCode = (data[3] << 24 & 0xff000000) | (data[2] << 16 & 0x00ff0000) | (data[1] << 8 & 0x0000ff00) | (data[0] << 0 & 0x000000ff);
				// The scan for the text starts right after the 4 result bytes.
				int p = 4;
                while (p < data.length && data[p] != 0) // find end-of-string
                	p++;
				// Text without a terminator is ignored, and cardCount then stays 0.
				if (p < data.length) {
					// For bytes 'A', 'B', 0 at offsets 4 to 6, the scan stops at p = 6 and text is
					// "AB"; p then moves past the zero to where the card count starts.
					text = new String(data, 4, p - 4);
					p++;
				    // The card count is read only when 4 bytes follow the terminator; otherwise it stays 0.
				    if (p + 4 <= data.length)
	                    cardCount = (data[p + 0] << 0 & 0x000000ff) | (data[p + 1] << 8 & 0x0000ff00) | (data[p + 2] << 16 & 0x00ff0000) | (data[p + 3] << 24 & 0xff000000);
			    }
    		}
    	}

    	/**
    	 * RsapClient stores this as the wrapper version, which gates its own state updates and
    	 * picks the APDU request type.
    	 */
    	int getVersion() { return version; }
    	
    	public String getText() { return text; }

    	public int getCardCount() { return cardCount; }
    }

	public static class LogMessage extends RsapMessage {

		protected LogMessage(int type, byte param, byte[] data) {
			super(type, param, data);
		}

		/**
		 * Same rule as CardStatusMessage.getText: the last byte is dropped and at least one byte
		 * is needed; RsapClient both logs the result and adds it to the state log.
		 */
		public String getText() {
			return new String(getData(), 0, getData().length - 1);
		}

	}

}
