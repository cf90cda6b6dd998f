package com.galberio.nsio;

import static com.galberio.nsio.GpserTest.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galberio.data.VirtualUps;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A GPSER client, played by the test, on the virtual port; the device behind it too. */
class VirtualGpserTest {

    PtyPair virtualLine;
    PtyPair deviceLine;
    VirtualUps vu = new VirtualUps();

    void serve(boolean isGPSER) throws Exception {
        virtualLine = new PtyPair();
        deviceLine = new PtyPair();
        deviceLine.serve(request -> null);
        Protocol device = new Protocol() {
            @Override
            public int accept(byte[] request, InputStream in) {
                return 0;
            }
        };
        Serial serial = new Serial(deviceLine.port, 9600, 8, 1, 0, true, device, System.out);
        Thread t = new Thread(new VirtualGPSER(virtualLine.port, System.out, vu, serial, isGPSER));
        t.setDaemon(true);
        t.start();
    }

    @AfterEach
    void close() {
        // The virtual port stays open until the end: its reader never stops.
        deviceLine.close();
    }

    /** A request as a GPSER client sends it, and the reply of the virtual port. */
    byte[] ask(String command, String data) throws Exception {
        byte[] request = ("\u0002 !" + command + GpserTest.digits(data.length(), 2) + data + "0000\u0003").getBytes();
        Integrity.checkSum(request);
        return ask(request);
    }

    byte[] ask(byte[] request) throws Exception {
        virtualLine.deviceOut().write(request);
        byte[] reply = PtyPair.burst(virtualLine.deviceIn());
        assertTrue(Integrity.checkcheckSum(reply, reply.length), text(reply));
        assertArrayEquals(new byte[] {2, '!', ' '}, Arrays.copyOf(reply, 3), "the addresses of the request, swapped");
        return reply;
    }

    @Test
    void aGpserClientIsAnsweredFromTheVirtualUpsAndItsCommandsReachTheDevice() throws Exception {
        vu.TESTNUMBER = "VU0000000001    ".getBytes();
        vu.UPSMODEL = "S3T ACT 10".getBytes();
        vu.UPSSWVERSION = "SWM049-02.01".getBytes();
        vu.IOCONFIGURATION = '1';
        vu.NOMINALPOWERVA = 10000;
        vu.OUTPUTVOLTAGE = 229;
        vu.OUTPUTPOWERED = true;
        serve(true);

        byte[] gi = ask("GI", "");
        assertEquals("VU0000000001    S3T ACT 10      SWM049-02.01", text(gi).substring(7, 51));
        assertEquals(10000, Protocol.decodeBinary(ask("GN", ""), 7, 5));
        byte[] rs = ask("RS", "");
        assertEquals(229, Protocol.decodeBinary(rs, 21, 3));
        assertEquals(0x38, rs[7], "output on");
        assertEquals(0x31, rs[11], "on line");
        assertEquals("\u0015" + "2", text(ask("RC", "")).substring(3, 5));
        assertEquals("\u0015" + "1", text(ask("DS", "")).substring(3, 5));

        byte[] shutdown = ("\u0002 !CS04012<0000\u0003").getBytes();
        Integrity.checkSum(shutdown);
        assertEquals("CS", text(ask(shutdown.clone())).substring(3, 5));
        assertArrayEquals(shutdown, deviceLine.next(), "passed on unchanged");
        assertEquals("TB", text(ask("TB", "123")).substring(3, 5));
        assertEquals("TB03123", text(deviceLine.next()).substring(3, 10));

        byte[] wrongLength = ("\u0002 !RS040000\u0003").getBytes();
        virtualLine.deviceOut().write(wrongLength);
        assertEquals("\u0015" + "3", text(PtyPair.burst(virtualLine.deviceIn())).substring(3, 5));
        shutdown[8]++;
        virtualLine.deviceOut().write(shutdown);
        assertEquals("\u0015" + "3", text(PtyPair.burst(virtualLine.deviceIn())).substring(3, 5), "a corrupted frame");
    }

    @Test
    void commandsToAnotherDeviceAreRebuiltAsSentrCommands() throws Exception {
        serve(false);
        assertEquals("CR", text(ask("CR", "012<000:")).substring(3, 5));
        assertEquals("\u00c0W000:\u00c0R012<", new String(deviceLine.next(), java.nio.charset.StandardCharsets.ISO_8859_1));
        ask("CD", "");
        assertEquals("\u00c0D", new String(deviceLine.next(), java.nio.charset.StandardCharsets.ISO_8859_1));
        ask("TB", "123");
        assertEquals("\u00c0T", new String(deviceLine.next(), java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    @Test
    void statusBitsAndTheFrameFollowTheUpsAndItsPhases() throws Exception {
        serve(true);
        vu.BATTERYWORK = true;
        vu.LINEINTERACTIVE = true;
        DefaultCommStatus status = new DefaultCommStatus(vu);
        status.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD, true);
        vu.IOCONFIGURATION = '3';
        vu.INPUTVOLTAGE2 = 0x123;
        byte[] rs = ask("RS", "");
        status.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD, false);
        assertEquals(0x32, rs[7], "on battery");
        assertEquals(0x3C, rs[8], "line interactive");
        assertEquals(0x38, rs[9], "bypass bad");
        assertEquals(0x30, rs[11], "not on line");
        assertEquals("2:", text(rs).substring(5, 7));
        assertEquals(0x123, Protocol.decodeBinary(rs, 43, 3));

        vu.IOCONFIGURATION = '4';
        vu.OUTPUTVOLTAGE3 = 0x234;
        status.manageAlarm(DefaultCommStatus.VUEvent.ON_BYPASS, true);
        vu.LINEINTERACTIVE = false;
        rs = ask("RS", "");
        status.manageAlarm(DefaultCommStatus.VUEvent.ON_BYPASS, false);
        assertEquals(0x38, rs[8], "on bypass");
        assertEquals("3:", text(rs).substring(5, 7));
        assertEquals(0x234, Protocol.decodeBinary(rs, 57, 3));
        assertEquals(0x123, Protocol.decodeBinary(rs, 43, 3));
    }
}
