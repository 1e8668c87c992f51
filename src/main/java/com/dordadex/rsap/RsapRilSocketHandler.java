/*
 * Keeps the helper connection alive from the reader thread: readLoop calls launch as root, passing
 * hasHtcRil as the share flag, and on success sends one UnknownRequest and reads packets until the
 * stream ends, then launches again. A failed launch is reported and retried after a pause. Packets
 * and state changes are posted to a Handler, which runs RsapClient.handleResponse and updates the
 * installer status off the reader thread.
 */
package com.dordadex.rsap;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;

class RsapRilSocketHandler extends RilSocketBase {
    private final Handler uiHandler;
    private final RsapClient client;
    /**
     * Not reset in this class, so after 20 failed launches each later retry waits 15 s instead of
     * 5 s.
     */
    int failureCount;

    RsapRilSocketHandler(String dataDir, RsapClient client) {
        super(dataDir);
        this.client = client;
        // Created in the constructor, so its messages run on the constructing thread's Looper.
        uiHandler = new SocketMessageHandler();
        RsapServices.getInstallerStatus().setSocketState(0);
        injectSepolicy(dataDir);
    }

    private class SocketMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                try {
                    client.handleResponse((RsapMessage) msg.obj);
                } catch (RemoteException exc) {
                    Log.e("RsapRilSocketHandler", "handleMessage", exc);
                }
                break;
            case 2:
                String text = (String) msg.obj;
                RsapServices.getInstallerStatus().reportError(text);
                break;
            case 3:
                RsapServices.getInstallerStatus().setSocketState(msg.arg1);
                break;
            }
        }
    }

    @Override
    protected void readLoop() throws IOException {
        for (;;) {
            try {
                launch(true, RilSocketBase.hasHtcRil());
                // arg1 carries the socket state: 1 after a successful launch, -1 after a failure.
                uiHandler.obtainMessage(3, 1, 0).sendToTarget();
            } catch (IOException exc) {
                Log.e("RsapRilSocketHandler", "Socket handler open: " + exc.getMessage());
                uiHandler.obtainMessage(2, exc.getMessage()).sendToTarget();
                uiHandler.obtainMessage(3, -1, 0).sendToTarget();
                ++failureCount;
                long delay = failureCount > 20 ? 15000 : 5000;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException exc2) {
                    Log.e("RsapRilSocketHandler", "Wait for socket", exc2);
                }
                continue;
            }

            send(new RsapMessage.UnknownRequest());
            super.readLoop();
        }
    }

    @Override
    protected void onPacket(RsapMessage msg) {
        uiHandler.obtainMessage(1, msg.getType(), msg.getParam(), msg).sendToTarget();
    }
}
