/*
 * Keeps the last reported UPS condition and forwards only changes to NetMan.snmp. VUEvent alarms
 * live in the static statusAlarms set, which every instance shares. The other conditions are
 * boolean fields that pass through tell, and tell calls the bridge only when the value differs.
 * NetMan.snmp must be non-null before any report method runs: the bound method references fail
 * with a NullPointerException even when nothing would change.
 */
package com.galberio.nsio;

import com.galberio.NetMan;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The status and alarm hub: the drivers report the UPS state here, and each change, only a change,
 * is handed on to the SNMP bridge.
 */
public class DefaultCommStatus {

    public enum VUEvent {
        BATTERY_WORK, ECO_MODE, BYPASS_BAD, ON_BYPASS, MANUAL_BYPASS_UPS, BATTERY_NOT_PRESENT_A62,
        SWIN_OPEN, SWBYP_OPEN, SWOUT_OPEN, SWBAT_OPEN, SWBAT_EXT_OPEN, EPO_COMMAND_ACTIVE,
        BYPASS_COMMAND_ACTIVE, BYPASS_BACKFEED, BATTERY_OVERTEMP, LOAD_THRESHOLD_EXCEEDED, SERVICE_UPS,
        SERVICE_BATTERY, INPUT_BAD, OUTPUT_BAD, CHARGER_FAIL, SHUTDOWN_ACTIVE_UPS, SHUTDOWN_IMMINENT_UPS,
        SCHEDULED_BATTERY_REPLACEMENT,
        ENV_TEMP_HIGH_1, ENV_TEMP_HIGH_2, ENV_TEMP_HIGH_3, ENV_TEMP_HIGH_4, ENV_TEMP_HIGH_5, ENV_TEMP_HIGH_6,
        ENV_TEMP_LOW_1, ENV_TEMP_LOW_2, ENV_TEMP_LOW_3, ENV_TEMP_LOW_4, ENV_TEMP_LOW_5, ENV_TEMP_LOW_6,
        ENV_IO_1, ENV_IO_2, ENV_IO_3, ENV_IO_4, ENV_IO_5, ENV_IO_6,
        ENV_HUM_HIG_1, ENV_HUM_HIG_2, ENV_HUM_HIG_3, ENV_HUM_HIG_4, ENV_HUM_HIG_5, ENV_HUM_HIG_6,
        ENV_HUM_LOW_1, ENV_HUM_LOW_2, ENV_HUM_LOW_3, ENV_HUM_LOW_4, ENV_HUM_LOW_5, ENV_HUM_LOW_6
    }

    public enum VUState {
    }

    public enum MDUSTATUS {
        NORMAL, ANOMALY, FAULT, LOCK
    }

    /**
     * Synchronized so that each add, remove and contains is atomic across threads. An EnumSet
     * holds an event at most once.
     */
    public static final Set<VUEvent> statusAlarms = Collections.synchronizedSet(EnumSet.noneOf(VUEvent.class));
    public static MDUSTATUS mduStatus = MDUSTATUS.NORMAL, stsStatus = MDUSTATUS.NORMAL;
    public static boolean mduManualBypass;

    /** When the UPS went on battery. */
    public long timestampBattery;
    /**
     * Each field holds the last value forwarded, and all start false. The first report of a
     * cleared condition therefore sends nothing, and the first raise is forwarded.
     */
    private boolean lowBattery, batteryBad, overtemperature, overload, bypass, powerOff, alarm, internalAlarm;

    public static boolean hasAlarm(VUEvent event) {
        return statusAlarms.contains(event);
    }

    /** Raises or clears event; tells the SNMP bridge and returns true when that changes something. */
    public boolean manageAlarm(VUEvent event, boolean rise) {
        // add returns false for an event that is already present, and remove returns false for one
        // that is absent. Example: manageAlarm(INPUT_BAD, true) called twice returns true, then
        // false, with a single processEvent call.
        boolean changed = rise ? statusAlarms.add(event) : statusAlarms.remove(event);
        if (changed) {
            NetMan.snmp.processEvent(event, rise);
        }
        return changed;
    }

    /**
     * Returns now in every case so the caller can store it. Example: was=false, now=true calls
     * bridge.accept(true); a later call with was=true, now=true calls nothing.
     */
    private static boolean tell(boolean was, boolean now, Consumer<Boolean> bridge) {
        if (was != now) {
            bridge.accept(now);
        }
        return now;
    }

    public void onBattery() {
        // processEvent is sent inside manageAlarm before this. timestampBattery is set only on the
        // transition, so repeated reports keep the first time, and onLine leaves it untouched.
        if (manageAlarm(VUEvent.BATTERY_WORK, true)) {
            timestampBattery = System.currentTimeMillis();
            NetMan.snmp.onBattery();
        }
    }

    public void onLine() {
        if (manageAlarm(VUEvent.BATTERY_WORK, false)) {
            NetMan.snmp.onLine();
        }
    }

    public void batteryLow() {
        lowBattery = tell(lowBattery, true, NetMan.snmp::lowBattery);
    }

    public void batteryNotLow() {
        lowBattery = tell(lowBattery, false, NetMan.snmp::lowBattery);
    }

    public void batteryDepleted() {
        batteryBad = tell(batteryBad, true, NetMan.snmp::batteryBad);
    }

    public void batteryNormal() {
        batteryBad = tell(batteryBad, false, NetMan.snmp::batteryBad);
    }

    public void overtemperature() {
        overtemperature = tell(overtemperature, true, NetMan.snmp::overtemperature);
    }

    public void normaltemperature() {
        overtemperature = tell(overtemperature, false, NetMan.snmp::overtemperature);
    }

    public void upsOverload() {
        overload = tell(overload, true, NetMan.snmp::overLoad);
    }

    public void upsNorload() {
        overload = tell(overload, false, NetMan.snmp::overLoad);
    }

    public void bypass() {
        bypass = tell(bypass, true, NetMan.snmp::onBypass);
    }

    public void inverter() {
        bypass = tell(bypass, false, NetMan.snmp::onBypass);
    }

    public void powerOFF() {
        powerOff = tell(powerOff, true, NetMan.snmp::powerOFF);
    }

    public void powerON() {
        powerOff = tell(powerOff, false, NetMan.snmp::powerOFF);
    }

    public void alarmSENTR() {
        alarm = tell(alarm, true, NetMan.snmp::alarm);
    }

    public void endalarmSENTR() {
        alarm = tell(alarm, false, NetMan.snmp::alarm);
    }

    public void internalalarmSENTR() {
        internalAlarm = tell(internalAlarm, true, NetMan.snmp::internalAlarm);
    }

    public void endinternalalarmSENTR() {
        internalAlarm = tell(internalAlarm, false, NetMan.snmp::internalAlarm);
    }

    /** The link got no good answer for too long. */
    public void commLost() {
        // This state is stored in the static NetMan.commLost, not in this instance. DownloadSENTR
        // stops waiting when it turns true and saves the records gathered so far.
        NetMan.commLost = tell(NetMan.commLost, true, NetMan.snmp::commLost);
    }

    public void commResumed() {
        NetMan.commLost = tell(NetMan.commLost, false, NetMan.snmp::commLost);
    }
}
