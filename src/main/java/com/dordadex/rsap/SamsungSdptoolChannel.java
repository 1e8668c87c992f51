/*
 * Resolves the channel once, in the constructor: it searches the channel manager, and if that
 * gives -1, adds channel 7 and searches again.
 */
package com.dordadex.rsap;

public class SamsungSdptoolChannel extends RfcommChannel {
	public SamsungSdptoolChannel(SapChannelManager sdptool) {
		int channel = sdptool.searchChannel();
		if (channel == -1) {
			sdptool.addChannel(7);
			channel = sdptool.searchChannel();
		}
		setChannel(channel);
	}
	
	@Override
	public String toString() {
		return "BlueZ/sdptool (Samsung)";
	}
}
