/*
 * Runs SerialTrans.serialTransLeggiS0 between in-memory service and device streams to check which
 * service bytes are forwarded and when the read stops. EchoDevice makes every byte the link writes
 * readable as the device's answer, and a second case uses a device that never answers to time the
 * wait.
 */
package com.galberio.nsio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class SerialTransTest {

    /** A device that answers each byte it gets with the same byte. */
    static class EchoDevice extends InputStream {
        /**
         * The link writes here and reads back from the same buffer, so each byte sent becomes its
         * own echo; a read() with nothing available throws ArrayIndexOutOfBoundsException.
         */
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        int read;

        @Override
        public int available() {
            return received.size() - read;
        }

        @Override
        public int read() {
            return received.toByteArray()[read++] & 0xFF;
        }
    }

    /** What the service port's bytes make the link send to the device. */
    static byte[] sentToDevice(int... service) throws Exception {
        byte[] bytes = new byte[service.length];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) service[i];
        EchoDevice device = new EchoDevice();
        ByteArrayInputStream serviceIn = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream serviceOut = new ByteArrayOutputStream();
        SerialTrans trans = new SerialTrans(device, device.received, serviceIn, serviceOut);
        trans.serialTransLeggiS0();
        assertArrayEquals(device.received.toByteArray(), serviceOut.toByteArray(), "the device's answers go back");
        return device.received.toByteArray();
    }

    @Test
    void sentrAndSnmpAddressesEndTheReadWhileFirstTalkAndMemoryRequestsGoOn() throws Exception {
        // 0xC3 and 0xF7 end the read at once, leaving 0xC4 unsent; after 0xCC, bytes pass through
        // 0xC0 and stop before 0xC1; after 0xE0, the 0x41 and the closing 0xC0 are not forwarded.
        assertArrayEquals(new byte[] {(byte) 0xC3}, sentToDevice(0xC3, 0xC4));
        assertArrayEquals(new byte[] {(byte) 0xF7}, sentToDevice(0xF7, 0xC4));
        assertArrayEquals(new byte[] {(byte) 0xCC, (byte) 0xB2, 0x57, 0x58, (byte) 0xE7, (byte) 0xC0},
            sentToDevice(0xCC, 0xB2, 0x57, 0x58, 0xE7, 0xC0, 0xC1));
        assertArrayEquals(new byte[] {(byte) 0xE0, 2, 'R', 'S', 3}, sentToDevice(0xE0, 0x41, 2, 'R', 'S', 3, 0xC0));
    }

    @Test
    void aSilentDeviceEndsTheWaitAtTimeoutMax() throws Exception {
        ByteArrayOutputStream device = new ByteArrayOutputStream();
        SerialTrans trans = new SerialTrans(new ByteArrayInputStream(new byte[0]), device,
            new ByteArrayInputStream(new byte[] {(byte) 0xC0}), new ByteArrayOutputStream());
        long start = System.currentTimeMillis();
        trans.serialTransLeggiS0();
        long waited = System.currentTimeMillis() - start;
        assertEquals(1, device.size());
        // Nothing ever comes back for the single forwarded 0xC0, so only the link's own time limit
        // ends the call, bracketed here at 6 to 9 s.
        assertTrue(waited >= 6000 && waited < 9000, "waited " + waited + " ms");
    }
}
