package com.galberio.nsio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galberio.Modbus;
import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.snmp.SNMPv3;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A GPSER UPS played by the test at the far end of a pty pair. */
class GpserTest {

    static PtyPair line;
    static VirtualUps vu = new VirtualUps();
    static GPSER gpser;
    /** The UPS's reply to each command (its two letters); others are acknowledged. */
    static Map<String, byte[]> replies = new ConcurrentHashMap<>();

    static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static String digits(int value, int n) {
        byte[] b = new byte[n];
        Protocol.encodeBinary(b, value, 0, n);
        return text(b);
    }

    /** A reply frame: the command, its data and the integrity of the UPS's error control. */
    static byte[] reply(String command, String data, boolean crc) {
        byte[] b = ("\u0002! " + command + digits(data.length(), 2) + data + "0000\u0003").getBytes(StandardCharsets.ISO_8859_1);
        if (crc) Integrity.crc_ccitt(b);
        else Integrity.checkSum(b);
        return b;
    }

    static byte[] reply(String command, String data) {
        return reply(command, data, true);
    }

    static String identification(String part, char upsType, char family) {
        return "AB1234567890    " + String.format("%-16s", part) + "SWM049-02.01" + "1" + upsType + "00" + "1" + "0" + "1" + "0" + "0"
            + family + "0" + "0";
    }

    static String status(int b7, int b8, int b9, int b10, int b11, int load) {
        return "" + (char) (0x30 | b7) + (char) (0x30 | b8) + (char) (0x30 | b9) + (char) (0x30 | b10) + (char) (0x30 | b11)
            + digits(500, 3) + digits(230, 3) + digits(499, 3) + digits(229, 3) + digits(load, 2) + digits(501, 3)
            + digits(231, 3) + digits(2700, 4) + digits(100, 2) + digits(60, 3) + digits(30, 2);
    }

    @BeforeAll
    static void connect() throws Exception {
        NetMan.isVendorRiello = true;
        replies.put("GI", reply("GI", identification("S3T100B0", '3', '3'), false));
        replies.put("GN", reply("GN", digits(10000, 5) + digits(9000, 5) + digits(240, 3) + digits(9, 3) + digits(230, 3) + digits(500, 3)));
        line = new PtyPair();
        line.serve(request -> {
            String command = text(request).substring(3, 5);
            return replies.getOrDefault(command, reply(command, ""));
        });
        gpser = new GPSER(line.port, System.out, vu, 96);
    }

    @AfterAll
    static void disconnect() {
        line.close();
    }

    /** Sends request to the UPS and gives its reply the time to be decoded. */
    static byte[] exchange(byte[] request) throws Exception {
        awaitInit();
        line.received.clear();
        gpser.asyncExecute(request);
        byte[] received;
        do {
            received = line.next();
        } while (!text(received).startsWith(text(request).substring(0, 5)));
        Thread.sleep(200);
        return received;
    }

    static void awaitInit() throws InterruptedException {
        for (int i = 0; i < 500 && !gpser.isFinishedInit(); i++) Thread.sleep(20);
        assertTrue(gpser.isFinishedInit());
    }

    @Test
    void theLinkIdentifiesTheUpsAndItsStatusIsDecoded() throws Exception {
        awaitInit();
        assertEquals(10000, vu.NOMINALPOWERVA);
        assertEquals("AB1234567890", text(vu.TESTNUMBER).trim());
        assertEquals("SWM049-02.01", text(vu.UPSSWVERSION));
        assertEquals("S3T ACT 10", text(vu.UPSMODEL));
        assertEquals(317, SNMPv3.SYS_OBJECT_ID);

        replies.put("RS", reply("RS", status(0x08, 0, 0x02, 0, 0, 25)));
        exchange(gpser.requestStatus());
        assertEquals(229, vu.OUTPUTVOLTAGE);
        assertEquals(25, vu.OUTPUTLOAD);
        assertEquals(2700, vu.BATTERYVOLTAGE);
        assertTrue(vu.OUTPUTPOWERED && vu.BATTERYCHARGED);
        assertFalse(vu.BATTERYWORK);
        assertEquals(2, gpser.serial.getInitProgress(), "the two init steps");
    }

    @Test
    void theIdentificationSetsErrorControlAndTheRequestsAreSignedAgain() throws Exception {
        byte[] rs = exchange(gpser.requestStatus());
        assertEquals('1', vu.ERRORCONTRL);
        assertTrue(Integrity.checkcrc_ccitt(rs, rs.length));
        byte[] ds = exchange(gpser.debugStatus());
        assertTrue(Integrity.checkcrc_ccitt(ds, ds.length));
    }

