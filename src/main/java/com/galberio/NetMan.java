package com.galberio;

import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.GPSER3;
import com.galberio.nsio.Protocol;
import com.galberio.nsio.SENTR;
import com.galberio.setup.ConfigDB;
import com.galberio.snmp.SNMPv3;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The NetMan card program for a SENTR UPS: the serial driver fills the UPS image, the status hub hands
 * the alarms to the SNMP bridge, and the bridge hands the agent's commands back to the UPS.
 */
public class NetMan {

    static final Logger logger = LoggerFactory.getLogger(NetMan.class);
    public static VirtualUps u;
    public static DefaultCommStatus cs;
    public static RielloServer snmp;
    public static Protocol p;
    public static EventLog eventlog;
    public static String OVERRIDE_SERIAL = "";
    public static boolean isVendorRiello, slave_bms_enable, commLost;
    public static long startTime = System.currentTimeMillis();

    /** Usage: NetMan [settings file], netman.conf by default. */
    public static void main(String[] args) throws Exception {
        ConfigDB.load(args.length > 0 ? args[0] : "netman.conf");
        isVendorRiello = ConfigDB.getBool("vendor_riello");
        OVERRIDE_SERIAL = ConfigDB.get("override_serial");
        slave_bms_enable = ConfigDB.getBool("slave_bms_enable");

        u = new VirtualUps();
        cs = new DefaultCommStatus();
        eventlog = new EventLog();
        new SNMPv3();

        SENTR sentr = new SENTR(ConfigDB.get("port"), System.out, u, ConfigDB.getInt("speed"));
        p = sentr;
        sentr.softAsyncExecute(sentr.binaryMessage());
        sentr.syncUpsClock(new Date());
        new DownloadSENTR(sentr).start();
    }

    /** Only a SENTR driver is in this program: the other protocol families are never in use. */
    public static boolean isGPSER1() {
        return false;
    }

    public static boolean isGPSER3() {
        return p instanceof GPSER3;
    }

    public static boolean isPDU() {
        return false;
    }

    /** Stops the program after a fatal error. */
    public static void end() {
        logger.error("Fatal error, NetMan stops");
        System.exit(1);
    }

    /** Shuts the UPS down after shutdownDelay seconds, then restores it after restoreDelay minutes (0xFFFF: never). */
    public static void commandShutdownRestore(int shutdownDelay, int restoreDelay, byte output) {
        execute(SENTR.commandShutdown(shutdownDelay));
        if (restoreDelay != 0xFFFF) {
            execute(SENTR.commandRestore(restoreDelay));
        }
    }

    public static void testBattery() {
        execute(SENTR.testBattery());
    }

    public static void commandOnBypass() {
        execute(((SENTR) p).commandOnBypass());
    }

    public static void commandDelete() {
        execute(SENTR.commandDelete());
    }

    public static void commandOff(char cabinet, char module) {
        notTaken("module off");
    }

    public static void commandPower(char cabinet, char module) {
        notTaken("module on");
    }

    public static void testPanel() {
        notTaken("panel test");
    }

    public static void commandTC() {
        notTaken("TC");
    }

    public static void commandTB() {
        notTaken("TB");
    }

    private static void execute(byte[] frame) {
        try {
            p.asyncExecute(frame);
        } catch (Exception ex) {
            logger.error(null, ex);
        }
    }

    private static void notTaken(String command) {
        logger.warn("A SENTR UPS does not take the {} command: nothing sent", command);
    }
}
