/*
 * Holds the shared SIM, wrapper, card and log state that RsapClient updates and listeners observe
 * through the inherited changeSupport. Each setter fires an event, with old and new value, only
 * when the value actually changes, while the log fires with the whole list as the new value.
 */
package com.dordadex.rsap;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RsapState extends ObservableModel {

	/**
	 * -1 is the value before any update, shown as "Init" by simStateName.
	 */
	private int simState = -1;
	private int wrapperVersion = -1;
	private String wrapperText = "";
	/**
	 * Starts at 1, so RsapClient asks for an active card only after a STATUS_IND reports more than
	 * one.
	 */
	private int cardCount = 1;
	private RsapClient client;
	private List<String> logLines = new ArrayList<String>();

	/**
	 * Codes without a name, such as 2, come back as their number.
	 */
	public static String simStateName(int state) {
		String ret;
		switch (state) {
		case -1:
			ret = "Init";
			break;
		case 0 /*STATE_IDLE*/:
			ret = "Idle";
			break;
		case 1 /*STATE_CONNECT_ERROR*/:
			ret = "ConnectError";
			break;
		case 3 /*STATE_CONECTING*/:
			ret = "Connecting";
			break;
		case 4 /*STATE_CONNECTED*/:
			ret = "Connected";
			break;
		case 5 /*STATE_DISCONNECTING*/:
			ret = "Disconnecting";
			break;
		default:
			ret = ((Integer)state).toString();
		}
		return ret;
	}
	
	public int getSimState() {
		return simState;
	}



	/**
	 * Built on the first call with that call's Context; later calls return the same client
	 * whatever Context they pass.
	 */
	public RsapClient getClient(Context c) {
		if (client == null)
			client = new RsapClient(c);
		return client;
	}
	
	public void setWrapperText(String wrapperText) {
		if (!TextUtils.equals(this.wrapperText, wrapperText)) {
			String tmp = this.wrapperText;
			this.wrapperText = wrapperText;
			changeSupport.firePropertyChange("easy", tmp, wrapperText);
		}
	}
	
	public int getWrapperVersion() {
		return wrapperVersion;
	}
	
	public void setSimState(int simState) {
		if (this.simState != simState) {
			int tmp = this.simState;
			this.simState = simState;
			changeSupport.firePropertyChange("feYm", tmp, simState);
		}
	}

	public void addLog(String msg) {
		logLines.add(msg);
		changeSupport.firePropertyChange("hRrP", null, logLines);
	}

	public String getWrapperText() {
		return wrapperText;
	}

	public void setWrapperVersion(int wrapperVersion) {
		if (this.wrapperVersion != wrapperVersion) {
			int tmp = this.wrapperVersion;
			this.wrapperVersion = wrapperVersion;
			changeSupport.firePropertyChange("57YF", tmp, wrapperVersion);
		}
	}
	
	public int getCardCount() {
		return cardCount;
	}
	
	public void setCardCount(int cardCount) {
		if (this.cardCount != cardCount) {
			int tmp = this.cardCount;
			this.cardCount = cardCount;
			changeSupport.firePropertyChange("MAeh", tmp, cardCount);
		}
	}
	
	public int getSelectedCard() {
		// The preference holds the index as a string, "0" when unset; text that is not a number
		// makes parseInt throw NumberFormatException.
		String s = PreferenceManager.getDefaultSharedPreferences(RsapApplication.getAppContext()).getString("card", "0");
		return Integer.parseInt(s);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getLogLines() {
		return logLines;
	}

	public void clearLog() {
		int n = logLines.size();
		logLines.clear();
		// Clearing an empty log fires nothing.
		if (n > 0)
			changeSupport.firePropertyChange("hRrP", null, logLines);
	}

}
