/*
 * Builds an ordered chain of bound plugin services that pass byte PDUs along. Requests enter the
 * first connected plugin and move forward through each plugin's primary sink, and the last plugin
 * delivers them to the sink given to setRequestSink. Responses enter the last connected plugin and
 * move backward through secondary sinks to the sink given to setResponseSink. register must run
 * first: it creates the list, binds matching services and listens for installed packages.
 * PluginConnection's connect and disconnect callbacks do all rewiring, while connectPlugins,
 * disconnectPlugins and unregister start, stop and unbind plugins.
 */
package com.dordadex.plugins;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PluginList {
    /**
     * Holds one entry per bound service, in binding order. An entry whose plugin is null is bound
     * but not connected, and chain lookups skip it. The field stays null until register runs.
     */
    private ConnectedPluginList connections;
    private PackageAddedReceiver packageReceiver;

    /**
     * Finds the nearest neighbour that has a live plugin, skipping entries still waiting for a
     * connection.
     */
    static class ConnectedPluginList extends ArrayList<PluginConnection> {
        public PluginConnection nextConnected() {
            return nextConnected(-1);
        }

        /**
         * Scans upward from from + 1 and returns null if nothing is found. For example, with [A
         * connected, B not, C connected], nextConnected(0) skips B and returns C, and from = -1
         * starts at index 0.
         */
        public PluginConnection nextConnected(int from) {
            PluginConnection result = null;
            for (int i = from + 1; i < size(); ++i) {
                PluginConnection plugin = get(i);
                if (plugin.plugin != null) {
                    result = plugin;
                    break;
                }
            }
            return result;
        }

        public PluginConnection previousConnected() {
            return previousConnected(size());
        }

        /**
         * Scans downward from from - 1. previousConnected(size()) therefore starts at the last
         * index and gives the last connected entry, and an empty list gives null.
         */
        public PluginConnection previousConnected(int from) {
            PluginConnection result = null;
            for (int i = from - 1; i >= 0; --i) {
                PluginConnection plugin = get(i);
                if (plugin.plugin != null) {
                    result = plugin;
                    break;
                }
            }
            return result;
        }
    }

    private static final IntentFilter packageAddedFilter = new IntentFilter();
    static {
        packageAddedFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: URI. A filter that declares no data scheme
        // only matches intents without data, so it would never match these.
        packageAddedFilter.addDataScheme("package");
    }

    class PackageAddedReceiver extends BroadcastReceiver {
        String getPackageFromIntent(Intent intent) {
            String packageName = null;
            Uri uri = intent.getData();
            if (uri != null) {
                // For a package: URI, the scheme-specific part is the package name.
                packageName = uri.getSchemeSpecificPart();
            }
            return packageName;
        }

        @Override 
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                String packageName = getPackageFromIntent(intent);
                // All plugin services are queried again, but only those from the added package are
                // bound. An intent without data gives a null name, which never equals a service's
                // package.
                List<ResolveInfo> plugins = queryPlugins(context);
                for (ResolveInfo plugin : plugins) {
                    if (plugin.serviceInfo.packageName.equals(packageName)) {
                        bindPlugin(context, plugin);
                    }
                }
            }
        }
    }

    private void bindPlugin(Context context, ResolveInfo plugin) {
        // The component serves both as the key for the duplicate check and as the target of the
        // bind.
        ComponentName component = new ComponentName(plugin.serviceInfo.packageName,
                                                    plugin.serviceInfo.name);
        // A plugin that is bound already (its package was updated) is not bound twice
        for (PluginConnection bound : connections) {
            if (component.equals(bound.component)) {
                return;
            }
        }
        // Only plugins signed with this app's key are linked into the chain
        if (plugin.filter != null &&
            plugin.filter.countActions() > 0 &&
            plugin.filter.countCategories() > 0 &&
            context.getPackageManager().checkSignatures(context.getPackageName(),
                    component.getPackageName()) == PackageManager.SIGNATURE_MATCH) {
            // The service must declare at least one action and one category, as checked above, and
            // its first category is reused here. setComponent makes the intent explicit.
            Intent intent = new Intent("com.dordadex.intent.action.PDU_PLUGIN");
            intent.setComponent(component);
            intent.addCategory(plugin.filter.getCategory(0));
            PluginConnection connection = new PluginConnection();
            connection.component = component;
            // The entry is listed before bindService, so its place in the chain is fixed in
            // binding order. Its plugin stays null until onServiceConnected, and neighbours skip
            // it until then.
            connections.add(connection);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Exists once per bound service. It holds the plugin, the plugin's two input sinks, and two
     * forwarders that its neighbours write into.
     */
    class PluginConnection implements ServiceConnection {
        ComponentName component;
        IPDUPlugin plugin = null;

        /**
         * Given to the previous plugin as its primary output, it passes each request into this
         * plugin's input. It reads requestSink at call time, so neighbours need no change when
         * that sink is replaced.
         */
        IPDUSink.IPDUSinkStub requestForwarder = new IPDUSink.IPDUSinkStub() {
            @Override 
            public void receive(byte[] data) throws RemoteException {
                requestSink.receive(data);
            }
        };
        IPDUSink requestSink = null;

        /**
         * Given to the next plugin as its secondary output, it passes responses into this plugin's
         * responseSink.
         */
        IPDUSink.IPDUSinkStub responseForwarder = new IPDUSink.IPDUSinkStub() {
            @Override 
            public void receive(byte[] data) throws RemoteException {
                responseSink.receive(data);
            }
        };
        IPDUSink responseSink = null;

        @Override 
        public void onServiceConnected(ComponentName name, IBinder service) {
            plugin = IPDUPlugin.IPDUPluginStub.asInterface(service);
            Log.d("RSAPPluginList", "onServiceConnected "+ name);
            try {
                // Both sinks fetched here are the plugin's own inputs, and its outputs are set
                // below.
                requestSink = plugin.getPrimarySink();
                responseSink = plugin.getSecondarySink();
                // A plugin whose process died is back in its still bound service
                if (!connections.contains(this)) {
                    connections.add(this);
                }
                // Link this plugin into the chain between its connected neighbours
                int pos = connections.indexOf(this);
                PluginConnection previous = connections.previousConnected(pos);
                PluginConnection next = connections.nextConnected(pos);
                // Example with [A, B, C], where A and C are connected and B is connecting. B's
                // primary sink becomes C.requestForwarder and its secondary sink
                // A.responseForwarder. Then A's primary sink becomes B.requestForwarder and C's
                // secondary sink B.responseForwarder, so requests run A→B→C and responses C→B→A.
                // PluginList's sinks are read now, so a later setRequestSink or setResponseSink
                // does not reach plugins already wired.
                plugin.setPrimarySink((next != null)? next.requestForwarder:PluginList.this.requestSink);
                plugin.setSecondarySink((previous != null)? previous.responseForwarder:PluginList.this.responseSink);
                if (previous != null) {
                    previous.plugin.setPrimarySink(requestForwarder); 
                }
                if (next != null) {
                    next.plugin.setSecondarySink(responseForwarder);
                }
            }
            catch (RemoteException e) {
                // A failure part-way is only logged, and calls made before it stay in effect.
                Log.e("RSAPPluginList", "onServiceConnected failed", e);
            }
        }

        @Override 
        public void onServiceDisconnected(ComponentName name) {
            // Clearing plugin first makes the neighbour lookups below, and sendRequest and
            // sendResponse, skip this entry.
            plugin = null;
            Log.d("RSAPPluginList", "onServiceDisconnected "+ name);
            try {
                requestSink = null;
                responseSink = null;
                // pos is -1 when the entry was already removed, and then nothing is rewired.
                int pos = connections.indexOf(this);
                if (pos >= 0) {
                    // Let the neighbours bypass this plugin, then drop it from the list
                    PluginConnection previous = connections.previousConnected(pos);
                    PluginConnection next = connections.nextConnected(pos);
                    if (previous != null) {
                        previous.plugin.setPrimarySink((next != null)? next.requestForwarder:PluginList.this.requestSink); 
                    }
                    if (next != null) {
                        next.plugin.setSecondarySink((previous != null)? previous.responseForwarder:PluginList.this.responseSink);
                    }
                    // If the service comes back, onServiceConnected appends the entry again, so it
                    // rejoins at the end of the chain, not at its old place.
                    connections.remove(pos);
                }
            }
            catch (RemoteException e) {
                Log.e("RSAPPluginList", "onServiceDisconnected failed", e);
            }
        }
    }

    /**
     * Only connected plugins get start(). One failure is logged and does not stop the rest.
     */
    public void connectPlugins() {
        for (PluginConnection connection : connections) {
            if (connection.plugin != null) {
                try {
                    connection.plugin.start();
                }
                catch (RemoteException e) {
                    Log.e("RSAPPluginList", "PDU Plugin connect failed", e);
                }
            }
        }
    }

    public void register(Context context) {
        List<ResolveInfo> plugins = queryPlugins(context);
        // Each call replaces the list, dropping any earlier entries.
        connections = new ConnectedPluginList();
        for (ResolveInfo plugin : plugins) {
            bindPlugin(context, plugin);
        }
        packageReceiver = new PackageAddedReceiver();
        // Installs from now on reach PackageAddedReceiver.
        context.registerReceiver(packageReceiver, packageAddedFilter);
    }

    private IPDUSink requestSink = null;

    public void setRequestSink(IPDUSink.IPDUSinkStub sink) {
        requestSink = sink;
    }

    /**
     * Hands the request to the first connected plugin's input. With none connected it goes
     * straight to requestSink, which must be set beforehand.
     */
    public void sendRequest(byte[] request) {
        try {
            PluginConnection next = connections.nextConnected();
            if (next != null) {
                next.requestSink.receive(request);
            }
            else {
                requestSink.receive(request);
            }
        }
        catch (RemoteException e) {
            Log.e("RSAPPluginList", "PDU Plugin request failed", e);
        }
    }

    public void disconnectPlugins() {
        for (PluginConnection connection : connections) {
            if (connection.plugin != null) {
                try {
                    connection.plugin.stop();
                }
                catch (RemoteException e) {
                    Log.e("RSAPPluginList", "PDU Plugin disconnect failed", e);
                }
            }
        }
    }

    /**
     * Unbinds every entry, including those not yet connected, but leaves the list in place.
     */
    public void unregister(Context context) {
        context.unregisterReceiver(packageReceiver);
        for (PluginConnection connection : connections) {
            context.unbindService(connection);
        }
    }

    private IPDUSink responseSink = null;

    public void setResponseSink(IPDUSink.IPDUSinkStub sink) {
        responseSink = sink;
    }

    /**
     * Despite its name, next holds the last connected plugin, which is where responses enter the
     * chain.
     */
    public void sendResponse(byte[] response) {
        try {
            PluginConnection next = connections.previousConnected();
            if (next != null) {
                next.responseSink.receive(response);
            }
            else {
            responseSink.receive(response);
            }
        }
        catch (RemoteException e) {
            Log.e("RSAPPluginList", "PDU Plugin response failed", e);
        }
    }

    /**
     * Before register, connections is null and the result is empty. Plugins that return null are
     * skipped, and one that throws is logged and skipped.
     */
    public List<IPluginPreference> getPreferences() {
        List<IPluginPreference> preferences = new ArrayList<IPluginPreference>();
        if (connections != null) {
            for (PluginConnection connection : connections) {
                if (connection.plugin == null) {
                    continue;
                }
                IPluginPreference preference;
                try {
                    preference = connection.plugin.getPreference();
                    if (preference != null) {
                        preferences.add(preference);
                    }
                }
                catch (RemoteException e) {
                Log.e("RSAPPluginList", "getPreferences failed", e);
                }
            }
        }
        return preferences;
    }

    public List<ResolveInfo> queryPlugins(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("com.dordadex.intent.action.PDU_PLUGIN");
        intent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        // GET_RESOLVED_FILTER fills ResolveInfo.filter, which bindPlugin needs; without it filter
        // is null and nothing binds. FLAG_DEBUG_LOG_RESOLUTION only adds resolution logging.
        return packageManager.queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
    }
}
