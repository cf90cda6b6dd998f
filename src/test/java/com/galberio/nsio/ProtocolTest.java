package com.galberio.nsio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

class ProtocolTest {

    final Protocol protocol = new Protocol() {
        @Override
        public int accept(byte[] request, InputStream in) {
            return 0;
        }
    };

    @Test
    void digitsAreZeroPlusAHexDigitAndReadBack() {
        byte[] b = new byte[9];
        Protocol.encodeBinary(b, 0x1A2B, 2, 4);
        assertEquals("1:2;", new String(b, 2, 4));
        assertEquals(0x1A2B, Protocol.decodeBinary(b, 2, 4));
        Protocol.encodeBinary(b, 10000, 2, 5);
        assertEquals("02710", new String(b, 2, 5));
        assertEquals(0xABCDEF, protocol.decodeTripleBinary(":;<=>?".getBytes(), 0));
    }

    @Test
    void asciiWordsStartAtOffsetSevenHighByteFirst() {
        assertEquals("ABJ?", protocol.decodeASCII("\u0002! GM0841424:3?".getBytes(), 2));
        assertEquals("AB", protocol.decodeASCII("\u0002! GM0841424:3?".getBytes(), 1));
    }

    @Test
    void bcdHasOneDecimalDigitInTheLowNibbleOfEachByte() {
        assertEquals(5000, protocol.decodeBCDBinary(new byte[] {0x30, 0x05, 0x00, 0x00, 0x00}, 1, 4));
    }
}
