package ril;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native RIL helper (the phone's radio is a device that can't be had here). It
 * speaks the helper's packets on stdin/stdout: type, param, 16-bit big-endian length, payload, and
 * answers each request from the state of one simulated SIM card.
 */
public class RilHelper {
    private static final byte[] ATR = { 0x3b, 0x02, 0x14, 0x50 };

    private final DataInputStream in = new DataInputStream(System.in);
    private final OutputStream out = System.out;
    private boolean powered = true;

    public static void main(String[] args) throws IOException {
        new RilHelper().run();
    }

    private void run() throws IOException {
        // handshake: an active card status
        send(-17, 1, text("RIL helper stand-in"));
        for (;;) {
            int type, param;
            byte[] data;
            try {
                type = in.readByte();
                param = in.readByte();
                data = new byte[in.readUnsignedShort()];
                in.readFully(data);
            } catch (EOFException e) {
                return;
            }
            answer(type & 0xff, param, data);
        }
    }

    private void answer(int type, int param, byte[] data) throws IOException {
        switch (type) {
        case 0xf0: // status request: STATUS_IND version 8, result 0, text, one card
            ByteArrayOutputStream status = new ByteArrayOutputStream();
            status.write(littleEndian(0));
            status.write(text("RIL helper stand-in"));
            status.write(littleEndian(1));
            send(0xf1, 8, status.toByteArray());
            break;
        case 0x00: // connect
            send(0xf4, 1, null);
            send(0xf4, 3, null);
            send(0x01, 0, null);
            break;
        case 0x02: // disconnect
            send(0x03, 0, null);
            send(0xf4, 0, null);
            break;
        case 0x45:
        case 0x65: // APDU: the command followed by 90 00
            byte[] response = new byte[data.length + 2];
            System.arraycopy(data, 0, response, 0, data.length);
            response[data.length] = (byte) 0x90;
            send(0x06, 0, response);
            break;
        case 0x07:
            send(0x08, 0, ATR);
            break;
        case 0x09:
            powered = false;
            send(0x0a, 0, null);
            break;
        case 0x0b:
            powered = true;
            send(0x0c, 0, null);
            break;
        case 0x0d:
            send(0x0e, 0, null);
            break;
        case 0x0f: // card reader status: present, powered while on
            send(0x10, 0, new byte[] { (byte) (0x50 | (powered ? 0x80 : 0)) });
            break;
        case 0xf5: // set active SIM
            send(0x30, 0, text("SIM " + (data[0] + 1) + " selected"));
            break;
        default:
            break;
        }
    }

    private static byte[] text(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        byte[] z = new byte[b.length + 1];
        System.arraycopy(b, 0, z, 0, b.length);
        return z;
    }

    private static byte[] littleEndian(int v) {
        return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
    }

    private void send(int type, int param, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        out.write(new byte[] { (byte) type, (byte) param, (byte) (length >> 8), (byte) length });
        if (length > 0) {
            out.write(data);
        }
        out.flush();
    }
}
