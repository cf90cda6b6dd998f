/*
 * Tests the alarm status. All instances share one alarm set, and its alarms decide the fault and
 * anomaly levels. A state or alarm reported twice is logged once. checkStatus raises alarms from
 * the flags of the UPS given through setVU. logOf is shared with other tests to capture what the
 * status writes.
 */
package com.galberio.nsio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galberio.data.VirtualUps;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class DefaultCommStatusTest {

    /** What the status logs while action runs. */
    public static String logOf(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void alarmsAreOneSetAndTheirLevelsRaiseFaultOrAnomaly() {
        DefaultCommStatus one = new DefaultCommStatus(null);
        DefaultCommStatus other = new DefaultCommStatus(null);
        // Every alarm is cleared first, because the set is shared and earlier tests may have left
        // some raised.
        for (DefaultCommStatus.VUEvent e : DefaultCommStatus.VUEvent.values()) one.manageAlarm(e, false);
        one.manageAlarm(DefaultCommStatus.VUEvent.SWIN_OPEN, true);
        assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SWIN_OPEN));
        // SWIN_OPEN raised through one instance is seen through the other, and by itself it raises
        // neither level.
        assertFalse(other.hasFaultHighLevel());
        assertFalse(other.hasAnomalyHighLevel());

        // PM3_FAULT_LOCK raises the fault level, and BYPASS_BACKFEED the anomaly level.
        one.manageAlarm(DefaultCommStatus.VUEvent.PM3_FAULT_LOCK, true);
        assertTrue(other.hasFaultHighLevel());
        assertFalse(other.hasAnomalyHighLevel());
        one.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BACKFEED, true);
        assertTrue(other.hasAnomalyHighLevel());

        one.manageAlarm(DefaultCommStatus.VUEvent.PM3_FAULT_LOCK, false);
        one.manageAlarm(DefaultCommStatus.VUEvent.BYPASS_BACKFEED, false);
        // An alarm raised through one instance can be ended through another.
        other.manageAlarm(DefaultCommStatus.VUEvent.SWIN_OPEN, false);
        assertFalse(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SWIN_OPEN));
        assertFalse(one.hasFaultHighLevel() || one.hasAnomalyHighLevel());
    }

    @Test
    void aStateOrAlarmReportedTwiceIsLoggedOnce() {
        DefaultCommStatus status = new DefaultCommStatus(null);
        String log = logOf(() -> {
            status.onBattery();
            status.onBattery();
            status.onLine();
            status.onLine();
            status.manageAlarm(DefaultCommStatus.VUEvent.SWOUT_OPEN, true);
            status.manageAlarm(DefaultCommStatus.VUEvent.SWOUT_OPEN, true);
            status.manageAlarm(DefaultCommStatus.VUEvent.SWOUT_OPEN, false);
            status.manageAlarm(DefaultCommStatus.VUEvent.SWOUT_OPEN, false);
        });
        // split with limit -1 keeps the trailing empty pieces, so the number of pieces minus one
        // is how often the text occurs.
        assertEquals(1, log.split("on battery", -1).length - 1);
        assertEquals(1, log.split("on line", -1).length - 1);
        assertEquals(1, log.split("SWOUT_OPEN raised", -1).length - 1);
        assertEquals(1, log.split("SWOUT_OPEN ended", -1).length - 1);
    }

    @Test
    void checkStatusRaisesTheAlarmsOfTheCurrentFlags() {
        VirtualUps vu = new VirtualUps();
        vu.SHUTDOWNIMMIN = true;
        // The constructor gets one VirtualUps and setVU replaces it, so checkStatus must read the
        // flags of vu, the one set later.
        DefaultCommStatus status = new DefaultCommStatus(new VirtualUps());
        status.setVU(vu);
        status.checkStatus();
        assertTrue(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_IMMINENT_UPS));
        assertFalse(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_ACTIVE_UPS));
        vu.SHUTDOWNIMMIN = false;
        status.checkStatus();
        assertFalse(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.SHUTDOWN_IMMINENT_UPS));
    }
}
