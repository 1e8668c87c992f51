package com.dordadex.rsap;

import android.app.Activity;

import com.dordadex.plugins.PluginHost;

import java.beans.PropertyChangeSupport;

// Shared service objects of this app
public class RsapServices {
    private static Activity activity; // Current activity
    /**
     * A dummy Integer serves as the event source, because there is no instance to use.
     */
    private static PropertyChangeSupport propertySupport = new PropertyChangeSupport(new Integer(0));

    private static RsapState simInfo;
    private static RsapSettings rsapSettings;
    private static PluginHost pluginHost;
    private static InstallerStatus installerStatus;

    private static boolean initialized;

    // Returns SIM information object
    public static RsapState getSimInfo() {
        initIfNeeded();
        return simInfo;
    }

    public static void setActivity(Activity activity) {
        initIfNeeded();
        if( RsapServices.activity != activity ) {
            Activity oldActivity = RsapServices.activity;
            RsapServices.activity = activity;
            propertySupport.firePropertyChange("activity", oldActivity, activity);
        }
    }

    // Returns the RSAP settings and state
    public static RsapSettings getRsapSettings() {
        initIfNeeded();
        return rsapSettings;
    }

    // Returns plugin host
    public static PluginHost getPluginHost() {
        initIfNeeded();
        return pluginHost;
    }

    // Returns the RIL helper socket state
    public static InstallerStatus getInstallerStatus() {
        initIfNeeded();
        return installerStatus;
    }

    /**
     * Not synchronized, so the first call must come from one thread.
     */
    private static void initIfNeeded() {
        if( !initialized  ) {
            // Set before the objects are created, so a reentrant call during setup returns early
            // and may see nulls.
            initialized = true;

            // Create SIM information object
            simInfo = new RsapState();

            // Create RSAP settings and state
            rsapSettings = new RsapSettings();

            // Create plugin host
            pluginHost = new PluginHost();

            installerStatus = new InstallerStatus();

            rsapSettings.loadPreferences();
        }
    }
}
