/*
 * Starts a native helper from dataDir as a child process, optionally under su, and exchanges
 * framed packets with it over the process's stdin and stdout. Each frame is a 4-byte header (type,
 * param, big-endian 16-bit payload length) followed by the payload; readPacket decodes frames into
 * RsapMessage objects and send encodes them. launch sets both streams and checks the first packet,
 * so it must come before send and readLoop. start runs readLoop on a new thread, which hands each
 * packet to the subclass's onPacket until the stream ends.
 */
package com.dordadex.rsap;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unnamed.RootAccess;

public abstract class RilSocketBase {
    private static boolean debugEnabled = false;
    private final String dataDir;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Process helperProcess;
    /**
     * Only an IOException from readLoop is caught; it is logged and the thread ends.
     */
    private Runnable readerTask = new Runnable() {
        @Override
        public void run() {
            try {
                readLoop();
            } catch (IOException e) {
                Log.i("rilaccess", "ril socket aborted");
            }
        }
    };

    /**
     * Two upper-case hex digits per byte, separated by spaces: {0x01, (byte) 0xAB} gives "01 AB",
     * since Formatter prints a negative Byte under %X as its unsigned value.
     */
    private static String toHexString(byte[] data) {
        String[] hex = new String[data.length];
        for (int i = 0; i < data.length; ++i) {
            hex[i] = String.format("%02X", data[i]);
        }
        return TextUtils.join(" ", hex);
    }

    /**
     * True only when both arrays are non-null, exactly 16 bytes long and equal byte for byte; null
     * or wrong-length input gives false rather than an exception.
     */
    private static boolean sameDigest(byte[] a, byte[] b) {
        boolean valid = a != null && a.length == 16 && b != null && b.length == 16;
        if (valid) {
            for (int i = 0; i < 16; ++i) {
                if (a[i] != b[i]) {
                    return false;
                }
            }
        }
        return valid;
    }

