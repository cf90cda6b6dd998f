/*
 * Plays a SISER inverter on a pty pair and feeds SISER.accept hand-built frames. The first test
 * needs the enquiry's reply decoded before sendAddress is built, then checks what identification
 * and measures reach VirtualUps; the second checks accept's results: 1 while a frame is
 * incomplete, 0 once a whole one is decoded, 2 for a refused, corrupt or oversized one.
 */
package com.galberio.nsio;

import static com.galberio.nsio.GpserTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galberio.data.VirtualUps;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** A SISER solar inverter played by the test at the far end of a pty pair. */
class SiserTest {

    /** A reply frame: header, control and function bytes, length, payload and sum. */
    static byte[] reply(int control, int function, byte[] payload) {
        // Nine header bytes, the payload, and two bytes where checkSumPhoenixtec writes the sum
        // high byte first; control 0, function 0x81 and payload {0x06} total 0x1FE, ending the
        // frame 0x01 0xFE.
        byte[] b = new byte[11 + payload.length];
        byte[] header = {(byte) 0xAA, (byte) 0xAA, 0x21, 0, 0, 0x01, (byte) control, (byte) function, (byte) payload.length};
        System.arraycopy(header, 0, b, 0, 9);
        System.arraycopy(payload, 0, b, 9, payload.length);
        Integrity.checkSumPhoenixtec(b);
        return b;
    }

    static byte[] readOnlyDescription() {
        byte[] p = new byte[66];
        // Each pair is a frame offset and a 16-bit value put high byte first at that offset minus
        // 9 in the payload; {29, 400} gives payload bytes 20 and 21 as 0x01 and 0x90.
        int[][] words = {{9, 45}, {11, 230}, {13, 231}, {15, 232}, {17, 10}, {23, 7}, {29, 400}, {37, 55}};
        for (int[] w : words) {
            p[w[0] - 9] = (byte) (w[1] >> 8);
            p[w[0] - 8] = (byte) w[1];
        }
        p[58 - 9] = 2;
        return reply(1, 0x90, p);
    }

    @Test
    void theInverterGetsItsAddressAndReportsIdAndMeasures() throws Exception {
        VirtualUps vu = new VirtualUps();
        byte[] id = new byte[64];
        Arrays.fill(id, (byte) ' ');
        id[0] = '3';
        System.arraycopy(new byte[] {0, 0, 5, 0, 0, 0}, 0, id, 1, 6);
        System.arraycopy("01.20SOLAR INV 5000".getBytes(), 0, id, 7, 19);
        System.arraycopy("SN00000000004242".getBytes(), 0, id, 43, 16);
        System.arraycopy(new byte[] {4, 6, 0, 0}, 0, id, 60, 4);
        try (PtyPair line = new PtyPair()) {
            line.serve(request -> {
                // The function byte at offset 7 picks the reply, whose function is that byte plus
                // 0x80.
                if (request[7] == 0x00) return reply(0, 0x80, "INV0000777".getBytes());
                if (request[7] == 0x01) return reply(0, 0x81, new byte[] {0x06});
                if (request[7] == 0x03) return reply(1, 0x83, id);
                return readOnlyDescription();
            });
            SISER siser = new SISER(line.port, System.out, vu, 96);
            siser.asyncExecute(siser.offlineEnquiry());
            line.next();
            // The 200 ms lets the enquiry's reply be decoded, as the address frame built next
            // carries its serial INV0000777.
            Thread.sleep(200);
            siser.asyncExecute(siser.sendAddress());
            siser.asyncExecute(siser.readID());
            siser.asyncExecute(siser.readOnlyDescription());
            byte[] sendAddress = line.next();
            assertEquals("INV0000777", text(sendAddress).substring(9, 19));
            assertEquals(0x21, sendAddress[19]);
            assertEquals(true, Integrity.checkcheckSumPhoenixtec(sendAddress, sendAddress.length));
            line.next();
            line.next();
            Thread.sleep(200);

            assertEquals('3', vu.IOCONFIGURATION);
            assertEquals(5000, vu.NOMINALPOWERVA);
            assertEquals(4600, vu.NOMINALPOWERW);
            assertEquals("SOLAR INV 5000", text(vu.UPSMODEL).trim());
            assertEquals("SN00000000004242", text(vu.TESTNUMBER));
            assertEquals("01.20", text(vu.UPSSWVERSION).substring(0, 5));
            assertEquals(45, vu.SYSTEMTEMP);
            assertEquals(232, vu.OUTPUTVOLTAGE3);
            assertEquals(7, vu.CURRENTTOGRID);
            assertEquals(55, vu.OUTPUTLOAD);
            assertEquals(2, vu.STATUSCODE[0]);
        }
    }

    @Test
    void aFrameEndsAtItsLengthByteAndDoubleAaStartsTheNext() {
        SISER siser = new SISER("/nonexistent/siser", System.out, new VirtualUps(), 96);
        byte[] request = siser.readOnlyDescription();
        byte[] frame = readOnlyDescription();
        // The 77-byte frame split at 40 gives 1 then 0, so accept keeps the first part between
        // calls.
        assertEquals(1, siser.accept(request, new ByteArrayInputStream(frame, 0, 40)));
        assertEquals(0, siser.accept(request, new ByteArrayInputStream(frame, 40, frame.length - 40)));

        byte[] hot = frame.clone();
        // Byte 10 is the low byte of the temperature word at offset 9, so the resummed copy reads
        // 100; the two bytes put before it are skipped up to 0xAA 0xAA.
        hot[10] = 100;
        Integrity.checkSumPhoenixtec(hot);
        byte[] next = Arrays.copyOf(new byte[] {0x13, 0x37}, 2 + hot.length);
        System.arraycopy(hot, 0, next, 2, hot.length);
        VirtualUps vu = new VirtualUps();
        SISER other = new SISER("/nonexistent/siser", System.out, vu, 96);
        assertEquals(0, other.accept(request, new ByteArrayInputStream(frame)));
        assertEquals(0, other.accept(request, new ByteArrayInputStream(next)));
        assertEquals(100, vu.SYSTEMTEMP);

        // A 0x15 answer, a byte that breaks the sum and an 0xFF length byte each give 2, yet a
        // whole frame after stray bytes still decodes.
        byte[] refused = reply(0, 0x81, new byte[] {0x15});
        assertEquals(2, other.accept(siser.sendAddress(), new ByteArrayInputStream(refused)));
        byte[] corrupt = frame.clone();
        corrupt[20]++;
        assertEquals(2, other.accept(request, new ByteArrayInputStream(corrupt)));
        byte[] noise = Arrays.copyOf(frame, 201);
        noise[8] = (byte) 0xFF; // a length past the end of the receive buffer
        assertEquals(2, other.accept(request, new ByteArrayInputStream(noise)));
        assertEquals(0, other.accept(request, new ByteArrayInputStream(next)), "stray bytes, then a whole frame");
    }
}