    @Test
    void statusBitsGiveFlagsAndAlarmsPerFamily() throws Exception {
        replies.put("RS", reply("RS", status(0x0F, 0x0C, 0x0C, 0x0C, 0x0E, 25)));
        exchange(gpser.requestStatus());
        assertTrue(vu.UPSLOCK && vu.BATTERYWORK && vu.BATTERYLOW && vu.LINEINTERACTIVE);
        assertFalse(vu.BATTERYCHARGING, "no charging on battery");
        assertTrue(vu.SHUTDOWNACTIVE && vu.SHUTDOWNIMMIN && vu.UPSFAILURE && vu.ALARMOVERLOAD && vu.ALARMTEMPERATUR);
        assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.BATTERY_LOW));
        assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.INPUT_BAD));
        assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD));
        assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_IMMINENT_UPS));
        assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ECO_MODE));
        assertFalse(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS));

        // S3 families: eco mode is bit 0x04 alone; the others need 0x0C, and 0x08 alone is bypass.
        replies.put("RS", reply("RS", status(0x08, 0x04, 0, 0, 0, 25)));
        exchange(gpser.requestStatus());
        assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ECO_MODE));
        assertFalse(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.INPUT_BAD));
        vu.GPSERFAMILY = '1';
        try {
            exchange(gpser.requestStatus());
            assertFalse(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ECO_MODE));
            replies.put("RS", reply("RS", status(0x08, 0x08, 0, 0, 0, 25)));
            exchange(gpser.requestStatus());
            assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS));
            assertFalse(vu.UPSLOCK || vu.BATTERYWORK || vu.SHUTDOWNACTIVE || vu.UPSFAILURE);
        } finally {
            vu.GPSERFAMILY = '3';
        }
    }

    @Test
    void extendedRefusedMakesTheCurrentComeFromTheLoad() throws Exception {
        replies.put("RE", reply("\u00151", ""));
        exchange(gpser.requestExtended());
        replies.put("RS", reply("RS", status(0x08, 0, 0, 0, 0, 46)));
        exchange(gpser.requestStatus());
        assertEquals(10000 * 46 / 2300, vu.OUTPUTCURRENT);
        assertEquals(9000 * 46 / 100, vu.OUTPUTPOWER);
    }

    @Test
    void memoryReadsAreDecodedByTheAddressAsked() throws Exception {
        replies.put("GM", reply("GM", digits(0xC3, 2) + digits(0x81, 2) + digits(0x08, 2) + digits(0, 2)));
        byte[] request = exchange(gpser.getMemory(0x1C, 2));
        assertEquals("GM04201<", text(request).substring(3, 11));
        assertEquals(3, vu.CONFIGSENSINT);
        assertTrue(vu.CONFIGBUZZERRID && vu.CONFIGBATTESTAU && vu.CONFIGPWRSHRBW && vu.CONFIGAUTOPWROF);
        assertFalse(vu.CONFIGPWRSHRBL || vu.CONFIGAUTOREST);
        assertEquals(2, vu.CONFIGBYPASS);

        String number = "+39 045 1234567890";
        int[] addresses = {0x50, 0x52, 0x54, 0x56, 0x58};
        for (int i = 0; i < addresses.length; i++) {
            StringBuilder data = new StringBuilder();
            for (char c : number.substring(4 * i, Math.min(4 * i + 4, number.length())).toCharArray()) data.append(digits(c, 2));
            replies.put("GM", reply("GM", data.toString()));
            exchange(gpser.getMemory(addresses[i], i < 4 ? 2 : 1));
        }
        assertEquals(number, vu.TELEFON1);
    }

    @Test
    void theModelIsNamedByThePartNumberPowerAndType() throws Exception {
        Object[][] rules = {
            {"SPH0600", '3', 6000, "SPM 6", 306}, {"SPH1000", '3', 10000, "SPH 10", 306},
            {"UTM40600", '3', 6000, "SPW 6000", 307}, {"UTM40800", '3', 8000, "SPT 8000", 307},
            {"XXS3M010J", '3', 10000, "S3M XTD 10", 317}, {"UTM40800", 'C', 8000, "MPW 8", 314},
        };
        for (Object[] rule : rules) {
            vu.PARTNUMBER = String.format("%-16s", rule[0]).getBytes();
            vu.UPSTYPE = (char) rule[1];
            replies.put("GN", reply("GN", digits((int) rule[2], 5) + digits(9000, 5) + digits(240, 3) + digits(9, 3) + digits(230, 3) + digits(500, 3)));
            exchange(gpser.getNominal());
            assertEquals(rule[3], text(vu.UPSMODEL), (String) rule[0]);
            assertEquals(rule[4], SNMPv3.SYS_OBJECT_ID);
        }
        NetMan.isVendorRiello = false;
        try {
            exchange(gpser.getNominal());
            assertEquals(String.format("%-16s", "UTM40800"), text(vu.UPSMODEL));
        } finally {
            NetMan.isVendorRiello = true;
            vu.UPSTYPE = '3';
        }
    }

    @Test
    void commandsMemoryWritesAndTheClockReachTheUpsWhole() throws Exception {
        Object[][] frames = {
            {gpser.commandShutdown(300), "CS04012<"}, {gpser.commandRestore(300, 10), "CR08012<000:"},
            {gpser.commandDelete(), "CD00"}, {gpser.commandOff('1', '2'), "CO0512=90"},
            {gpser.commandPower('1', '2'), "CP0512>08"}, {gpser.commandMode('A', 'B', 0x2C), "CM04AB2<"},
            {gpser.testBattery(0x123), "TB03123"}, {gpser.testB(), "TB03???"}, {gpser.testC(), "TC00"},
            {gpser.testPanel(), "TP00"}, {gpser.testGeneral(), "TG00"}, {gpser.writeNum(0x20, 0x1A2B), "SM081020" + "1:2;"},
            {gpser.writeString(0x30, "0123456789AB")[1], "SM061035AB"},
        };
        for (Object[] frame : frames) {
            byte[] sent = exchange((byte[]) frame[0]);
            assertEquals(frame[1], text(sent).substring(3, sent.length - 5));
            assertTrue(Integrity.checkcrc_ccitt(sent, sent.length), (String) frame[1]);
        }
        assertEquals(14, Modbus.commandStatus[6], "an accepted CO sets its command status");
        assertEquals("SM0>5030" + "0123456789", text(gpser.writeString(0x30, "0123456789AB")[0]).substring(3, 21));

        line.received.clear();
        gpser.syncUpsClock(new Date(126, 11, 24, 18, 5, 9));
        assertEquals("SL0:5001000000", text(line.next()).substring(3, 17));
        assertArrayEquals("ST0<241226180509".getBytes(), text(line.next()).substring(3, 19).getBytes());
    }
}
