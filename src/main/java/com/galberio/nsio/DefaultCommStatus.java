/*
 * Turns device callbacks into log lines and an alarm set. Each named callback passes a topic and a
 * state to report, which logs only when the state differs from the last one this instance saw for
 * that topic. manageAlarm adds or removes a VUEvent in a static set that every instance shares,
 * and it too logs only real changes. checkStatus maps three VirtualUps flags onto alarms, and the
 * level queries say whether any active alarm carries the FAULT or ANOMALY level.
 */
package com.galberio.nsio;

import com.galberio.data.VirtualUps;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each change of the device's state once (a callback repeated for the same side logs
 * nothing) and keeps the set of active alarms, shared by every instance.
 */
public class DefaultCommStatus implements CommStatus {

    static final Logger logger = LoggerFactory.getLogger(DefaultCommStatus.class);

    public enum Level { STATE, ANOMALY, FAULT }

    public enum VUEvent {
        BATTERY_LOW, BATTERY_NOT_PRESENT_A62(Level.FAULT), BATTERY_OVERTEMP(Level.ANOMALY),
        BM_FAULT_LOCK(Level.FAULT), BYPASS_BACKFEED(Level.ANOMALY), BYPASS_BAD, BYPASS_COMMAND_ACTIVE,
        ECO_MODE, EPO_COMMAND_ACTIVE, HIGH_INPUT_CURRENT_F10, HIGH_INPUT_VOLTAGE_A02, INPUT_BAD,
        LOAD_THRESHOLD_EXCEEDED, LOGIN_ACTIVE, LOST_REDUNDANCY(Level.ANOMALY), LOW_INPUT_CURRENT_F09,
        LOW_INPUT_VOLTAGE_A01, LOW_REDUNDANCY, MANUAL_BYPASS_ACTIVE_C01, MANUAL_BYPASS_UPS,
        MISFUNCTION_A28(Level.ANOMALY), ON_BYPASS, OVERLOAD1_F01, OVERLOAD2_F02, OVERLOAD3_F03,
        OVERLOAD4_F04, OVERLOAD5_F05, OVERLOAD6_F06, OVERLOAD7_F07, OVERLOAD8_F08, OVERLOAD_A04,
        OVERLOAD_LOCK1_L01(Level.FAULT), OVERLOAD_LOCK2_L02(Level.FAULT), OVERLOAD_LOCK3_L03(Level.FAULT),
        OVERLOAD_LOCK4_L04(Level.FAULT), OVERLOAD_LOCK5_L05(Level.FAULT), OVERLOAD_LOCK6_L06(Level.FAULT),
        OVERLOAD_LOCK7_L07(Level.FAULT), OVERLOAD_LOCK8_L08(Level.FAULT), PM1_FAULT_LOCK(Level.FAULT),
        PM2_FAULT_LOCK(Level.FAULT), PM3_FAULT_LOCK(Level.FAULT), PM4_FAULT_LOCK(Level.FAULT),
        PM5_FAULT_LOCK(Level.FAULT), PM6_FAULT_LOCK(Level.FAULT), PM7_FAULT_LOCK(Level.FAULT),
        POWERFAIL_AUX1_F11, POWERFAIL_AUX2_F12, POWER_SUPPLY_PSU_FAIL(Level.FAULT), S1_NOT_OK_A01,
        S2_NOT_OK_A02, SERVICE_BATTERY(Level.ANOMALY), SERVICE_UPS(Level.ANOMALY), SHUTDOWN_ACTIVE_UPS,
        SHUTDOWN_IMMINENT_UPS, SOUND_OFF, SWBAT_EXT_OPEN, SWBAT_OPEN, SWBYP_OPEN, SWIN_OPEN, SWOUT_OPEN,
        SYNC_NOT_OK_A03, SYSTEM_ANOMALY(Level.ANOMALY), XFER_INHIBIT_A06;

        final Level level;

        /**
         * Events listed without an argument, such as BATTERY_LOW, get Level.STATE and so never
         * count for hasFaultHighLevel or hasAnomalyHighLevel.
         */
        VUEvent() {
            this(Level.STATE);
        }

        VUEvent(Level level) {
            this.level = level;
        }
    }

    /**
     * The set is static, so alarms raised through one instance are seen by every other. It is
     * guarded by synchronizing on the set itself, since an EnumSet has no locking of its own.
     */
    private static final Set<VUEvent> alarms = EnumSet.noneOf(VUEvent.class);
    /**
     * This map belongs to each instance and holds the last state reported for each topic; it is
     * guarded by the instance lock that report takes.
     */
    private final Map<String, String> states = new HashMap<>();
    private VirtualUps vu;

    public DefaultCommStatus(VirtualUps vu) {
        this.vu = vu;
    }

    /**
     * Swapping vu changes only what checkStatus reads next; the alarm set and the known states
     * stay as they are.
     */
    public void setVU(VirtualUps vu) {
        this.vu = vu;
    }

