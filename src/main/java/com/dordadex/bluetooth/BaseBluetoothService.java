/*
 * Runs a Bluetooth server loop inside a foreground Android service. onCreate registers for adapter
 * state broadcasts and starts a ServerThread when the adapter is on; onDestroy stops the thread
 * and unregisters. The thread gets its socket from the subclass's createServerSocket, then accepts
 * one client at a time and hands it to readFrames until it is cancelled or accept fails. Every
 * hook is posted through mainHandler, so hooks run in posting order on the main thread. A hook
 * marked as ending clears serverThread there, so isRunning turns false only once the thread's last
 * hook is delivered.
 */
package com.dordadex.bluetooth;

import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

/**
 * Service running a Bluetooth server on a thread of its own. The hooks run on the main thread, in
 * the order the server meets them.
 */
public abstract class BaseBluetoothService extends Service {
    /**
     * Bound to the main looper; the server thread posts every hook through it, which keeps hooks
     * off the server thread and in order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by startServer and cleared by stopServer or by this thread's own ending hook; isRunning
     * reports only whether it is non-null.
     */
    private ServerThread serverThread;

    /**
     * Passes the new adapter state from ACTION_STATE_CHANGED broadcasts to onStateChanged; when
     * the extra is absent it passes ERROR, which onStateChanged ignores.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    };

    public static void startService(Context context, Class<? extends Service> serviceClass) {
        context.startService(new Intent(context, serviceClass));
    }

    public static void stopService(Context context, Class<? extends Service> serviceClass) {
        context.stopService(new Intent(context, serviceClass));
    }

    /**
     * Called once per ServerThread run, on the server thread; an IOException here ends the thread
     * with onSocketFailure.
     */
    protected abstract BluetoothServerSocket createServerSocket(BluetoothAdapter bluetoothAdapter) throws IOException;

    /** Runs on the server thread; returns when the client goes. */
    protected abstract void readFrames(BluetoothSocket socket, BluetoothDevice device);

    /**
     * Built once in onCreate for the foreground notification.
     */
    protected abstract Notification.Builder buildNotification(Context context);

    protected void onServerStarting() {
    }

    protected void onWaiting() {
    }

    protected void onClientConnected(BluetoothSocket socket) {
    }

    protected void onClientClosed() {
    }

    protected void onServerError() {
    }

    /**
     * The state comes from adapter.getState() read when the hook runs on the main thread, not at
     * the moment the socket failed.
     */
    protected void onSocketFailure(int state) {
    }

    protected void onServerStopped() {
    }

    public boolean isRunning() {
        return serverThread != null;
    }

    /**
     * False with no Bluetooth adapter or with it switched off; onCreate and onStateChanged start
     * the server only when this is true.
     */
    protected boolean canStart() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Does nothing while a thread is held, so repeated calls never run two servers.
     */
    public void startServer() {
        if (serverThread == null) {
            serverThread = new ServerThread();
            serverThread.start();
        }
    }

    /**
     * Cancels the thread and drops the reference at once; the old thread may still post hooks
     * afterwards.
     */
    protected void stopServer() {
        if (serverThread != null) {
            serverThread.cancel();
            serverThread = null;
        }
    }

    /** Stops the server and the service. */
    protected void shutdown() {
        stopServer();
        stopSelf();
    }

    /**
     * STATE_ON starts the server if it can start and isn't running, STATE_OFF stops it, and the
     * turning states change nothing.
     */
    protected void onStateChanged(int state) {
        if (state == BluetoothAdapter.STATE_ON) {
            if (canStart() && !isRunning()) {
                startServer();
            }
        } else if (state == BluetoothAdapter.STATE_OFF) {
            stopServer();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the server starts so an adapter change during start-up is still seen;
        // onDestroy unregisters it.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Puts the service in the foreground with notification id 11.
        startForeground(11, buildNotification(this).build());
        if (canStart()) {
            startServer();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the thread first; hooks it already posted can still run on the main thread after
        // this.
        stopServer();
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding gets null.
        return null;
    }

    /**
     * Accepts null and logs and swallows IOException, so cancel and cleanup can close sockets in
     * any state.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.e("BaseBluetoothService", "close", e);
        }
    }

    private class ServerThread extends Thread {
        private volatile boolean cancelled;
        private volatile BluetoothServerSocket serverSocket;
        private volatile BluetoothSocket socket;

        void cancel() {
            cancelled = true;
            close(serverSocket);
            close(socket);
            interrupt();
        }

        /** Runs the hook on the main thread; a thread that has ended leaves the service not running. */
        private void post(final Runnable hook, final boolean ended) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Compares against this thread so that an old thread's ending hook does not
                    // clear a newer thread started after stopServer.
                    if (ended && serverThread == ServerThread.this) {
                        serverThread = null;
                    }
                    hook.run();
                }
            });
        }

        @Override
        public void run() {
            // The first hook is posted before any socket work.
            post(new Runnable() {
                @Override
                public void run() {
                    onServerStarting();
                }
            }, false);
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            try {
                // Kept in a volatile field so cancel on another thread can close it and unblock
                // accept.
                serverSocket = createServerSocket(adapter);
            } catch (IOException e) {
                Log.e("BaseBluetoothService", "createServerSocket", e);
                post(new Runnable() {
                    @Override
                    public void run() {
                        onSocketFailure(adapter.getState());
                    }
                }, true);
                // Ends with onSocketFailure as the ending hook; onServerStopped is not posted on
                // this path.
                return;
            }
            // One client at a time: the next accept happens only after readFrames returns.
            while (!cancelled) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        onWaiting();
                    }
                }, false);
                try {
                    // Blocks until a client connects; cancel closing serverSocket makes this
                    // throw.
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    // A failure not caused by cancel closes the server socket and ends with
                    // onServerError instead of onServerStopped.
                    if (!cancelled) {
                        Log.e("BaseBluetoothService", "accept", e);
                        close(serverSocket);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                onServerError();
                            }
                        }, true);
                        return;
                    }
                    // Cancelled: leave the loop for the shared close and onServerStopped.
                    break;
                }
                // Local copy, so the posted hook still sees this client after the field is reset
                // below.
                final BluetoothSocket client = socket;
                post(new Runnable() {
                    @Override
                    public void run() {
                        onClientConnected(client);
                    }
                }, false);
                // Blocks on the server thread until the client goes; this thread then closes the
                // client socket itself.
                readFrames(client, client.getRemoteDevice());
                close(client);
                // Cleared so a later cancel closes only a live client socket.
                socket = null;
                post(new Runnable() {
                    @Override
                    public void run() {
                        onClientClosed();
                    }
                }, false);
            }
            // Reached only after cancel; onServerStopped is the ending hook, and it clears
            // serverThread if it still points here.
            close(serverSocket);
            post(new Runnable() {
                @Override
                public void run() {
                    onServerStopped();
                }
            }, true);
        }
    }
}
