/*
 * Checks the SAP wire format of SapMessage in both directions. Writing yields a four-byte header
 * followed by parameters padded to four-byte boundaries. Reading the same layout back finds
 * parameters by id and throws EOFException once the stream is used up.
 */
package com.dordadex.rsap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dordadex.rsap.SapMessage.ByteParameter;
import com.dordadex.rsap.SapMessage.BytesParameter;
import com.dordadex.rsap.SapMessage.ShortParameter;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

public class SapMessageTest {

    @Test
    public void writesHeaderParametersAndPadding() throws Exception {
        SapMessage message = new SapMessage();
        message.setType((byte) 6);
        ByteParameter status = new ByteParameter((byte) 2);
        status.setValue((byte) 0);
        message.addParameter(status);
        BytesParameter apdu = new BytesParameter((byte) 5);
        apdu.setValue(new byte[] { (byte) 0x90, 0 });
        message.addParameter(apdu);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.write(out);
        // The header 6, 2, 0, 0 is the type, the parameter count and two reserved bytes. Each
        // parameter is its id, a reserved byte, a big-endian 16-bit length and the value. So the
        // 1-byte status gets three zero pad bytes and the 2-byte APDU gets two.
        assertArrayEquals(new byte[] { 6, 2, 0, 0, 2, 0, 0, 1, 0, 0, 0, 0, 5, 0, 0, 2, (byte) 0x90, 0, 0, 0 },
                out.toByteArray());
    }

    @Test
    public void readsParametersByIdAndStopsAtTheStreamsEnd() throws Exception {
        // The first 20 bytes are type 0 with two parameters: id 0 of length 2 holding 0x012c =
        // 300, then id 0x10 of length 3 plus one pad byte. The last 12 bytes are a second message.
        byte[] frame = { 0, 2, 0, 0, 0, 0, 0, 2, 0x01, 0x2c, 0, 0, 0x10, 0, 0, 3, 1, 2, 3, 0,
                5, 1, 0, 0, 9, 0, 0, 1, 1, 0, 0, 0 };
        ByteArrayInputStream in = new ByteArrayInputStream(frame);
        SapMessage connect = new SapMessage();
        connect.read(in);
        assertEquals(0, connect.getType());
        assertEquals(300, ((ShortParameter) connect.getParameter((byte) 0)).getValue());
        assertArrayEquals(new byte[] { 1, 2, 3 }, ((BytesParameter) connect.getParameter((byte) 0x10)).getValue());
        assertNull(connect.getParameter((byte) 4));
        // toString shows the id in hex, so 0x10 prints as 10.
        assertTrue(connect.toString().contains("[10: 01 02 03]"));

        SapMessage next = new SapMessage();
        next.read(in);
        assertEquals(5, next.getType());
        assertEquals(1, ((ByteParameter) next.getParameter((byte) 9)).getValue());
        try {
            next.read(in);
            throw new AssertionError("no EOFException");
        } catch (EOFException e) {
            // the stream's end
        }
    }
}
