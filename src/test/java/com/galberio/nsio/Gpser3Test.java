/*
 * The device answers from a shared map keyed by each request's two-letter command, read at offset
 * 3, and sends a default empty reply for any other command. The driver is identified once before
 * all tests. After that each test sends its requests one at a time through asyncExecute and reads
 * the bytes that reach the line. The tests check identification and the model, the decoding of
 * status into the shared virtual UPS and the alarms, NAK handling, and the exact frames the
 * builders make.
 */
package com.galberio.nsio;

import static com.galberio.nsio.GpserTest.digits;
import static com.galberio.nsio.GpserTest.reply;
import static com.galberio.nsio.GpserTest.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galberio.ModbusPDU;
import com.galberio.ModbusSTS;
import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.snmp.SNMPv3;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A GPSER3 device played by the test at the far end of a pty pair. */
class Gpser3Test {

    /**
     * State shared by all tests: the line, the UPS the driver fills (also set as NetMan.u), the
     * driver, and a concurrent map of replies that the serving callback reads while tests replace
     * entries.
     */
    static PtyPair line;
    static VirtualUps vu = new VirtualUps();
    static GPSER3 gpser3;
    static Map<String, byte[]> replies = new ConcurrentHashMap<>();

    /**
     * Builds an RS body: the status characters, then 500, 230 and 12 at width 3, one width-3 field
     * for each output current, and 30 at width 2. The test below reads the 12 back as
     * INPUTCURRENT.
     */
    static String rs(String status, int[] currents) {
        StringBuilder s = new StringBuilder(status).append(digits(500, 3)).append(digits(230, 3)).append(digits(12, 3));
        for (int current : currents) s.append(digits(current, 3));
        return s.append(digits(30, 2)).toString();
    }

    @BeforeAll
    static void connect() throws Exception {
        NetMan.u = vu;
        // GI and GN replies are in place before the line opens, so identification succeeds on the
        // first try.
        replies.put("GI", reply("GI", "PS0000000042    WMTS16A         SWM050-01.00" + "17000" + "0000000", false));
        replies.put("GN", reply("GN", "0".repeat(22), false));
        line = new PtyPair();
        line.serve(request -> {
            String command = text(request).substring(3, 5);
            return replies.getOrDefault(command, reply(command, "", false));
        });
        gpser3 = new GPSER3(line.port, System.out, vu, 96);
        gpser3.asyncExecute(gpser3.getIdentification());
        // Waits in 20 ms steps, up to 10 s, until the serial layer reports init progress, so the
        // tests start after identification.
        for (int i = 0; i < 500 && gpser3.serial.getInitProgress() == 0; i++) Thread.sleep(20);
    }

    @AfterAll
    static void disconnect() {
        // NetMan gets a new VirtualUps so later test classes do not see this one.
        line.close();
        NetMan.u = new VirtualUps();
    }

    /**
     * Clears what the line has received, sends one request and returns the first frame to arrive;
     * the 200 ms pause gives the driver time to handle the reply before the UPS is read.
     */
    static byte[] exchange(byte[] request) throws Exception {
        line.received.clear();
        gpser3.asyncExecute(request);
        byte[] received = line.next();
        Thread.sleep(200);
        return received;
    }