    /**
     * The DigestInputStream updates the MD5 on every read, so the loop body stays empty; returns
     * the 16-byte digest, or null after logging any of the three caught failures.
     */
    private static byte[] computeFileMd5(String path) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            byte[] buf = new byte[1024];
            try {
                in = new DigestInputStream(in, md5);
                while (in.read(buf) > 0) {
                    // nothing to do
                }
            } finally {
                in.close();
            }
            return md5.digest();
        } catch (NoSuchAlgorithmException exc) {
            Log.e("rilaccess", "getDBusSendMD5", exc);
        } catch (FileNotFoundException exc) {
            Log.e("rilaccess", "getDBusSendMD5", exc);
        } catch (IOException exc) {
            Log.e("rilaccess", "getDBusSendMD5", exc);
        }
        return null;
    }

    /**
     * hasHtcRil accepts the library if its MD5 equals either of these two values.
     */
    public final static byte[] knownDigestA = new byte[] { -98, -126, -38, -75, 91, 27, -49, 48, 122, 59, 45, -14, -75, -120, -62, 16 };
    public final static byte[] knownDigestB = new byte[] { 126, -40, 81, -109, 120, -121, -82, 61, -49, -97, -21, 55, 120, 52, -110, 57 };

    /**
     * Example with dataDir "/d": root plus legacy gives {"su", "-c", "exec /d/librilaccess.so
     * legacy"}, and legacy alone gives {"/d/librilaccess.so", "legacy"}. Under su the command is a
     * single string after -c, so the flag is appended to that string.
     */
    private String[] buildCommand(boolean root, boolean legacy) {
        String[] cmd;
        String exe = dataDir + "/librilaccess.so";
        if (root) {
            cmd = new String[] { "su", "-c", "exec " + exe };
            if (legacy) cmd[2] += " legacy";
        } else if (legacy) {
            cmd = new String[] { exe, "legacy" };
        } else {
            cmd = new String[] { exe };
        }
        return cmd;
    }

    public static boolean hasMtkRil() {
        String[] lib = new String[] { "/system/lib/mtk-ril.so", "/system/lib64/mtk-ril.so" };
        boolean success = false;
        for (String path: lib) {
            File f = new File(path);
            if (f.exists()) {
                success = true;
                break;
            }
        }
        return success;
    }

    /**
     * Unlike hasMtkRil, existence alone is not enough here: the file's MD5 must match knownDigestA
     * or knownDigestB. When hashing fails the digest is null and both comparisons give false.
     */
    public static boolean hasHtcRil() {
        boolean success = false;
        if (new File("/system/lib/libhtc_ril.so").exists()) {
            byte[] md5 = computeFileMd5("/system/lib/libhtc_ril.so");
            success = sameDigest(md5, knownDigestB);
            success |= sameDigest(md5, knownDigestA);
        }

        return success;
    }

    RilSocketBase(String dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Reads until the buffer is full or the stream ends, since the pipe may hand a packet over in
     * more than one read; returns the count read.
     */
    private int readFully(byte[] buffer) throws IOException {
        int count = 0, n;
        while (count < buffer.length
                && (n = inputStream.read(buffer, count, buffer.length - count)) >= 0) {
            count += n;
        }
        return count;
    }

    /**
     * Returns null at end of stream, also within a header. Header layout: type, param, then a
     * big-endian 16-bit payload length.
     */
    private RsapMessage readPacket() throws IOException {
        RsapMessage msg = null;
        byte[] data = null;
        byte[] header = new byte[4];
        // A short header means the helper closed its output; the stream is closed and null is
        // returned, which ends readLoop.
        if (readFully(header) < 4) {
            if (inputStream != null) {
                inputStream.close();
            }
            Log.i("rilaccess", "ril socket closed");
        } else {
            if (debugEnabled) Log.i("rilaccess", String.format("from_wrapper(header) %s (%s)",
                    toHexString(header), RsapMessage.nameOf(header[0])));
            // Example: length bytes 0x01 0x2C give 300. Masking with 0xff stops negative bytes
            // from sign-extending, so length ranges from 0 to 65535, and a length of 0 leaves data
            // null.
            int length = header[3] & 0xff | (header[2] & 0xff) << 8;
            if (0 < length) {
                data = new byte[length];
                // A tail cut off by the end of stream stays zero.
                readFully(data);
                if (debugEnabled) Log.i("rilaccess", String.format("from_wrapper(data) %s",
                        toHexString(data)));
            }
            msg = RsapMessage.create(header[0], header[1], data);
        }
        return msg;
    }

    /**
     * Runs only when /dev/socket/rsap is missing; the exit code is ignored and exceptions are
     * logged, so launch goes on regardless.
     */
    private void ensureSocketDir() {
        if (!new File("/dev/socket/rsap").exists()) {
            String[] output = new String[1];
            try {
                RootShell.runSu("chmod 777 /dev/socket", output);
            } catch (Exception exc) {
                Log.e("rilaccess", "chmod 777 /dev/socket", exc);
            }
        }
    }

    public void start() {
        new Thread(readerTask).start();
    }

    protected abstract void onPacket(RsapMessage msg);

    /**
     * Writes the same header layout that readPacket parses. Null data and an empty array both give
     * length 0 and no payload write, and flush pushes the whole frame to the helper at once.
     */
    public void send(RsapMessage msg) throws IOException {
        if (outputStream == null) {
            throw new IOException("Socket os is null.");
        }
        byte[] header = new byte[4];
        header[0] = (byte) msg.getType();
        header[1] = msg.getParam();
        if (msg.getData() != null) {
            header[2] = (byte) ((msg.getData().length >> 8) & 0xff);
            header[3] = (byte) (msg.getData().length & 0xff);
        } else {
            header[2] = 0;
            header[3] = 0;
        }
        outputStream.write(header);

        if (debugEnabled) Log.i("rilaccess", String.format("to_wrapper(header) %s (%s)",
                toHexString(header), RsapMessage.nameOf(header[0])));
        if (msg.getData() != null && msg.getData().length > 0) {
            outputStream.write(msg.getData());

            if (debugEnabled) Log.i("rilaccess", String.format("to_wrapper(data) %s",
                    toHexString(msg.getData())));
        }
        outputStream.flush();
    }

    /**
     * Runs only on API 21 or later with an MTK library present; a non-zero exit code from the root
     * command is logged with its output and otherwise ignored.
     */
    protected void injectSepolicy(String dataDir) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && hasMtkRil()) {
            String cmdLine = dataDir + "/libsepolicy-inject.so -s mtkrild -t mtkrild -c process -p execmem -l";
            String[] output = new String[1];
            if (RootShell.runSu(cmdLine, output) != 0) {
                Log.e("rilaccess", "sepolicy-inject failed.\n" + output[0]);
            }
        }
    }

    /**
     * Starts the helper and requires its first packet to be an active CardStatusMessage; any other
     * outcome destroys the failed process, which closes its streams, and throws.
     */
    public void launch(boolean isSuid, boolean share) throws IOException {
        String[] cmd = buildCommand(isSuid, share);
        // share doubles as buildCommand's legacy flag, so one value both adds the legacy argument
        // and calls ensureSocketDir.
        if (share) {
            ensureSocketDir();
        }
        if (debugEnabled) Log.i("rilaccess", "Launching helper: " + TextUtils.join(" ", cmd));
        helperProcess = Runtime.getRuntime().exec(cmd);
        inputStream = helperProcess.getInputStream();
        outputStream = helperProcess.getOutputStream();

        // Blocks until the helper writes a full header or closes its output.
        RsapMessage msg = readPacket();
        if (msg == null || !(msg instanceof RsapMessage.CardStatusMessage)) {
            helperProcess.destroy();
            // When RootAccess.isGranted() is false, the error carries the localized root-denied
            // text instead of the generic one.
            if (!RootAccess.isGranted()) {
                Context app = RsapApplication.getAppContext();
                throw new IOException(app.getString(R.string.err_root_denied));
            }
            throw new IOException("Unexpected handshake");
        } else if (!((RsapMessage.CardStatusMessage) msg).isActive()) {
            helperProcess.destroy();
            Log.e("rilaccess", ((RsapMessage.CardStatusMessage) msg).getText());
            throw new IOException(((RsapMessage.CardStatusMessage) msg).getText());
        } else {
            try {
                // exitValue throws IllegalThreadStateException while the process is alive, so a
                // returned status means the helper already exited after its handshake.
                int status = helperProcess.exitValue();
                helperProcess.destroy();
                throw new IOException("rilaccess exited prematurely (" + status + ")");
            } catch (IllegalThreadStateException e) {
                // helper is still running
            }
        }
    }

    protected void readLoop() throws IOException {
        for (;;) {
            RsapMessage msg = readPacket();
            if (msg == null) {
                break;
            }
            onPacket(msg);
        }
    }
}
