/*
 * Picks an RfcommChannel kind in priority order. The channel-15 setting comes first. When sdptool
 * or rsaputil is present, the choice is a BlueZ sapd, Samsung sdptool or BlueZ sdptool variant,
 * decided by a running sapd and the manufacturer. Otherwise it is a plain RfcommChannel on the
 * channel SapChannelManager reports. The same channelManager is shared with the variants, and
 * close clears its channel.
 */
package com.dordadex.rsap;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Picks how the server socket is made on this device.
 */
public class RsapSocketFactory {
    private final SapChannelManager channelManager = new SapChannelManager();

    public RfcommChannel createListener(Context context) {
        // The setting wins over any detection below.
        if (RsapServices.getRsapSettings().isUseChannel15Hack())
            return new Rfcomm15Channel(context);
        if (new File("/system/bin/sdptool").exists() || RootShell.hasRsaputil()) {
            if (BlueZSapdChannel.findSapdPid() >= 0)
                return new BlueZSapdChannel(channelManager);
            if ("samsung".equalsIgnoreCase(Build.MANUFACTURER))
                return new SamsungSdptoolChannel(channelManager);
            return new BlueZSdptoolChannel(channelManager);
        }
        RfcommChannel listener = new RfcommChannel();
        int channel = channelManager.getChannel();
        // -1: btld runs but no channel is known yet
        if (channel == -1 && channelManager.registerSapRecord())
            channel = channelManager.getChannel();
        // If registering the record fails, -1 stays, and RfcommChannel treats any channel of 0 or
        // below as the SAP service record.
        listener.setChannel(channel);
        return listener;
    }

    public void close() {
        channelManager.clearChannel();
    }
}
