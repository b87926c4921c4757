/*
 * Pins Protocol's checksum, its frame packing and its byte-by-byte parser, all without Android.
 * The parser state is static, so setUp clears it with InitBuf before each test.
 */
package com.dalrano.android.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ProtocolTest {

    static final byte[] PARA = { 0x7E, 0x11, 0x7D };
    static final byte[] BODY = { 1, 2, 3, 4, 0, 5, 0x01, 0x02, 0x7E, 0x11, 0x7D };

    @Before
    public void setUp() {
        Protocol.InitBuf();
    }

    // The index of the byte on which PreCMD accepts a frame, or -1.
    private static int accepted(byte[] stream) {
        int at = -1;
        for (int i = 0; i < stream.length; i++) {
            if (Protocol.PreCMD(stream[i])) {
                at = i;
            }
        }
        return at;
    }

    @Test
    public void checkIsCrc16WithPoly1021AndInitZero() {
        assertEquals(0x31C3, Protocol.check("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void packsEscapesAndParsesAFrame() {
        byte[] frame = Protocol.PackCMD((byte) 1, (byte) 2, (byte) 3, (byte) 4, PARA.length + 2, 0x0102, PARA);
        int crc = Protocol.check(BODY);
        // The frame is 7E, then the four header bytes, the length 5 as 00 05, and 01 02. Next come
        // the parameters, with 7E sent as 7D 5E and 7D as 7D 5D. Last come the CRC of the
        // unescaped body, high byte first, and then 7E 7E.
        byte[] expected = { 0x7E, 1, 2, 3, 4, 0, 5, 0x01, 0x02, 0x7D, 0x5E, 0x11, 0x7D, 0x5D, (byte) (crc >> 8), (byte) crc, 0x7E, 0x7E };
        assertArrayEquals(expected, frame);

        assertEquals(frame.length - 1, accepted(frame));
        // After acceptance, g_cReceBuf holds the body unescaped.
        assertArrayEquals(BODY, Arrays.copyOf(Protocol.g_cReceBuf, BODY.length));
    }

    @Test
    public void refusesABadCrc() {
        byte[] frame = Protocol.PackCMD((byte) 1, (byte) 2, (byte) 3, (byte) 4, PARA.length + 2, 0x0102, PARA);
        // Index 11 holds the parameter 0x11, so after this change the body no longer matches its
        // CRC and no byte is accepted.
        frame[11] = 0x12;
        assertEquals(-1, accepted(frame));
    }

    @Test
    public void initBufRestartsTheParser() {
        byte[] frame = Protocol.PackCMD((byte) 1, (byte) 2, (byte) 3, (byte) 4, PARA.length + 2, 0x0102, PARA);
        // Five bytes leave the parser mid-frame, and a full frame fed next is not accepted until
        // InitBuf clears that state.
        accepted(Arrays.copyOf(frame, 5));
        assertEquals(-1, accepted(frame));

        accepted(Arrays.copyOf(frame, 5));
        Protocol.InitBuf();
        assertEquals(frame.length - 1, accepted(frame));
    }
}
