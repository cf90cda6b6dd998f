package com.galberio.nsio;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the device protocols: the link that carries their frames and the helpers on the digit
 * encoding of GPSER frames, where each character is '0' plus a hex digit (10 to 15 are ':' to '?').
 */
public abstract class Protocol {

    protected static Logger logger = LoggerFactory.getLogger(Protocol.class);
    public Serial serial;

    /**
     * Reads the reply to request from in. Returns 1 while the reply is incomplete, 2 for a bad one,
     * else the decode result.
     */
    public abstract int accept(byte[] request, InputStream in);

    /**
     * Does nothing here; Serial calls it each time the link is lost.
     */
    public void resetComm() {
    }

    public void asyncExecute(byte[] frame) throws Exception {
        serial.asyncExecute(frame);
    }

    boolean isFinishedInit() {
        return serial.isFinishedInit();
    }

    static int decodeBinary(byte[] b, int off, int len) {
        int value = 0;
        for (int i = off; i < off + len; i++) {
            // Only the low nibble counts, so '0' to '?' give 0 to 15, e.g. "1:" gives 0x1A, which
            // is 26. Past eight characters the first digits are shifted out.
            value = (value << 4) | ((b[i] - 0x30) & 0x0F);
        }
        return value;
    }

    static void encodeBinary(byte[] b, int value, int off, int len) {
        // Filled from the last character back; bits beyond len * 4 are dropped, e.g. 300 (0x12C)
        // in two characters gives "2<".
        for (int i = off + len - 1; i >= off; i--) {
            b[i] = (byte) (0x30 + (value & 0x0F));
            value >>>= 4;
        }
    }

    /** The value of three bytes, sent as six characters. */
    int decodeTripleBinary(byte[] b, int off) {
        // Six characters hold 24 bits.
        return decodeBinary(b, off, 6);
    }

    /** From offset 7, each word is four characters that give two bytes, high byte first. */
    String decodeASCII(byte[] b, int words) {
        StringBuilder s = new StringBuilder();
        // Two characters make one char, so words * 4 characters give words * 2 chars.
        for (int i = 0; i < words * 4; i += 2) {
            s.append((char) decodeBinary(b, 7 + i, 2));
        }
        return s.toString();
    }

    /** Decimal, one digit in the low nibble of each byte. */
    int decodeBCDBinary(byte[] b, int off, int len) {
        int value = 0;
        for (int i = off; i < off + len; i++) {
            // Only the low nibble is read, so ASCII digits decode too, e.g. "42" gives 42.
            value = value * 10 + (b[i] & 0x0F);
        }
        return value;
    }
}
