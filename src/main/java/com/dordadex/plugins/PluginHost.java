/*
 * Keeps an ordered chain of bound plugin services between a request side and a response side, next
 * to a separate set of local plugins. start finds services for the RSAP_PLUGIN action, binds each
 * matching one, and listens for newly added packages so it can bind more; stop unbinds them. As
 * each PluginConnection connects or disconnects, it rewires its connected neighbours. Requests
 * then enter at the first connected plugin and pass forward through requestForwarder objects to
 * requestRelay. Responses enter at responseRelay and pass backward through responseForwarder
 * objects to the outside response. start must run before any callback, because it creates the
 * connections list, and setRequest and setResponse must be called before traffic arrives.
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

public class PluginHost {

	/**
	 * Shared by every instance. The "package" data scheme is needed because package broadcasts
	 * carry a package: URI, and a filter without a matching scheme does not match intents that
	 * carry data.
	 */
	private static final IntentFilter packageFilter = new IntentFilter();

	private PluginList localPlugins = new PluginList();
	private PackageReceiver packageReceiver;
	/**
	 * Null until start creates it; connection callbacks and currentRequest/currentResponse
	 * dereference it without a check.
	 */
	private ConnectionList connections;

	static {
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addDataScheme("package");
	}

	class PackageReceiver extends BroadcastReceiver {

		/**
		 * Returns the scheme-specific part of the package URI, so "package:com.example.app" gives
		 * "com.example.app". With no data it returns null, and the equals check in onReceive then
		 * never matches.
		 */
		String packageNameOf(Intent intent) {
			String packageName = null;
			Uri data = intent.getData();
			if (data != null) {
				packageName = data.getSchemeSpecificPart();
			}
			return packageName;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				String packageName = packageNameOf(intent);
				// All plugins are queried again and only those from the added package are bound;
				// bindPlugin returns early for any component already in the list.
				for (ResolveInfo pluginInfo : queryPlugins(context)) {
					if (pluginInfo.serviceInfo.packageName.equals(packageName)) {
						bindPlugin(context, pluginInfo);
					}
				}
			}
		}

	}

	/**
	 * Binds one plugin service if it is not yet in the list and its resolved filter has at least
	 * one action and one category. The category is needed because getCategory(0) is read below.
	 */
	private void bindPlugin(Context context, ResolveInfo pluginInfo) {
		ComponentName component = new ComponentName(
				pluginInfo.serviceInfo.packageName,
				pluginInfo.serviceInfo.name);
		// A plugin that is bound already (its package was updated) is not bound twice
		for (PluginConnection bound : connections) {
			if (component.equals(bound.component)) {
				return;
			}
		}
		// Only plugins signed with this app's key are linked into the chain
		if ((pluginInfo.filter != null)
				&& (pluginInfo.filter.countActions() > 0)
				&& (pluginInfo.filter.countCategories() > 0)
				&& (context.getPackageManager().checkSignatures(context.getPackageName(),
						component.getPackageName()) == PackageManager.SIGNATURE_MATCH)) {
			Intent serviceIntent = new Intent("com.dordadex.intent.action.RSAP_PLUGIN");
			serviceIntent.setComponent(component);
			// The bind intent carries only the first category of the resolved filter.
			serviceIntent.addCategory(pluginInfo.filter.getCategory(0));

			PluginConnection connection = new PluginConnection();
			connection.component = component;
			// The connection is added before bindService, so list order follows bind order and
			// fixes chain order. onServiceConnected later finds its own position with indexOf.
			connections.add(connection);
			context.bindService(serviceIntent, connection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * One bound plugin and the request and response interfaces it returned. A non-null plugin
	 * marks the entry as connected for the ConnectionList lookups.
	 */
	class PluginConnection implements ServiceConnection {
		ComponentName component;
		IRSAPPlugin plugin = null;
		IRSAPRequest pluginRequest = null;
		IRSAPResponse pluginResponse = null;

		/**
		 * Given to the previous plugin in the chain as its request target, so that plugin's
		 * request calls enter this plugin's own request interface. This works only while
		 * pluginRequest is set.
		 */
		IRSAPRequest.IRSAPRequestStub requestForwarder = new IRSAPRequest.IRSAPRequestStub() {

			@Override
			public void start() throws RemoteException {
				pluginRequest.start();
			}

			@Override
			public void writeByte(byte b) throws RemoteException {
				pluginRequest.writeByte(b);
			}

			@Override
			public void writeBytes(byte[] data) throws RemoteException {
				pluginRequest.writeBytes(data);
			}

			@Override
			public void stop() throws RemoteException {
				pluginRequest.stop();
			}

			@Override
			public void pause() throws RemoteException {
				pluginRequest.pause();
			}

			@Override
			public void resume() throws RemoteException {
				pluginRequest.resume();
			}

			@Override
			public void abort() throws RemoteException {
				pluginRequest.abort();
			}

			@Override
			public void finish() throws RemoteException {
				pluginRequest.finish();
			}

			@Override
			public void clear() throws RemoteException {
				pluginRequest.clear();
			}

		};

		/**
		 * Given to the next plugin in the chain as its response target, so that plugin's responses
		 * enter this plugin's own response interface.
		 */
		IRSAPResponse.Stub responseForwarder = new IRSAPResponse.Stub() {

			@Override
			public void onReset() throws RemoteException {
				pluginResponse.onReset();
			}

			@Override
			public void onSetStatus(byte status) throws RemoteException {
				pluginResponse.onSetStatus(status);
			}

			@Override
			public void onPair(byte result, byte cardReaderStatus) throws RemoteException {
				pluginResponse.onPair(result, cardReaderStatus);
			}

			@Override
			public void onRequestData(byte status, byte[] data)
					throws RemoteException {
				pluginResponse.onRequestData(status, data);
			}

			@Override
			public void onClose() throws RemoteException {
				pluginResponse.onClose();
			}

			@Override
			public void onAck(byte status) throws RemoteException {
				pluginResponse.onAck(status);
			}

			@Override
			public void onResponseData(byte status, byte[] atr)
					throws RemoteException {
				pluginResponse.onResponseData(status, atr);
			}

			@Override
			public void onError(byte result) throws RemoteException {
				pluginResponse.onError(result);
			}

			@Override
			public void onNotify(byte result) throws RemoteException {
				pluginResponse.onNotify(result);
			}

			@Override
			public void onCancel(byte result) throws RemoteException {
				pluginResponse.onCancel(result);
			}

			@Override
			public void onProgress(byte statusChange) throws RemoteException {
				pluginResponse.onProgress(statusChange);
			}

			@Override
			public void onFinish(byte result) throws RemoteException {
				pluginResponse.onFinish(result);
			}

		};

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			plugin = IRSAPPlugin.IRSAPPluginStub.asInterface(service);
			Log.d("RSAPPluginList", "onServiceConnected " + name);

			try {
				pluginRequest = plugin.getRequest();
				pluginResponse = plugin.getResponse();

				// A plugin whose process died is back in its still bound service
				if (!connections.contains(this)) {
					connections.add(this);
				}
				// previousConnected and nextConnected skip entries whose plugin is null, so
				// unconnected gaps in the list are bridged.
				int index = connections.indexOf(this);
				PluginConnection prev = connections.previousConnected(index);
				PluginConnection next = connections.nextConnected(index);

				// This plugin sends requests to the next connected plugin, or to requestRelay if
				// it is last, and sends responses to the previous plugin, or to the outside
				// response if it is first. Example: A is connected at index 0 and B connects at
				// index 1. B gets requestRelay and A.responseForwarder, and then A is re-pointed
				// to B.requestForwarder.
				plugin.setRequest((next != null) ? next.requestForwarder
						: requestRelay);
				plugin.setResponse((prev != null) ? prev.responseForwarder
						: response);

				// The neighbours are re-pointed at this plugin, which splices it into the chain
				// between them.
				if (prev != null) {
					prev.plugin.setRequest(requestForwarder);
				}

				if (next != null) {
					next.plugin.setResponse(responseForwarder);
				}
			} catch (RemoteException e) {
				Log.e("RSAPPluginList", "onServiceConnected failed", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// plugin is cleared first so the neighbour lookups below cannot return this entry.
			plugin = null;
			Log.d("RSAPPluginList", "onServiceDisconnected " + name);
			try {
				pluginRequest = null;
				pluginResponse = null;

				int index = connections.indexOf(this);
				PluginConnection prev = connections.previousConnected(index);
				PluginConnection next = connections.nextConnected(index);

				// The mirror of the connect step: the previous and next plugins are joined
				// directly, or attached to requestRelay and response when either side is empty.
				if (prev != null) {
					prev.plugin.setRequest((next != null) ? next.requestForwarder
							: requestRelay);
				}

				if (next != null) {
					next.plugin.setResponse((prev != null) ? prev.responseForwarder
							: response);
				}

				// Removal comes after relinking because index is still needed. A later reconnect
				// of the same binding adds the entry again at the end of the list through the
				// contains check.
				connections.remove(index);
			} catch (RemoteException e) {
				Log.e("RSAPPluginList", "onServiceDisconnected failed", e);
			}
		}

	}

	/**
	 * request is the downstream request target and response the outside response target, both
	 * given through the setters; each stays null until set.
	 */
	private IRSAPRequest request = null;
	private IRSAPResponse response = null;

	/**
	 * Local plugins deliver processed request data here, and it goes on to the downstream request.
	 */
	private IPDUSink.IPDUSinkStub requestPduSink = new IPDUSink.IPDUSinkStub() {
		@Override
		public void receive(byte[] data) throws RemoteException {
			request.writeBytes(data);
		}
	};

	private IPDUSink.IPDUSinkStub responsePduSink = new IPDUSink.IPDUSinkStub() {
		@Override
		public void receive(byte[] data) throws RemoteException {
			// Processed response data from the local plugins is delivered to the current chain end
			// with status 0.
			currentResponse().onRequestData((byte) 0, data);
		}
	};

	/**
	 * The tail of the remote request chain. start and stop also connect or disconnect the local
	 * plugins before passing on. writeBytes sends data through the local plugins instead of
	 * straight downstream, and it reaches request through requestPduSink.
	 */
	IRSAPRequest.IRSAPRequestStub requestRelay = new IRSAPRequest.IRSAPRequestStub() {

		@Override
		public void start() throws RemoteException {
			localPlugins.connectPlugins();
			request.start();
		}

		@Override
		public void writeByte(byte b) throws RemoteException {
			request.writeByte(b);
		}

		@Override
		public void writeBytes(byte[] data) {
			localPlugins.sendRequest(data);
		}

		@Override
		public void stop() throws RemoteException {
			localPlugins.disconnectPlugins();
			request.stop();
		}

		@Override
		public void pause() throws RemoteException {
			request.pause();
		}

		@Override
		public void resume() throws RemoteException {
			request.resume();
		}

		@Override
		public void abort() throws RemoteException {
			request.abort();
		}

		@Override
		public void finish() throws RemoteException {
			request.finish();
		}

		@Override
		public void clear() throws RemoteException {
			request.clear();
		}
	};

	/**
	 * Entry point for responses from the request side, handed out by getResponseRelay. Each call
	 * goes to the last connected plugin so responses travel the chain backward.
	 */
	IRSAPResponse.Stub responseRelay = new IRSAPResponse.Stub() {

		@Override
		public void onReset() throws RemoteException {
			currentResponse().onReset();
		}

		@Override
		public void onSetStatus(byte status) throws RemoteException {
			currentResponse().onSetStatus(status);
		}

		@Override
		public void onPair(byte result, byte cardReaderStatus) throws RemoteException {
			currentResponse().onPair(result, cardReaderStatus);
		}

		@Override
		public void onRequestData(byte status, byte[] data)
				throws RemoteException {
			// a successful answer (status 0) goes through the local plugins
			if (status == 0) {
				localPlugins.sendResponse(data);
			} else {
				// Non-zero statuses skip the local plugins and go straight into the chain.
				currentResponse().onRequestData(status, data);
			}
		}

		@Override
		public void onClose() throws RemoteException {
			currentResponse().onClose();
		}

		@Override
		public void onAck(byte status) throws RemoteException {
			currentResponse().onAck(status);
		}

		@Override
		public void onResponseData(byte status, byte[] atr)
				throws RemoteException {
			currentResponse().onResponseData(status, atr);
		}

		@Override
		public void onError(byte result) throws RemoteException {
			currentResponse().onError(result);
		}

		@Override
		public void onNotify(byte result) throws RemoteException {
			currentResponse().onNotify(result);
		}

		@Override
		public void onCancel(byte result) throws RemoteException {
			currentResponse().onCancel(result);
		}

		@Override
		public void onProgress(byte statusChange) throws RemoteException {
			currentResponse().onProgress(statusChange);
		}

		@Override
		public void onFinish(byte result) throws RemoteException {
			currentResponse().onFinish(result);
		}

	};

	/**
	 * The last connected plugin's response interface, or the outside response when no plugin is
	 * connected.
	 */
	private IRSAPResponse currentResponse() {
		PluginConnection connection = connections.lastConnected();
		return (connection != null) ? connection.pluginResponse : response;
	}

	/**
	 * Where callers should send requests: the first connected plugin's request interface, or
	 * requestRelay when no plugin is connected.
	 */
	public IRSAPRequest currentRequest() {
		PluginConnection connection = connections.firstConnected();
		return (connection != null) ? connection.pluginRequest : requestRelay;
	}

	/**
	 * nextConnected(i) scans upward from i+1 and previousConnected(i) scans downward from i-1,
	 * each for the first entry with a non-null plugin; firstConnected and lastConnected start just
	 * outside the ends. Example: for [A connected, B not, C connected], nextConnected(0) gives C,
	 * previousConnected(2) gives A, and nextConnected(2) gives null.
	 */
	static class ConnectionList extends ArrayList<PluginConnection> {

		public PluginConnection firstConnected() {
			return nextConnected(-1);
		}

		public PluginConnection nextConnected(int i) {
			PluginConnection connected = null;
			for (++i; i < size(); ++i) {
				PluginConnection connection = get(i);
				if (connection.plugin != null) {
					connected = connection;
					break;
				}
			}
			return connected;
		}

		public PluginConnection lastConnected() {
			return previousConnected(size());
		}

		public PluginConnection previousConnected(int i) {
			PluginConnection connected = null;
			for (--i; i >= 0; --i) {
				PluginConnection connection = get(i);
				if (connection.plugin != null) {
					connected = connection;
					break;
				}
			}
			return connected;
		}

	}


	/**
	 * The local sinks are set before any binding, and a new connection list is created before
	 * bindPlugin uses it. The package receiver is registered last, so later installs are bound
	 * too.
	 */
	public void start(Context context) {
		localPlugins.register(context);
		localPlugins.setRequestSink(requestPduSink);
		localPlugins.setResponseSink(responsePduSink);

		List<ResolveInfo> pluginList = queryPlugins(context);

		connections = new ConnectionList();

		for (ResolveInfo pluginInfo : pluginList) {
			bindPlugin(context, pluginInfo);
		}

		packageReceiver = new PackageReceiver();
		context.registerReceiver(packageReceiver, packageFilter);
	}

	public void setRequest(IRSAPRequest.IRSAPRequestStub request) {
		this.request = request;
	}

	public void setResponse(IRSAPResponse.Stub response) {
		this.response = response;
	}

	public IRSAPResponse getResponseRelay() {
		return responseRelay;
	}

	/**
	 * Unregisters the local plugins and the package receiver, then unbinds every connection. The
	 * list itself is not cleared here.
	 */
	public void stop(Context context) {
		localPlugins.unregister(context);
		context.unregisterReceiver(packageReceiver);
		for (PluginConnection connection : connections) {
			context.unbindService(connection);
		}
	}

	/**
	 * Skips unconnected plugins and logs and skips any plugin whose remote call fails. Local
	 * plugin preferences are appended after the remote ones. The null check lets this run before
	 * start.
	 */
	public List<IPluginPreference> getPreferences() {
		List<IPluginPreference> prefs = new ArrayList<IPluginPreference>();

		if (connections != null) {
			for (PluginConnection connection : connections) {
				if (connection.plugin == null) {
					continue;
				}
				try {
					IPluginPreference pref = connection.plugin
							.getPreference();
					if (pref != null) {
						prefs.add(pref);
					}
				} catch (RemoteException e) {
					Log.e("RSAPPluginList", "getPreferences failed", e);
				}
			}
		}

		if (localPlugins != null) {
			prefs.addAll(localPlugins.getPreferences());
		}

		return prefs;
	}

	public List<ResolveInfo> queryPlugins(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent mainIntent = new Intent("com.dordadex.intent.action.RSAP_PLUGIN");
		mainIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
		// GET_RESOLVED_FILTER fills ResolveInfo.filter, which bindPlugin requires to be non-null
		// before it will bind.
		int flags = PackageManager.GET_RESOLVED_FILTER;
		List<ResolveInfo> pluginList = packageManager.queryIntentServices(
				mainIntent, flags);
		return pluginList;
	}

}