    @Test
    void aPowerStripIsIdentifiedAndItsOutputsDecoded() throws Exception {
        assertEquals(1, gpser3.serial.getInitProgress());
        // GN after GI gives the model "MTS 16 A" and sysObjectID 403, and a later GI sets the
        // model back to the identification text.
        exchange(gpser3.getNominal());
        assertEquals("MTS 16 A", text(vu.UPSMODEL));
        assertEquals(403, SNMPv3.SYS_OBJECT_ID);
        exchange(gpser3.getIdentification());
        assertEquals("WMTS16A", text(vu.UPSMODEL).trim(), "identified again, as after a communication loss");

        // With currents 1,2,0,4,5,6,7,1, outputs 3 and 6 read as not active and outputs 4 to 6 as
        // overloaded, and the alarms include F05 and L06 but not F04.
        replies.put("RS", reply("RS", rs((char) 0x38 + "000" + "11035621", new int[] {1, 2, 0, 4, 5, 6, 7, 1}), false));
        exchange(gpser3.requestStatus());
        assertArrayEquals(new boolean[] {false, false, true, false, false, true, false, false}, vu.OUTNOTACTIVE);
        assertArrayEquals(new boolean[] {false, false, false, true, true, true, false, false}, vu.OVERLOADI);
        assertTrue(vu.SHUTDOWNIMMIN && vu.SHUTDOWNACTIVE);
        assertEquals(12, vu.INPUTCURRENT);
        assertEquals(7, vu.IOUT[6]);
        assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.LOW_INPUT_VOLTAGE_A01));
        assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD5_F05));
        assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD_LOCK6_L06));
        assertFalse(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.OVERLOAD4_F04));

        replies.put("RS", reply("RS", rs((char) 0x38 + "800" + "11111111", new int[8]), false));
        // The exchange runs inside logOf so that the blackout lines this status produces can be
        // searched.
        String log = DefaultCommStatusTest.logOf(() -> assertDoesNotThrow(() -> exchange(gpser3.requestStatus())));
        assertTrue(log.contains("Blackout: active") && !log.contains("Blackout: ended"), "AUX1 has failed, AUX2 not");
    }

    @Test
    void aTransferSwitchReportsItsSourcesAndTransfer() throws Exception {
        char type = vu.UPSTYPE;
        // With UPSTYPE 'S' the RS reply is read as transfer-switch status; the finally restores
        // the shared type.
        vu.UPSTYPE = 'S';
        try {
            // Source 1 in use (bit 0x01 of byte 0 clear), source 2 preferred, sources out of sync,
            // source 1 bad (byte 5), manual bypass (byte 9).
            String status = "0" + "0" + (char) 0x3C + "0" + "0" + (char) 0x31 + "00" + "0" + (char) 0x31 + "00";
            replies.put("RS", reply("RS", status + digits(500, 3) + digits(230, 3) + "0".repeat(60 - 13), false));
            exchange(gpser3.requestStatus());
            assertTrue(vu.ONSOURCES1 && vu.PREFERREDSOURCES2 && vu.STS_SWITCHBYPASS2);
            assertFalse(vu.STS_SYSTEM1FAIL || vu.STS_SWITCHBYPASS1);
            assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SYNC_NOT_OK_A03));
            assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.S1_NOT_OK_A01));
            assertFalse(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.S2_NOT_OK_A02));
            assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.XFER_INHIBIT_A06));
            assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.MANUAL_BYPASS_ACTIVE_C01));
        } finally {
            vu.UPSTYPE = type;
        }
    }

    @Test
    void nakCodesRefuseLoginsOrCommandsAndAcceptedCommandsAreMarked() throws Exception {
        // A reply of NAK (0x15) followed by 5 marks the login as failed, and an accepted LO clears
        // the mark.
        replies.put("LI", reply("\u00155", "", false));
        exchange(gpser3.login(1234));
        assertTrue(ModbusSTS.logFailed);
        replies.put("LO", reply("LO", "", false));
        exchange(gpser3.logout());
        assertFalse(ModbusSTS.logFailed);

        // After NAK 1 to CA the line stays empty for 300 ms, so the driver does not send the
        // command again.
        replies.put("CA", reply("\u00151", "", false));
        exchange(gpser3.beeper(true));
        Thread.sleep(300);
        assertTrue(line.received.isEmpty(), "an unsupported command is not sent again");

        replies.put("CS", reply("CS", "", false));
        // An accepted shutdown sets commandStatus entries 1 and 22 to 15.
        exchange(gpser3.commandShutdown((byte) '3', 300));
        assertEquals(15, ModbusPDU.commandStatus[1]);
        assertEquals(15, ModbusPDU.commandStatus[22]);
    }

    @Test
    void theBuildersSendWholeSignedFrames() throws Exception {
        Object[][] frames = {
            {gpser3.beeper(false), "CA010"}, {gpser3.manualTransfer(true, false), "CT012"},
            {gpser3.manualTransfer(false, true), "CT01D"}, {gpser3.login(1234), "LI041234"}, {gpser3.logout(), "LO00"},
            {gpser3.commandShutdown((byte) '3', 300), "CS053012<"}, {gpser3.commandRestore((byte) '3', 300, 10), "CR093012<000:"},
            {gpser3.commandRestore(300, 10), "CR08012<000:"}, {gpser3.commandDelete((byte) '2'), "CD012"},
            {gpser3.commandDelete(), "CD00"}, {gpser3.testBattery(0x123), "TB03123"}, {gpser3.testPanel(), "TP00"},
            {gpser3.testGeneral(), "TG00"}, {gpser3.testCancel(), "TC00"}, {gpser3.getMemory(0x3C, 2), "GM04203<"},
            {gpser3.writeNum(0x20, 0x12AB), "SM08102012:;"},
        };
        // Each frame is compared without its first three and last five bytes, and the checksum of
        // the whole frame is checked with Integrity.
        for (Object[] frame : frames) {
            byte[] sent = exchange((byte[]) frame[0]);
            assertEquals(frame[1], text(sent).substring(3, sent.length - 5));
            assertTrue(Integrity.checkcheckSum(sent, sent.length), (String) frame[1]);
        }
    }

    @Test
    void stringsAreSplitAboveTenBytes() {
        // Eight or ten characters fit in one SM frame, while twelve are split into ten and then
        // two, with the second frame carrying KL.
        assertEquals(1, gpser3.writeString(0x40, "ABCDEFGH").length);
        assertEquals("SM0<4040ABCDEFGH", text(gpser3.writeString(0x40, "ABCDEFGH")[0]).substring(3, 19));
        assertEquals(1, gpser3.writeString(0x40, "ABCDEFGHIJ").length);
        byte[][] two = gpser3.writeString(0x40, "ABCDEFGHIJKL");
        assertEquals("SM0>5040ABCDEFGHIJ", text(two[0]).substring(3, 21));
        assertEquals("SM061045KL", text(two[1]).substring(3, 13));
    }
}
