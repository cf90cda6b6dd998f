package com.galberio.nsio;

import static com.galberio.nsio.GpserTest.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.setup.Configuration;
import com.galberio.snmp.SNMPv3;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** An IRSER power strip played by the test at the far end of a pty pair. */
class IrserTest {

    /** A reply: 0x05, the command, the payload bytes as hex characters, padded to length. */
    static byte[] reply(char command, int length, int... payload) {
        StringBuilder s = new StringBuilder("\u0005").append(command);
        for (int b : payload) s.append(String.format("%02X", b));
        while (s.length() < length) s.append('0');
        return s.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    void thePowerStripReportsVersionStatusAndSockets() throws Exception {
        Configuration.dataUPSConf = new byte[][] {"IRSER".getBytes(), "96".getBytes(), "1".getBytes()};
        VirtualUps vu = new VirtualUps();
        NetMan.OVERRIDE_SERIAL = "OVERRIDDEN-SERIAL-NUMBER";
        try (PtyPair line = new PtyPair()) {
            line.serve(request -> {
                switch (request[1]) {
                    case 'V':
                        return reply('V', 46, "IRS-FW 2.15".chars().toArray());
                    case '?':
                        return reply('?', 22, 3, 4, 2, 0x82, 3, 0x01, 0x90, 5);
                    case '3':
                        return reply('3', 74, 0x07, 0x7D, 0x07, 0x85, 0xC3, 0x50, 0, 0, 0, 0x9C, 0x40, 0, 0, 0, 0, 0x27, 0x10,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x05, 0x40);
                    default:
                        return new byte[] {5, request[1]};
                }
            });
            IRSER irser = new IRSER(line.port, System.out, vu, 96);
            irser.asyncExecute(irser.releaseVersion(0));
            irser.asyncExecute(irser.status(0));
            irser.asyncExecute(irser.realTime(0));
            for (int i = 0; i < 3; i++) line.next();
            Thread.sleep(200);

            assertEquals("MSW", text(vu.UPSMODEL));
            assertEquals(404, SNMPv3.SYS_OBJECT_ID);
            assertEquals("OVERRIDDEN-SERIA", text(vu.TESTNUMBER));
            assertEquals("IRS-FW 2.15", text(vu.UPSSWVERSION).replace("\0", ""));
            assertEquals(3, vu.HOLEA);
            assertEquals(33, vu.PHASEDIFF);
            assertTrue(vu.BLACKB && !vu.BLACKA);
            assertEquals(2, vu.SENTRALARM);
            assertArrayEquals(new boolean[] {false, true, false, false, false, false, false, true}, vu.OVERLOADI);
            assertTrue(vu.ALARMOVERLOAD);
            assertEquals(0x190, vu.THRESHOLDI);
            assertEquals(5, vu.THRESHOLDHOLE);

            assertEquals(230, vu.OUTPUTVOLTAGE);
            assertEquals(50.0f, vu.INPUTFREQUENCY);
            assertEquals(31, vu.IOUT[0]);
            assertEquals(31 * 230 / 10, vu.OUTPUTLOADS[0]);
            assertEquals(15, vu.IOUT[2]);
            assertTrue(vu.ONB[6] && vu.OUTNOTACTIVE[0] && vu.OUTNOTACTIVE[2] && !vu.OUTNOTACTIVE[1]);

            irser.resetSocket((byte) 1);
            assertEquals("a0740", text(line.next()).substring(1, 6));
            assertEquals("a0540", text(line.next()).substring(1, 6));
            irser.changeSocket((byte) 7, (byte) 1, (byte) 1);
            assertEquals("a05C0", text(line.next()).substring(1, 6));
            irser.changeAtomic((byte) 0, (byte) 0);
            assertEquals("\u0085a000001A6", text(line.next()));
        } finally {
            NetMan.OVERRIDE_SERIAL = "";
        }
    }

    @Test
    void aReplyIsCompleteAtTheLengthOfItsCommandAndFramesCarryHexAndTheirSum() {
        IRSER irser = new IRSER("/nonexistent/irser", System.out, new VirtualUps(), 96);
        byte[] status = reply('?', 22, 1, 2);
        assertEquals(1, irser.accept(irser.status(0), new ByteArrayInputStream(status, 0, 21)));
        assertEquals(0, irser.accept(irser.status(0), new ByteArrayInputStream(status, 21, 1)));
        assertEquals(1, irser.accept(irser.realTime(0), new ByteArrayInputStream(status)));
        assertEquals(0, irser.accept(new byte[] {(byte) 0x85, 'a'}, new ByteArrayInputStream(new byte[] {5, 'a'})));

        // 0x85 + "b012CA5" and three of the four zero bytes sum to 0x233.
        assertEquals("\u0085b012CA50233", text(irser.set(0, 300, 0xA5)));
        assertEquals("\u0086r0A012C000A", text(irser.shutdownRestore(1, (byte) 0x0A, 300, 10)).substring(0, 12));
    }
}