    /** Raises or ends the alarms that follow from the flags of the current VirtualUps. */
    public void checkStatus() {
        // A true flag raises its alarm and a false flag ends it; calling again with unchanged
        // flags logs nothing.
        manageAlarm(VUEvent.BATTERY_LOW, vu.BATTERYLOW);
        manageAlarm(VUEvent.SHUTDOWN_ACTIVE_UPS, vu.SHUTDOWNACTIVE);
        manageAlarm(VUEvent.SHUTDOWN_IMMINENT_UPS, vu.SHUTDOWNIMMIN);
    }

    @Override
    public void manageAlarm(VUEvent e, boolean occurred) {
        boolean changed;
        synchronized (alarms) {
            // add returns false when e is already active and remove returns false when it was not,
            // so changed is true only on a real transition; raising BATTERY_LOW twice logs once.
            changed = occurred ? alarms.add(e) : alarms.remove(e);
        }
        // The log call sits outside the lock, so logging does not block other threads updating
        // alarms.
        if (changed) logger.info("Alarm {} {}", e, occurred ? "raised" : "ended");
    }

    public static boolean hasAlarm(VUEvent e) {
        synchronized (alarms) {
            return alarms.contains(e);
        }
    }

    private static boolean hasLevel(Level level) {
        synchronized (alarms) {
            // The stream runs while the set's lock is held, so a concurrent add or remove cannot
            // disturb the iteration.
            return alarms.stream().anyMatch(e -> e.level == level);
        }
    }

    /**
     * True when at least one active alarm has Level.FAULT, such as PM1_FAULT_LOCK; with only
     * BATTERY_LOW active the result is false.
     */
    public boolean hasFaultHighLevel() {
        return hasLevel(Level.FAULT);
    }

    public boolean hasAnomalyHighLevel() {
        return hasLevel(Level.ANOMALY);
    }

    /** Logs what the new state of what is, unless it is the state already known. */
    private synchronized void report(String what, String state) {
        // put returns the previous state, which is null the first time, and equals(null) is false,
        // so the first state of a topic always logs. A second onBattery() logs nothing, and a
        // following onLine() logs "Power: on line".
        if (!state.equals(states.put(what, state))) logger.info("{}: {}", what, state);
    }

    /**
     * The two calls of each pair share one topic key, so only a switch between them logs;
     * different topics are tracked on their own.
     */
    public void commLost() { report("Communication", "lost"); }
    public void commResumed() { report("Communication", "resumed"); }

    public void onBattery() { report("Power", "on battery"); }
    public void onLine() { report("Power", "on line"); }
    public void batteryLow() { report("Battery charge", "low"); }
    public void batteryNotLow() { report("Battery charge", "not low"); }
    public void batteryDepleted() { report("Battery", "to replace"); }
    public void batteryNormal() { report("Battery", "normal"); }
    public void bypass() { report("Load", "on bypass"); }
    public void inverter() { report("Load", "on inverter"); }
    public void upsOverload() { report("Output load", "overload"); }
    public void upsNorload() { report("Output load", "normal"); }
    public void overtemperature() { report("Temperature", "over"); }
    public void normaltemperature() { report("Temperature", "normal"); }
    public void upsLock() { report("Device", "locked"); }
    public void upsSBlock() { report("Device", "unlocked"); }
    public void upsFail() { report("Device state", "failure"); }
    public void upsSuccess() { report("Device state", "normal"); }

    /**
     * The SENTR, blackout and socket-overload pairs work the same way, each with its own topic
     * key.
     */
    public void alarmSENTR() { report("SENTR alarm", "active"); }
    public void endalarmSENTR() { report("SENTR alarm", "ended"); }
    public void internalalarmSENTR() { report("SENTR internal alarm", "active"); }
    public void endinternalalarmSENTR() { report("SENTR internal alarm", "ended"); }
    public void irmsBlackout() { report("Blackout", "active"); }
    public void endirmsBlackout() { report("Blackout", "ended"); }
    public void irmsOverload() { report("Socket overload", "active"); }
    public void endirmsOverload() { report("Socket overload", "ended"); }

    public void powerOFF() { report("Output", "off"); }
    public void powerON() { report("Output", "on"); }

    public void solarWait() { report("Inverter", "waiting"); }
    public void solarFault() { report("Inverter", "fault"); }
    public void solarPermanentFault() { report("Inverter", "permanent fault"); }
    public void solarNormal() { report("Inverter", "normal"); }
    public void syncroBad() { report("Sources sync", "bad"); }
    public void syncroGood() { report("Sources sync", "good"); }
    public void overloadT() { report("Transfer switch load", "overload"); }
    public void loadnormalT() { report("Transfer switch load", "normal"); }
    public void xtsFail() { report("Transfer switch", "failure"); }
    public void xtsGood() { report("Transfer switch", "normal"); }
    public void transActive() { report("Transfer", "active"); }
    public void transNotActive() { report("Transfer", "not active"); }
    /**
     * Source 1 and Source 2 use separate topics, so a change on one never hides a change on the
     * other.
     */
    public void source1Bad() { report("Source 1", "bad"); }
    public void source1Good() { report("Source 1", "good"); }
    public void source2Bad() { report("Source 2", "bad"); }
    public void source2Good() { report("Source 2", "good"); }
}
