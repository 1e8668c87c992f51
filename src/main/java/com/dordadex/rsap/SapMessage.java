/*
 * Holds one SAP message as a type byte and an ordered parameter list and converts it to and from
 * the wire format. read replaces the type and all parameters from a stream, choosing each
 * parameter's class by its id. write emits the header, then each parameter padded to 4 bytes, and
 * flushes. Parameter classes hold the value as one byte, a byte array or a big-endian short.
 */
package com.dordadex.rsap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth SIM Access Profile message: MsgID, parameter count and two reserved bytes, then each
 * parameter as id, reserved byte, big-endian 16-bit length, value and zero padding to a multiple
 * of 4.
 */
public class SapMessage {
    /**
     * Held as a signed byte, so getType returns values from 0x80 up as negative ints.
     */
    private byte type;
    /**
     * Kept in order; duplicate ids are allowed, and getParameter returns the first.
     */
    private final List<SapParameter> parameters = new ArrayList<SapParameter>();

    public abstract static class SapParameter {
        private final byte id;

        protected SapParameter(byte id) {
            this.id = id;
        }

        public byte getId() {
            return id;
        }

        /**
         * The raw value as it goes on the wire, without the parameter header or padding.
         */
        abstract byte[] getBytes();

        abstract void setBytes(byte[] value);
    }

    public static class ByteParameter extends SapParameter {
        private byte value;

        public ByteParameter(byte id) {
            super(id);
        }

        public void setValue(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        byte[] getBytes() {
            return new byte[] { value };
        }

        void setBytes(byte[] value) {
            // An empty value reads as 0; bytes after the first are dropped.
            this.value = value.length > 0 ? value[0] : 0;
        }
    }

    public static class BytesParameter extends SapParameter {
        private byte[] value = new byte[0];

        public BytesParameter(byte id) {
            super(id);
        }

        public void setValue(byte[] value) {
            // Stores the caller's array itself, so later changes to it show up in the message.
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }

        byte[] getBytes() {
            return value;
        }

        void setBytes(byte[] value) {
            this.value = value;
        }
    }

    public static class ShortParameter extends SapParameter {
        private short value;

        public ShortParameter(byte id) {
            super(id);
        }

        public short getValue() {
            return value;
        }

        byte[] getBytes() {
            // High byte first: 0x0102 gives {0x01, 0x02}.
            return new byte[] { (byte) (value >> 8), (byte) value };
        }

        void setBytes(byte[] value) {
            // Fewer than two bytes reads as 0 and bytes after the second are ignored; {0x01, 0x02}
            // gives 258.
            this.value = value.length < 2 ? 0 : (short) ((value[0] & 0xff) << 8 | (value[1] & 0xff));
        }
    }

    public int getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    /**
     * Linear search; null when no parameter has the id.
     */
    public SapParameter getParameter(byte id) {
        for (SapParameter parameter : parameters) {
            if (parameter.getId() == id) {
                return parameter;
            }
        }
        return null;
    }

    public void addParameter(SapParameter parameter) {
        parameters.add(parameter);
    }

    /**
     * Id 0x00 holds a 2-byte value and ids 0x04, 0x05, 0x06 and 0x10 hold byte strings; every
     * other id is read as a single byte.
     */
    private static SapParameter createParameter(byte id) {
        switch (id) {
        case 0x00:
            return new ShortParameter(id);
        case 0x04:
        case 0x05:
        case 0x06:
        case 0x10:
            return new BytesParameter(id);
        default:
            return new ByteParameter(id);
        }
    }

    /** Reads one message; EOFException at the stream's end. */
    public void read(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        byte[] header = new byte[4];
        // Throws EOFException if the stream ends before the 4-byte header.
        in.readFully(header);
        type = header[0];
        // Cleared only after the header arrives; if a later parameter read fails, the parameters
        // read so far stay.
        parameters.clear();
        // The count is read unsigned, 0 to 255.
        for (int i = 0; i < (header[1] & 0xff); ++i) {
            SapParameter parameter = createParameter(in.readByte());
            // Skips the reserved byte.
            in.readByte();
            // The length is unsigned 16-bit, up to 65535.
            byte[] value = new byte[in.readUnsignedShort()];
            in.readFully(value);
            // At the stream's end skipBytes can skip fewer bytes without throwing.
            in.skipBytes(padding(value.length));
            parameter.setBytes(value);
            parameters.add(parameter);
        }
    }

    public void write(OutputStream outputStream) throws IOException {
        DataOutputStream out = new DataOutputStream(outputStream);
        // The count is written as one byte, so it is the list size modulo 256.
        out.write(new byte[] { type, (byte) parameters.size(), 0, 0 });
        for (SapParameter parameter : parameters) {
            byte[] value = parameter.getBytes();
            out.write(new byte[] { parameter.getId(), 0 });
            // writeShort keeps only the low 16 bits of the length.
            out.writeShort(value.length);
            out.write(value);
            out.write(new byte[padding(value.length)]);
        }
        out.flush();
    }

    /**
     * Bytes needed to reach a multiple of 4: length 5 gives 3, while 8 and 0 give 0.
     */
    private static int padding(int length) {
        return (4 - length % 4) % 4;
    }

    @Override
    public String toString() {
        // A message of type 0x01 with parameter 0x00 holding 0x0102 prints "type=01 [00: 01 02]".
        StringBuilder sb = new StringBuilder(String.format("type=%02X", type & 0xff));
        for (SapParameter parameter : parameters) {
            sb.append(String.format(" [%02X:", parameter.getId() & 0xff));
            for (byte b : parameter.getBytes()) {
                sb.append(String.format(" %02X", b & 0xff));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
