package com.galberio.snmp;

import com.galberio.NetMan;
import com.galberio.Notifications;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.DefaultCommStatus.VUEvent;
import com.galberio.setup.ConfigDB;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The bridge's alarm tables, as the agent on UDP 30000 sees them. */
class SNMPv3Test {

    static Notifications agent;
    static SNMPv3 snmp;

    @BeforeAll
    static void start() throws Exception {
        Path settings = Files.createTempFile("netman", ".conf");
        Files.write(settings, Arrays.asList("ups_mainteinance=2020-01-31"));
        // Loaded before the bridge is built, which reads the settings.
        ConfigDB.load(settings.toString());
        NetMan.u = new VirtualUps();
        NetMan.cs = new DefaultCommStatus();
        // Bound before the bridge starts, so its first notices are not sent to a closed port.
        agent = new Notifications();
        snmp = new SNMPv3();
    }

    @Test
    void addsAndRemovesAlarmsInBothTables() throws Exception {
        // a maintenance date in the past: alarm 1
        agent.await(1, 5, 1);
        agent.awaitRow(0, 1, 1);

        snmp.overLoad(true);
        snmp.lowBattery(true);
        agent.await(1, 5, 8);
        agent.awaitRow(0, 3, 3);
        agent.awaitRow(1, 2, 3);

        snmp.overLoad(false);
        // Removing alarm 8 shows it was the overload.
        agent.await(2, 5, 8);
        // the alarms below move up a row
        agent.awaitRow(0, 2, 3);
        agent.awaitRow(1, 1, 3);

        // an event only the Riello table holds
        agent.clear();
        snmp.processEvent(VUEvent.SHUTDOWN_ACTIVE_UPS, true);
        agent.awaitRow(1, 2, 4);
    }
}
