/*
 * Drives DefaultCommStatus directly, with NetMan.snmp swapped for a proxy that logs each bridge
 * call as a string, and compares the full log after each sequence of calls.
 */
package com.galberio.nsio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galberio.NetMan;
import com.galberio.RielloServer;
import com.galberio.nsio.DefaultCommStatus.VUEvent;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The hub tells the SNMP bridge each change once, and nothing on a repeat. */
class DefaultCommStatusTest {

    final List<String> told = new CopyOnWriteArrayList<>();
    final DefaultCommStatus cs = new DefaultCommStatus();

    /** A bridge that notes each call, "lowBattery [true]" say. */
    static RielloServer recorder(List<String> told) {
        return (RielloServer) Proxy.newProxyInstance(RielloServer.class.getClassLoader(), new Class<?>[]{RielloServer.class},
                (proxy, method, args) -> {
                    // Every call returns null, which suits void methods; Arrays.toString renders
                    // the arguments, and a call without arguments logs its bare name.
                    told.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                });
    }

    @BeforeEach
    void bridge() {
        NetMan.snmp = recorder(told);
        // statusAlarms and commLost are static, so each test starts from no alarms and a live link
        // whatever earlier tests did.
        DefaultCommStatus.statusAlarms.clear();
        NetMan.commLost = false;
    }

    @Test
    void pairsTellOnlyTheChanges() {
        cs.batteryLow();
        cs.batteryLow();
        cs.batteryNotLow();
        cs.batteryNotLow();
        cs.onBattery();
        assertTrue(DefaultCommStatus.hasAlarm(VUEvent.BATTERY_WORK));
        // onBattery stamps timestampBattery with the current time.
        assertTrue(System.currentTimeMillis() - cs.timestampBattery < 1000);
        cs.onBattery();
        cs.onLine();
        cs.onLine();
        assertEquals(Arrays.asList("lowBattery [true]", "lowBattery [false]", "processEvent [BATTERY_WORK, true]",
                "onBattery", "processEvent [BATTERY_WORK, false]", "onLine"), told);
    }

    @Test
    void manageAlarmTellsTheEventOnlyWhenItChanges() {
        assertTrue(cs.manageAlarm(VUEvent.INPUT_BAD, true));
        assertFalse(cs.manageAlarm(VUEvent.INPUT_BAD, true));
        // OUTPUT_BAD was never raised, so clearing it is no change: false, and nothing is told.
        assertFalse(cs.manageAlarm(VUEvent.OUTPUT_BAD, false));
        assertTrue(cs.manageAlarm(VUEvent.INPUT_BAD, false));
        assertEquals(Arrays.asList("processEvent [INPUT_BAD, true]", "processEvent [INPUT_BAD, false]"), told);
    }

    @Test
    void communicationLostUntilResumed() {
        // The link is not lost yet, so resuming tells nothing; the repeated commLost below also
        // tells nothing.
        cs.commResumed();
        cs.commLost();
        assertTrue(NetMan.commLost);
        cs.commLost();
        cs.commResumed();
        assertFalse(NetMan.commLost);
        assertEquals(Arrays.asList("commLost [true]", "commLost [false]"), told);
    }
}
