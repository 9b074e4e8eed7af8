/*
 * Publishes UPS readings and alarm changes to a local companion process in two ways: a record file
 * that a loop rewrites every cycle, and 35-byte UDP datagrams sent to port 30000 on the local
 * host. The loop in run reads the shared NetMan.u data. It writes little-endian ints from offset 0
 * upward, then strings at fixed offsets, then applies queued alarm changes and sends the queued
 * traps. Event callbacks from other threads queue alarm additions and removals under this object's
 * lock, and only run applies them to the alarm tables. A listener thread on UDP port 29000 turns
 * datagrams from local senders into UPS commands.
 */
package com.galberio.snmp;

import com.dalsemi.slush.Slush;
import com.dalsemi.tininet.TININet;
import com.galberio.Modbus;
import com.galberio.ModbusPDU;
import com.galberio.NetMan;
import com.galberio.RielloServer;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus;
import com.galberio.nsio.GPSER3;
import com.galberio.nsio.IRSER;
import com.galberio.nsio.SharedMCMultimetro;
import com.galberio.setup.ConfigDB;
import com.galberio.setup.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SNMPv3 implements Runnable, RielloServer {

    static final Logger logger = LoggerFactory.getLogger(SNMPv3.class);
    /**
     * Value the command-3 datagram must carry in its value field to start a battery test; any
     * other value with command 3 does nothing.
     */
    public static final int TEST_BATTERY = 0x34;
    /**
     * Only the last three decimal digits are used: sysObjectId copies them into the object id
     * string each cycle, so 1234 shows up as 234 and 7 as 007.
     */
    public static int SYS_OBJECT_ID;
    /**
     * Set in run to a 21-byte NUL-terminated ASCII string whose characters 17 to 19 are the three
     * digits patched by sysObjectId.
     */
    public static byte[] SYS_OBJECT_ID_BYTES;
    /**
     * Wall-clock millis of the last recurring trap burst. The starting value -1 makes the first
     * check in run see an enormous elapsed time, so the first burst goes out on the first cycle
     * once hoursDelay is positive.
     */
    long lastTrapRecurringSent = -1L;
    /**
     * hoursDelay comes from snmp_trap_hours_repeat and stays -1, which turns repeats off, when
     * reading that key throws; inputlinebads is written to the record as it stands each cycle.
     */
    int hoursDelay = -1, inputlinebads;

    /**
     * Writes val at the current file pointer as eight bytes, least significant first, and advances
     * the pointer by 8; for example 0x0102 becomes 02 01 followed by six zero bytes.
     */
    public void writeLong(long val) throws IOException {
        fout.writeByte(((int) val) & 0xFF);
        fout.writeByte(((int) (val >>> 8)) & 0xFF);
        fout.writeByte(((int) (val >>> 16)) & 0xFF);
        fout.writeByte(((int) (val >>> 24)) & 0xFF);
        fout.writeByte(((int) (val >>> 32)) & 0xFF);
        fout.writeByte(((int) (val >>> 40)) & 0xFF);
        fout.writeByte(((int) (val >>> 48)) & 0xFF);
        fout.writeByte(((int) (val >>> 56)) & 0xFF);
    }

    /**
     * Builds the alarm tables and queues, reads two settings and registers itself as NetMan.snmp
     * before any thread starts. It then starts six threads: this object's update loop, the UDP
     * command listener and four periodic trap senders.
     */
    public SNMPv3() {

        // Field initializers run before this body, so both 10-slot arrays already exist here; each
        // slot becomes type -1, the empty marker, with time 0.
        for (int i = 0; i < alarms.length; i++) {
            alarms[i] = new Alarm((byte) -1);
        }
        for (int i = 0; i < alarmRiello.length; i++) {
            alarmRiello[i] = new Alarm((byte) -1);
        }

        // The synchronized add/remove methods fill these queues from callback threads, and run
        // drains them while holding the same lock.
        alarmAddersRFC = new ArrayList<>();
        alarmRemoverRFC = new ArrayList<>();
        alarmAddersRiello = new ArrayList<>();
        alarmRemoverRiello = new ArrayList<>();

        // Entries are appended while run drains the alarm queues and by its recurring-repeat step;
        // all of them are sent after the loop's sleep and then cleared.
        trapSenderlist = new ArrayList<>();

        // Starts at -1 and is returned boxed by getupsShutdownAfterDelay.
        shutdownafterdelay = -1;
        try {
            // The setting is read by character position: year from 0-3, month from 5-6 and day
            // from 8-9, so any one-character separators are accepted. The deprecated Date
            // constructor takes years since 1900 and a zero-based month and gives local midnight
            // of that day. Any exception (null value, short string, non-digits) leaves
            // serviceMainteinance at -1, which turns the due check in run off.
            String s = ConfigDB.get("ups_mainteinance");
            int year = Integer.parseInt(s.substring(0, 4));
            int month = Integer.parseInt(s.substring(5, 7));
            int day = Integer.parseInt(s.substring(8, 10));
            serviceMainteinance = new Date(year - 1900, month - 1, day).getTime();
        } catch (Exception e) {
        }

        try {
            hoursDelay = ConfigDB.getInt("snmp_trap_hours_repeat");
        } catch (Exception e) {
            hoursDelay = -1;
        }

        logger.info("service mainteinance time: {}", serviceMainteinance);
        NetMan.snmp = this;

        // The update loop runs on its own thread, so construction returns at once; if the loop
        // throws, it calls NetMan.end and stops.
        Thread t = new Thread(this);
        t.start();

        // Its thread binds the static socket to port 29000; the datagram senders reuse that same
        // socket for outgoing packets.
        utl = new UDPThreadListener();
        utl.start();

        // Each trap thread polls on its own: the battery one about once a minute while on battery,
        // and the sensor, MDU and STS ones every 60 s.
        batteryTrap = new BatteryTrap();
        batteryTrap.start();
        sensorTrap = new SensorTrap();
        sensorTrap.start();
        mduTrap = new MDUTrap();
        mduTrap.start();
        stsTrap = new STSTrap();
        stsTrap.start();
    }

    /**
     * Writes the string slots of the record file once. It then loops forever: patch the object id
     * and status bytes at fixed offsets, rewind to 0 and write the sequential block. Next it
     * applies queued alarm changes, checks the maintenance and repeat timers, sleeps 2 s and sends
     * the queued traps.
     */
    @Override
    public void run() {
        try {
            // Characters 17 to 19 are overwritten every cycle by sysObjectId; the trailing NUL is
            // written too, so 21 bytes go to the slot at 1690.
            SYS_OBJECT_ID_BYTES = "1.3.6.1.4.1.5491.000\0".getBytes();

            // Opened once in read/write mode and kept open for the life of the loop; mode rw
            // creates the file if needed and does not truncate it.
            fout = new RandomAccessFile(new File("/var/log/snmpdata"), "rw");
            // The slots at offset 1108 and above are written once here. Only sysObjectId,
            // writeBacnet, upsIdentModel and upsIdentUPSSoftwareVersion rewrite their slots each
            // cycle.
            upsIdentAttachedDevices("".getBytes());
            physAddress(TININet.getEthernetAddress());
            upsIdentManufacturer("RPS SpA".getBytes());
            upsIdentAgentSoftwareVersion(Slush.SLUSH_VERSION.getBytes());

            // The configuration arrays are written as raw bytes, as many as each array holds, with
            // no terminator or padding.
            sysName(Configuration.dataUPSConf[1]);
            sysContact(Configuration.dataMisc[2]);
            sysLocation(Configuration.dataMisc[4]);
            upsIdentName(Configuration.dataUPSConf[1]);
            outputNames();
            sysDescr("Netman 204");

            long uptime;
            byte stat;

            // Start time for the uptime field, so the record holds the time elapsed since this
            // thread began.
            uptime = System.currentTimeMillis();
            while (true) {
                // Both write at fixed offsets (1690 and 1722) and move the file pointer. The
                // seek(0) that follows is therefore needed before the sequential block, which
                // starts with the 8-byte uptime at offset 0.
                sysObjectId();
                writeBacnet();
                fout.seek(0);
                logger.trace("SNMPv3 update!");

                // Elapsed millis divided by 10 by uptime; for example 12345 ms is stored as 1234.
                uptime(System.currentTimeMillis() - uptime);

                // Each test runs only when the ones before it failed. 0 minutes gives 1, and 1 or
                // 2 minutes (or a negative estimate) gives 3. Otherwise a pending battery
                // replacement gives 4 and anything else gives 2.
                if (NetMan.u.BATTERYESTTIME == 0) {
                    upsBatteryStatus(1);
                } else if (3 > NetMan.u.BATTERYESTTIME) {
                    upsBatteryStatus(3);
                } else if (NetMan.u.REPLACEBATTERY) {
                    upsBatteryStatus(4);
                } else {
                    upsBatteryStatus(2);
                }

                if (!NetMan.u.BATTERYWORK) {
                    upsSecondsOnBattery(0);
                } else {
                    // The cast applies to the millisecond difference before the division, so the
                    // difference is narrowed to int first; 90500 ms gives 90. The result goes into
                    // the instance field val, which the loop reuses as scratch further down.
                    val = (int) (System.currentTimeMillis() - NetMan.cs.timestampBattery) / 1000;
                    upsSecondsOnBattery(val);
                }

                // Firmware strings whose characters 4 and 5 are 08 or 16 get 0 here. The same test
                // zeroes the charge, the bypass frequency and the three bypass voltages below; it
                // is repeated at each use.
                if ((NetMan.u.UPSSWVERSION.length > 4 && NetMan.u.UPSSWVERSION[4] == '0' && NetMan.u.UPSSWVERSION[5] == '8')
                        || (NetMan.u.UPSSWVERSION[4] == '1' && NetMan.u.UPSSWVERSION[5] == '6')) {
                    upsEstimatedMinutesRemaining(0);
                } else {
                    upsEstimatedMinutesRemaining(NetMan.u.BATTERYESTTIME);
                }

                if ((NetMan.u.UPSSWVERSION.length > 4 && NetMan.u.UPSSWVERSION[4] == '0' && NetMan.u.UPSSWVERSION[5] == '8')
                        || (NetMan.u.UPSSWVERSION[4] == '1' && NetMan.u.UPSSWVERSION[5] == '6')) {
                    upsEstimatedChargeRemaining(0);
                } else {
                    upsEstimatedChargeRemaining(NetMan.u.BATTERYESTCHARG);
                }

                upsBatteryVoltage(NetMan.u.BATTERYVOLTAGE);

                // -1 passes through unchanged; any other reading is multiplied by 10, so 5 becomes
                // 50.
                if (NetMan.u.BATTERYCURRENT == -1) {
                    upsBatteryCurrent(-1);
                } else {
                    upsBatteryCurrent(NetMan.u.BATTERYCURRENT * 10);
                }

                upsBatteryTemperature(NetMan.u.SYSTEMTEMP);

                upsInputLineBads(inputlinebads);

                // On GPSER3 the count comes from a digit character, so '3' gives 3. Elsewhere
                // IOCONFIGURATION '1' or '2' means one input line and any other value three.
                if (NetMan.isGPSER3()) {
                    upsInputNumLines(NetMan.u.BOOSTCONF - '0');
                } else {
                    if (NetMan.u.IOCONFIGURATION == '1' || NetMan.u.IOCONFIGURATION == '2') {
                        upsInputNumLines(1);
                    } else {
                        upsInputNumLines(3);
                    }
                }

                upsInputFrequency(0, NetMan.u.INPUTFREQUENCY);
                if (NetMan.u.IOCONFIGURATION == '1' || NetMan.u.IOCONFIGURATION == '2') {
                    upsInputFrequency(1, 0);
                    upsInputFrequency(2, 0);
                } else {
                    upsInputFrequency(1, NetMan.u.INPUTFREQUENCY);
                    upsInputFrequency(2, NetMan.u.INPUTFREQUENCY);
                }

                upsInputVoltage(0, NetMan.u.INPUTVOLTAGE);
                upsInputVoltage(1, NetMan.u.INPUTVOLTAGE2);
                upsInputVoltage(2, NetMan.u.INPUTVOLTAGE3);

                upsInputCurrent(0, NetMan.u.INPUTCURRENT);
                upsInputCurrent(1, NetMan.u.INPUTCURRENT2);
                upsInputCurrent(2, NetMan.u.INPUTCURRENT3);

                // Each later test overwrites the result of the earlier ones. The priority is
                // BUCKACT (7), then BOOSTACT (6), battery work (5), bypass (4) and unpowered
                // output (2), with 3 as the default. Running on battery while boosting reports 6.
                stat = 3;
                if (!NetMan.u.OUTPUTPOWERED) {
                    stat = 2;
                }
                if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS)) {
                    stat = 4;
                }
                if (NetMan.u.BATTERYWORK) {
                    stat = 5;
                }
                if (NetMan.u.BOOSTACT) {
                    stat = 6;
                }
                if (NetMan.u.BUCKACT) {
                    stat = 7;
                }

                upsOutputSource(stat);
                upsOutputFrequency(NetMan.u.OUTPUTFREQUENCY);
                // Output line count: IOCONFIGURATION '1' and '3' give one output line and the rest
                // three; GPSER3 again reads a digit character.
                if (NetMan.isGPSER3()) {
                    upsOutputNumLines(NetMan.u.BUCKCONF - '0');
                } else {

                    if (NetMan.u.IOCONFIGURATION == '1' || NetMan.u.IOCONFIGURATION == '3') {
                        upsOutputNumLines(1);
                    } else {
                        upsOutputNumLines(3);
                    }
                }

                upsOutputVoltage(0, NetMan.u.OUTPUTVOLTAGE);
                upsOutputVoltage(1, NetMan.u.OUTPUTVOLTAGE2);
                upsOutputVoltage(2, NetMan.u.OUTPUTVOLTAGE3);

                if (NetMan.isGPSER3()) {
                    if (NetMan.u.UPSTYPE == '6') {
                        upsOutputCurrent(0, NetMan.u.BYPASSFREQUENCY * 10);
                    } else {
                        upsOutputCurrent(0, NetMan.u.BYPASSFREQUENCY);
                    }
                } else {
                    upsOutputCurrent(0, NetMan.u.OUTPUTCURRENT);
                }
                upsOutputCurrent(1, NetMan.u.OUTPUTCURRENT2);
                upsOutputCurrent(2, NetMan.u.OUTPUTCURRENT3);

                upsOutputPower(0, NetMan.u.OUTPUTPOWER);
                upsOutputPower(1, NetMan.u.OUTPUTPOWER2);
                upsOutputPower(2, NetMan.u.OUTPUTPOWER3);

                upsOutputPercentLoad(0, NetMan.u.OUTPUTLOAD);
                upsOutputPercentLoad(1, NetMan.u.OUTPUTLOAD2);
                upsOutputPercentLoad(2, NetMan.u.OUTPUTLOAD3);

                // Order matters: the firmware test may zero c, but on GPSER3 the output frequency
                // then replaces it regardless.
                int c = NetMan.u.BYPASSFREQUENCY;

                if ((NetMan.u.UPSSWVERSION.length > 4 && NetMan.u.UPSSWVERSION[4] == '0' && NetMan.u.UPSSWVERSION[5] == '8')
                        || (NetMan.u.UPSSWVERSION[4] == '1' && NetMan.u.UPSSWVERSION[5] == '6')) {
                    c = 0;
                }
                if (NetMan.isGPSER3()) {
                    c = NetMan.u.OUTPUTFREQUENCY;
                }

                upsBypassFrequency(c);

                if (NetMan.u.IOCONFIGURATION == '1' || NetMan.u.IOCONFIGURATION == '2') {
                    upsBypassNumLines(1);
                } else {
                    upsBypassNumLines(3);
                }

                val = NetMan.u.BYPASSVOLTAGE;
                if ((NetMan.u.UPSSWVERSION.length > 4 && NetMan.u.UPSSWVERSION[4] == '0' && NetMan.u.UPSSWVERSION[5] == '8')
                        || (NetMan.u.UPSSWVERSION[4] == '1' && NetMan.u.UPSSWVERSION[5] == '6')) {
                    val = 0;
                }

                if (NetMan.isGPSER3()) {
                    val = NetMan.u.OUTPUTVOLTAGE;
                }

                upsBypassVoltage(0, val);

                val = NetMan.u.BYPASSVOLTAGE2;
                if ((NetMan.u.UPSSWVERSION.length > 4 && NetMan.u.UPSSWVERSION[4] == '0' && NetMan.u.UPSSWVERSION[5] == '8')
                        || (NetMan.u.UPSSWVERSION[4] == '1' && NetMan.u.UPSSWVERSION[5] == '6')) {
                    val = 0;
                }
                upsBypassVoltage(1, val);

                val = NetMan.u.BYPASSVOLTAGE3;
                if ((NetMan.u.UPSSWVERSION.length > 4 && NetMan.u.UPSSWVERSION[4] == '0' && NetMan.u.UPSSWVERSION[5] == '8')
                        || (NetMan.u.UPSSWVERSION[4] == '1' && NetMan.u.UPSSWVERSION[5] == '6')) {
                    val = 0;
                }
                upsBypassVoltage(2, val);

                // Bypass current per line mirrors the output current only while the ON_BYPASS
                // alarm is active, and is 0 otherwise.
                if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS)) {
                    val = NetMan.u.OUTPUTCURRENT;
                } else {
                    val = 0;
                }
                upsBypassCurrent(0, val);

                if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS)) {
                    val = NetMan.u.OUTPUTCURRENT2;
                } else {
                    val = 0;
                }
                upsBypassCurrent(1, val);

                if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS)) {
                    val = NetMan.u.OUTPUTCURRENT3;
                } else {
                    val = 0;
                }
                upsBypassCurrent(2, val);

                // Bypass power is written as 0 for all three lines, each still as a line/value
                // pair.
                upsBypassPower(0, 0);
                upsBypassPower(1, 0);
                upsBypassPower(2, 0);

                // Holds the same monitor as the synchronized add/remove methods, so callbacks
                // cannot append while a queue is iterated and cleared. RFC additions run before
                // RFC removals, so an add and a remove of the same alarm queued in one cycle leave
                // it absent. The traps these steps produce are queued in trapSenderlist.
                synchronized (this) {
                    for (AlarmAdderRFC a : alarmAddersRFC) {
                        a.run();
                    }

                    alarmAddersRFC.clear();

                    for (AlarmRemoverRFC a : alarmRemoverRFC) {
                        a.run();
                    }

                    alarmRemoverRFC.clear();

                    for (AlarmAdderRiello a : alarmAddersRiello) {
                        a.run();
                    }

                    alarmAddersRiello.clear();

                    for (AlarmRemoverRiello a : alarmRemoverRiello) {
                        a.run();
                    }

                    alarmRemoverRiello.clear();
                }

                // Both active counts go into one int, the second table in the next byte up; see
                // upsAlarmPresent.
                upsAlarmPresent(numAlarms, numRielloAlarms);

                // Constant multiswitch header values; with the nine line values below, this
                // section spans offsets 308 to 372 of the record.
                multiswitchIdentNunits(1);
                multiswitchConfigNlines(8);
                multiswitchThresholdI(NetMan.u.THRESHOLDI);
                multiswitchThresholdHole(NetMan.u.THRESHOLDHOLE);
                multiswitchStatusMonitoredMachine(1);
                multiswitchStatusMonitoredIsPresent(1);
                multiswitchStatusMonitoredIsOk(1);
                lineAStatus(NetMan.u.BLACKA ? 1 : 0);
                lineBStatus(NetMan.u.BLACKB ? 1 : 0);
                lineAFrequency(NetMan.u.INPUTFREQUENCY);
                lineBFrequency(NetMan.u.INPUTFREQUENCY2);
                lineAVoltage(NetMan.u.OUTPUTVOLTAGE);
                lineBVoltage(NetMan.u.OUTPUTVOLTAGE2);
                linePhaseDifference(NetMan.u.PHASEDIFF);
                lineAHole(NetMan.u.HOLEA);  // => line A hole
                lineBHole(NetMan.u.HOLEB);  // => line B hole

                // Both branches write exactly 48 ints (192 bytes, offsets 372 to 564), so every
                // later field keeps its offset whichever branch runs. This branch splits twelve
                // STATUSCODE entries into four bits each, low bit first. It visits entries
                // 3,2,1,0, then 7 to 4, then 11 to 8.
                if (NetMan.isGPSER3() && NetMan.u.UPSTYPE < '7') {
                    int i, j;
                    for (j = 0; j < 3; j++) {
                        for (i = 3; i > -1; i--) {
                            mduOutputStatus(NetMan.u.STATUSCODE[i + j * 4] & 1);
                            mduOutputStatus((NetMan.u.STATUSCODE[i + j * 4] & 2) >>> 1);
                            mduOutputStatus((NetMan.u.STATUSCODE[i + j * 4] & 4) >>> 2);
                            mduOutputStatus((NetMan.u.STATUSCODE[i + j * 4] & 8) >>> 3);
                        }
                    }// j
                } else {
                    int i;

                    //sockets out current
                    for (i = 0; i < 8; i++) {
                        // The socket setters ignore their index; a value's position comes only
                        // from this loop order.
                        irmsOutputCurrent(i, NetMan.u.IOUT[i]);
                    }

                    //sockets load
                    for (i = 0; i < 8; i++) {
                        irmsOutputLoad(i, NetMan.u.OUTPUTLOADS[i]);
                    }

                    //sockets disabled
                    for (i = 0; i < 8; i++) {
                        irmsOutputDisabled(i, NetMan.u.OUTNOTACTIVE[i] ? 1 : 0);
                    }

                    //sockets source
                    for (i = 0; i < 8; i++) {
                        irmsOutputSource(i, NetMan.u.ONB[i] ? 1 : 0);
                    }

                    //sockets overload
                    for (i = 0; i < 8; i++) {
                        irmsOutputOverload(i, NetMan.u.OVERLOADI[i] ? 1 : 0);
                    }

                    //sockets reboot
                    for (i = 0; i < 8; i++) {
                        // Reboot flags are written as 0 for all eight sockets.
                        irmsOutputReboot(i, 0);
                    }
                }

                //sensors type
                for (int i = 0; i < 18; i++) {
                    // Eighteen sensor slots; type, value and status each take a pass of 18 ints
                    // (offsets 564 to 780), and each call rescans ONEWIRE to find slot i.
                    sensorType(getSensorType(i, NetMan.u));
                }

                //sensors value
                for (int i = 0; i < 18; i++) {
                    sensorValue(getSensorValue(i, NetMan.u));
                }

                //sensors status
                for (int i = 0; i < 18; i++) {
                    sensorStatus(getSensorStatus(i, NetMan.u));
                }

                // Digit characters become numbers, so IOCONFIGURATION '3' is written as 3.
                rupsIdentIOConfiguration(NetMan.u.IOCONFIGURATION - '0');
                rupsIdentUpsType(NetMan.u.UPSTYPE - '0');

                rupsIdentNominalPowerVA(NetMan.u.NOMINALPOWERVA);
                rupsIdentNominalPowerW(NetMan.u.NOMINALPOWERW);
                rupsIdentBatteryVoltage(NetMan.u.NOMINALBATTVOLT);
                rupsIdentBatteryCapacity(NetMan.u.NOMINALBATTCAP);
                rupsIdentOutputVoltage(NetMan.u.NOMINALOUTVOLT);
                rupsIdentOutputFrequency(NetMan.u.NOMINALOUTFREQ);
                rupsBatteryPositiveVoltage(NetMan.u.VBATPLUS);
                rupsBatteryNegativeVoltage(NetMan.u.VBATMINUS);
                rupsBatteryPositiveCurrent(NetMan.u.IBATPLUS);
                rupsBatteryNegativeCurrent(NetMan.u.IBATMINUS);
                rupsIsCharging(NetMan.u.BATTERYCHARGING);
                rupsOutputPeakCurrent(0, NetMan.u.OUTPUTCURRENTP1);
                rupsOutputPeakCurrent(1, NetMan.u.OUTPUTCURRENTP2);
                rupsOutputPeakCurrent(2, NetMan.u.OUTPUTCURRENTP3);
                rupsSystemTemperature(NetMan.u.SYSTEMTEMP);
                rupsPowerTemperature1(NetMan.u.INVTEMP);
                rupsPowerTemperature2(NetMan.u.RECTTEMP);
                rupsPowerTemperature3(NetMan.u.TEMP1);
                // A temperature field reading 255 is written as -1. The charger and
                // positive-battery temperatures both come from TEMP2.
                rupsChargerTemperature((NetMan.u.TEMP2 == 255) ? -1 : NetMan.u.TEMP2);
                rupsBatteryPositiveTemperature((NetMan.u.TEMP2 == 255) ? -1 : NetMan.u.TEMP2);
                rupsBatteryNegativeTemperature((NetMan.u.TEMP3 == 255) ? -1 : NetMan.u.TEMP3);
                rupsBatteryExternalTemperature((NetMan.u.TEMP4 == 255) ? -1 : NetMan.u.TEMP4);

                mpsAlarmGroupS(NetMan.u.SENTRFLAGS1);
                mpsAlarmGroupC(NetMan.u.SENTRFLAGS2);
                mpsAlarmGroupB(NetMan.u.SENTRFLAGS3);
                mpsAlarmGroupR(NetMan.u.SENTRFLAGS4);
                mpsAlarmGroupRI(NetMan.u.SENTRFLAGS5);
                mpsAlarmGroupI(NetMan.u.SENTRFLAGS6);
                mpsAlarmGroupA0(NetMan.u.SENTRFLAGS7);
                mpsAlarmGroupA1(NetMan.u.SENTRFLAGS8);
                // The higher-numbered field gives the high byte and the lower-numbered one the low
                // byte: CHAR104 = 0x12 and CHAR103 = 0x34 give 0x1234.
                mpsAlarmGroupA2((NetMan.u.CHAR104 << 8) + NetMan.u.CHAR103);
                mpsAlarmGroupA3((NetMan.u.CHAR106 << 8) + NetMan.u.CHAR105);
                mpsAlarmGroupA4((NetMan.u.CHAR108 << 8) + NetMan.u.CHAR107);
                mpsAlarmGroupA5((NetMan.u.CHAR110 << 8) + NetMan.u.CHAR109);

                // Each value pairs two STATUSCODETT2 bytes, the odd index high. Masking with 255
                // stops sign extension, so bytes -1 and 1 at indexes 0 and 1 give 0x01FF (511).
                mstWarningGroupW0W1(((NetMan.u.STATUSCODETT2[1] & 255) << 8) + (NetMan.u.STATUSCODETT2[0] & 255));
                mstAnomalyGroupA0A1(((NetMan.u.STATUSCODETT2[3] & 255) << 8) + (NetMan.u.STATUSCODETT2[2] & 255));
                mstAnomalyGroupA2A3(((NetMan.u.STATUSCODETT2[5] & 255) << 8) + (NetMan.u.STATUSCODETT2[4] & 255));
                mstAnomalyGroupA4A5(((NetMan.u.STATUSCODETT2[7] & 255) << 8) + (NetMan.u.STATUSCODETT2[6] & 255));
                mstFaultGroupF0F1(((NetMan.u.STATUSCODETT2[9] & 255) << 8) + (NetMan.u.STATUSCODETT2[8] & 255));
                mstFaultGroupF2F3(((NetMan.u.STATUSCODETT2[11] & 255) << 8) + (NetMan.u.STATUSCODETT2[10] & 255));
                mstFaultGroupF4F5(((NetMan.u.STATUSCODETT2[13] & 255) << 8) + (NetMan.u.STATUSCODETT2[12] & 255));
                mstLockGroupL0L1(((NetMan.u.STATUSCODETT2[15] & 255) << 8) + (NetMan.u.STATUSCODETT2[14] & 255));
                mstLockGroupL2L3(((NetMan.u.STATUSCODETT2[17] & 255) << 8) + (NetMan.u.STATUSCODETT2[16] & 255));
                mstLockGroupL4L5(((NetMan.u.STATUSCODETT2[19] & 255) << 8) + (NetMan.u.STATUSCODETT2[18] & 255));
                mstEventGroupE0E1(((NetMan.u.STATUSCODETT2[21] & 255) << 8) + (NetMan.u.STATUSCODETT2[20] & 255));

                // The cabinet groups reuse the first three SENTRFLAGS values already written for
                // the mps groups.
                mpwCabinetStatusGroup1(NetMan.u.SENTRFLAGS1);
                mpwCabinetStatusGroup2(NetMan.u.SENTRFLAGS2);
                mpwCabinetStatusGroup3(NetMan.u.SENTRFLAGS3);

                // These setters take a byte, so writeInt sign-extends a negative module value; -1
                // is stored as four 0xFF bytes.
                mpwBypassModuleAlarmGroup(NetMan.u.CHAR103);
                mpwPowerModule1AlarmGroup(NetMan.u.CHAR104);
                mpwPowerModule2AlarmGroup(NetMan.u.CHAR105);
                mpwPowerModule3AlarmGroup(NetMan.u.CHAR106);
                mpwPowerModule4AlarmGroup(NetMan.u.CHAR107);
                mpwPowerModule5AlarmGroup(NetMan.u.CHAR108);
                mpwPowerModule6AlarmGroup(NetMan.u.CHAR109);
                mpwPowerModule7AlarmGroup(NetMan.u.CHAR110);

                // Two digit characters become the high and low nibble: '2' and '5' give 0x25 (37).
                mpwBypassModuleStatus(((NetMan.u.PANELDATA[0] - '0') << 4) + NetMan.u.PANELDATA[1] - '0');
                mpwPowerModule1Status(((NetMan.u.PANELDATA[2] - '0') << 4) + NetMan.u.PANELDATA[3] - '0');
                mpwPowerModule2Status(((NetMan.u.PANELDATA[4] - '0') << 4) + NetMan.u.PANELDATA[5] - '0');
                mpwPowerModule3Status(((NetMan.u.PANELDATA[6] - '0') << 4) + NetMan.u.PANELDATA[7] - '0');
                mpwPowerModule4Status(((NetMan.u.PANELDATA[8] - '0') << 4) + NetMan.u.PANELDATA[9] - '0');
                mpwPowerModule5Status(((NetMan.u.PANELDATA[10] - '0') << 4) + NetMan.u.PANELDATA[11] - '0');
                mpwPowerModule6Status(((NetMan.u.PANELDATA[12] - '0') << 4) + NetMan.u.PANELDATA[13] - '0');
                mpwPowerModule7Status(((NetMan.u.PANELDATA[14] - '0') << 4) + NetMan.u.PANELDATA[15] - '0');

                // One int that combines the last command with its status; see mpwCommandResult.
                mpwCommandResult();

                // Flag bits 8, 4, 2 and 1 of STATUSCODE[0] and bits 8, 4 and 2 of STATUSCODE[1]
                // become separate 0/1 ints.
                mduLowInputVoltage((NetMan.u.STATUSCODE[0] & 8) != 0 ? 1 : 0);
                mduHighInputVoltage((NetMan.u.STATUSCODE[0] & 4) != 0 ? 1 : 0);
                mduLowInputCurrent((NetMan.u.STATUSCODE[0] & 2) != 0 ? 1 : 0);
                mduHighInputCurrent((NetMan.u.STATUSCODE[0] & 1) != 0 ? 1 : 0);
                mduPowerFailAux1((NetMan.u.STATUSCODE[1] & 8) != 0 ? 1 : 0);
                mduPowerFailAux2((NetMan.u.STATUSCODE[1] & 4) != 0 ? 1 : 0);
                mduManualBypassActive((NetMan.u.STATUSCODE[1] & 2) != 0 ? 1 : 0);
                // Eight more output statuses come from STATUSCODE[4] to [11] read as digit
                // characters. These 15 ints end the sequential block at exactly offset 1108, where
                // the six address bytes written by physAddress begin.
                for (int i = 0; i < 8; i++) {
                    mduOutputStatus(NetMan.u.STATUSCODE[4 + i] - '0');
                }

                // Unlike the other identity strings, model and UPS software version are rewritten
                // every cycle, at 1242 and 1274.
                upsIdentModel(NetMan.u.UPSMODEL);
                upsIdentUPSSoftwareVersion(NetMan.u.UPSSWVERSION);

                // Receives the open record file right after the software-version write.
                SharedMCMultimetro.updateFDS(fout);

                // Once the configured date has passed, this queues alarm 1 every cycle.
                // AlarmAdderRFC ignores a type that is already active, so the table keeps a single
                // entry.
                if (serviceMainteinance != -1 && System.currentTimeMillis() - serviceMainteinance > 0) {
                    logger.warn("Service mainteinace due, creating alarm and sending SNMP trap");
                    addAlarmRFC((byte) 1, 1);
                    DefaultCommStatus.statusAlarms.add(DefaultCommStatus.VUEvent.SCHEDULED_BATTERY_REPLACEMENT);
                }

                // Hours are counted with integer division, so with hoursDelay 4 the burst fires
                // once 4 full hours have elapsed. Each active RFC alarm is queued again with
                // specific 3, but TrapSender.run drops the type-2 entry.
                if (hoursDelay > 0) {
                    if (hoursDelay <= (System.currentTimeMillis() - lastTrapRecurringSent) / (1000l * 60l * 60l)) {
                        for (int i = 0; i < numAlarms; i++) {
                            trapSenderlist.add(new TrapSender(
                                    alarms[i].type, -1, numAlarms + 1, 6, 3, (int) alarms[i].time));
                        }
                        lastTrapRecurringSent = System.currentTimeMillis();
                        logger.info("Sent trap repeat: {} traps sent", numAlarms);
                    }
                }

                // Traps queued during this cycle, by alarm processing and by the repeat step, go
                // out after this pause. A full cycle therefore takes about 2 s plus processing
                // time.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    logger.error(null, ex);
                }

                for (TrapSender trapS : trapSenderlist) {
                    trapS.run();
                }
                trapSenderlist.clear();
            }

        } catch (Exception ex) {
            // Any exception, including an I/O failure on the record file, ends the updates for
            // good and calls NetMan.end.
            logger.error(null, ex);
            NetMan.end();
            return;
        }
    }

    /**
     * Maps slot addr to a sensor by walking six ONEWIRE records of four bytes each. Byte 0 of a
     * record sets its kind and how many slots it takes: kind 0 takes one (temperature), kind 1 two
     * (temperature, humidity) and kind 2 three (temperature, two digital inputs); other kinds take
     * none. Example: with kinds 1 then 0, slot 0 gives 8, slot 1 gives 9 and slot 2 gives 8. Slots
     * past the last sensor give 0.
     */
    private static byte getSensorType(int addr, VirtualUps vu) {
        int i, p;
        p = 0;
        for (i = 0; i < 6; i++) {
            switch (vu.ONEWIRE[i * 4]) {
                case 0:
                    if (p == addr) {
                        return 8;
                    } // sensor temperature
                    p++;
                    break;
                case 1:
                    if (p == addr) {
                        return 8;
                    } // sensor temperature
                    p++;
                    if (p == addr) {
                        return 9;
                    } // sensor humidity
                    p++;
                    break;
                case 2:
                    if (p == addr) {
                        return 8;
                    } // sensor temperature
                    p++;
                    if (p == addr) {
                        return 12;
                    } // digital input 1
                    p++;
                    if (p == addr) {
                        return 12;
                    } // digital input 2
                    p++;
                    break;
                default:
                    break;
            }
        }
        return 0; // none
    }

    /**
     * Uses the same slot walk. Temperature is bytes 2 and 3 as a 16-bit value; byte 2 keeps its
     * sign and byte 3 is masked, so 0xFF, 0x38 gives -200. Humidity is byte 1. A digital input is
     * bit 0 or bit 1 of byte 1 plus 1, so 1 or 2. An unmatched slot gives -1.
     */
    private static int getSensorValue(int addr, VirtualUps vu) {
        int i, p;
        p = 0;
        for (i = 0; i < 6; i++) {
            switch (vu.ONEWIRE[i * 4]) {
                case 0:
                    if (p == addr) {
                        return vu.ONEWIRE[i * 4 + 2] * 256 + (vu.ONEWIRE[i * 4 + 3] & 0xFF);
                    } // sensor temperature
                    p++;
                    break;
                case 1:
                    if (p == addr) {
                        return vu.ONEWIRE[i * 4 + 2] * 256 + (vu.ONEWIRE[i * 4 + 3] & 0xFF);
                    } // sensor temperature
                    p++;
                    if (p == addr) {
                        return vu.ONEWIRE[i * 4 + 1];
                    } // sensor humidity
                    p++;
                    break;
                case 2:
                    if (p == addr) {
                        return vu.ONEWIRE[i * 4 + 2] * 256 + (vu.ONEWIRE[i * 4 + 3] & 0xFF);
                    } // sensor temperature
                    p++;
                    if (p == addr) {
                        return (vu.ONEWIRE[i * 4 + 1] & 1) + 1;
                    } // digital input 1
                    p++;
                    if (p == addr) {
                        return ((vu.ONEWIRE[i * 4 + 1] >>> 1) & 1) + 1;
                    } // digital input 2
                    p++;
                    break;
                default:
                    break;
            }
        }

        return -1;
        // none
    }

    /**
     * Same walk. Every slot of a record reports 3 when that record's byte 1 is -1 and 1 otherwise;
     * unmatched slots also report 3.
     */
    private static byte getSensorStatus(int addr, VirtualUps vu) {
        int i, p;
        p = 0;
        for (i = 0; i < 6; i++) {
            switch (vu.ONEWIRE[i * 4]) {
                case 0:
                    if (p == addr) {
                        return vu.ONEWIRE[i * 4 + 1] == -1 ? (byte) 3 : (byte) 1;
                    }
                    p++;
                    break;
                case 1:
                    if (p == addr) {
                        return vu.ONEWIRE[i * 4 + 1] == -1 ? (byte) 3 : (byte) 1;
                    }
                    p++; // sensor temperature
                    if (p == addr) {
                        return vu.ONEWIRE[i * 4 + 1] == -1 ? (byte) 3 : (byte) 1;
                    }
                    p++; // sensor humidity
                    break;
                case 2:
                    if (p == addr) {
                        return vu.ONEWIRE[i * 4 + 1] == -1 ? (byte) 3 : (byte) 1;
                    }
                    p++; // sensor temperature
                    if (p == addr) {
                        return vu.ONEWIRE[i * 4 + 1] == -1 ? (byte) 3 : (byte) 1;
                    }
                    p++; // digital input 1
                    if (p == addr) {
                        return vu.ONEWIRE[i * 4 + 1] == -1 ? (byte) 3 : (byte) 1;
                    }
                    p++; // digital input 2
                    break;
                default:
                    break;
            }
        }
        return 3; // none
    }

    public void uptime(long time) throws IOException {
        writeLong(time / 10);
    }

    /**
     * sysName, sysContact and sysLocation write raw bytes at 1114, 1146 and 1178, 32 bytes apart,
     * with no terminator. I/O errors are logged rather than thrown, unlike the int setters.
     */
    public void sysName(byte[] s) {
        try {
            fout.seek(1114);
            fout.write(s);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    public void sysContact(byte[] s) {
        try {
            fout.seek(1146);
            fout.write(s);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    public void sysLocation(byte[] s) {
        try {
            fout.seek(1178);
            fout.write(s);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Normalises to exactly two characters: empty gives 00, a single character is left-padded with
     * 0 (7 gives 07) and longer strings keep their last two (123 gives 23).
     */
    public String adjustLenght(String s) {
        if (s.length() == 0) {
            return "00";
        } else if (s.length() == 1) {
            return "0" + s;
        } else if (s.length() > 2) {
            return s.substring(s.length() - 2);
        }

        return s;
    }

    /**
     * Writes six bytes at 1108: the fixed prefix 00 02 63 followed by bytes 3 to 5 of the given
     * address. The array therefore needs at least six bytes.
     */
    public void physAddress(byte[] s) {
        try {
            fout.seek(1108);
            fout.write(new byte[]{0, 2, 0x63, s[3], s[4], s[5]});
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * The identity slots follow every 32 bytes: manufacturer 1210, model 1242, UPS software 1274,
     * agent software 1306, name 1338 and attached devices 1370.
     */
    public void upsIdentManufacturer(byte[] s) {
        try {
            fout.seek(1210);
            fout.write(s);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Drops trailing spaces but always keeps the first byte. ABC followed by two spaces writes 3
     * bytes, an all-space array writes 1 and an empty array writes nothing.
     */
    public void upsIdentModel(byte[] s) {
        try {
            fout.seek(1242);
            int i = s.length;
            while (i > 1 && s[i - 1] == ' ') {
                i--;
            }
            fout.write(s, 0, i);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    public void upsIdentUPSSoftwareVersion(byte[] s) {
        try {
            fout.seek(1274);
            fout.write(s);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    public void upsIdentAgentSoftwareVersion(byte[] s) {
        try {
            fout.seek(1306);
            fout.write(s);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    public void upsIdentName(byte[] s) {
        try {
            fout.seek(1338);
            fout.write(s);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    public void upsIdentAttachedDevices(byte[] s) {
        try {
            fout.seek(1370);
            fout.write(s);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Eight output-name slots from 1402 to 1626, 32 bytes apart; each ConfigDB value is written as
     * bytes in the platform default charset.
     */
    public void outputNames() {
        try {
            fout.seek(1402);
            fout.write(ConfigDB.get("irms_name0").getBytes());
            fout.seek(1434);
            fout.write(ConfigDB.get("irms_name1").getBytes());
            fout.seek(1466);
            fout.write(ConfigDB.get("irms_name2").getBytes());
            fout.seek(1498);
            fout.write(ConfigDB.get("irms_name3").getBytes());
            fout.seek(1530);
            fout.write(ConfigDB.get("irms_name4").getBytes());
            fout.seek(1562);
            fout.write(ConfigDB.get("irms_name5").getBytes());
            fout.seek(1594);
            fout.write(ConfigDB.get("irms_name6").getBytes());
            fout.seek(1626);
            fout.write(ConfigDB.get("irms_name7").getBytes());
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Slot 1658, 32 bytes before the object id at 1690.
     */
    public void sysDescr(String s) {
        try {
            fout.seek(1658);
            fout.write(s.getBytes());
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Puts the hundreds, tens and units digits of SYS_OBJECT_ID into characters 17 to 19, so 7
     * gives 007 and 1234 gives 234. It then writes all 21 bytes at 1690.
     */
    public void sysObjectId() {
        SYS_OBJECT_ID_BYTES[17] = (byte) ('0' + ((SYS_OBJECT_ID / 100) % 10));
        SYS_OBJECT_ID_BYTES[18] = (byte) ('0' + ((SYS_OBJECT_ID / 10) % 10));
        SYS_OBJECT_ID_BYTES[19] = (byte) ('0' + (SYS_OBJECT_ID % 10));

        try {
            fout.seek(1690);
            fout.write(SYS_OBJECT_ID_BYTES);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Thirteen 0/1 status bytes at offsets 1722 to 1734, one per flag in this fixed order;
     * write(int) stores only the low byte.
     */
    public void writeBacnet() {
        try {
            fout.seek(1722);
            fout.write(NetMan.u.LINEPRESENT ? 1 : 0);
            fout.write(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS) ? 1 : 0);
            fout.write(NetMan.u.BATTERYWORK ? 1 : 0);
            fout.write(NetMan.u.BATTERYLOW ? 1 : 0);
            fout.write(NetMan.u.UPSLOCK ? 1 : 0);
            fout.write(NetMan.u.UPSFAILURE ? 1 : 0);
            fout.write(NetMan.u.ALARMOVERLOAD ? 1 : 0);
            fout.write(NetMan.u.ALARMTEMPERATUR ? 1 : 0);
            fout.write(DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD) ? 1 : 0);
            fout.write(NetMan.u.REPLACEBATTERY ? 1 : 0);
            fout.write(NetMan.u.SHUTDOWNACTIVE ? 1 : 0);
            fout.write(NetMan.u.SHUTDOWNIMMIN ? 1 : 0);
            fout.write(NetMan.commLost ? 1 : 0);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * All the int setters from here on write at the current file pointer through writeInt. Only
     * the call order in run decides where a value lands, so adding or dropping a call shifts every
     * later field.
     */
    public void upsBatteryStatus(int value) throws IOException {
        writeInt(value);
    }

    public void upsSecondsOnBattery(int value) throws IOException {
        writeInt(value);
    }

    public void upsEstimatedMinutesRemaining(int value) throws IOException {
        writeInt(value);
    }

    public void upsEstimatedChargeRemaining(int value) throws IOException {
        writeInt(value);
    }

    public void upsBatteryVoltage(int value) throws IOException {
        writeInt(value);
    }

    public void upsBatteryCurrent(int value) throws IOException {
        writeInt(value);
    }

    public void upsBatteryTemperature(int value) throws IOException {
        writeInt(value);
    }

    public void upsInputLineBads(int value) throws IOException {
        writeInt(value);
    }

    public void upsInputNumLines(int value) throws IOException {
        writeInt(value);
    }

    /**
     * Pair setters write the line index before the value, 8 bytes per call.
     */
    public void upsInputFrequency(int line, int value) throws IOException {
        writeInt(line);
        writeInt(value);
    }

    public void upsInputVoltage(int line, int value) throws IOException {
        writeInt(line);
        writeInt(value);
    }

    public void upsInputCurrent(int line, int value) throws IOException {
        writeInt(line);
        writeInt(value);
    }

    public void upsOutputSource(int value) throws IOException {
        writeInt(value);
    }

    public void upsOutputFrequency(int value) throws IOException {
        writeInt(value);
    }

    public void upsOutputNumLines(int value) throws IOException {
        writeInt(value);
    }

    public void upsOutputVoltage(int line, int value) throws IOException {
        writeInt(line);
        writeInt(value);
    }

    public void upsOutputCurrent(int line, int value) throws IOException {
        writeInt(line);
        writeInt(value);
    }

    public void upsOutputPower(int line, int value) throws IOException {
        writeInt(line);
        writeInt(value);
    }

    public void upsOutputPercentLoad(int line, int value) throws IOException {
        writeInt(line);
        writeInt(value);
    }

    public void upsBypassFrequency(int value) throws IOException {
        writeInt(value);
    }

    public void upsBypassNumLines(int value) throws IOException {
        writeInt(value);
    }

    public void upsBypassVoltage(int line, int value) throws IOException {
        writeInt(line);
        writeInt(value);
    }

    public void upsBypassCurrent(int line, int value) throws IOException {
        writeInt(line);
        writeInt(value);
    }

    public void upsBypassPower(int line, int value) throws IOException {
        writeInt(line);
        writeInt(value);
    }

    /**
     * rfc goes in the low byte and riello in the byte above it: counts 3 and 2 give 0x0203 (515).
     */
    public void upsAlarmPresent(int rfc, int riello) throws IOException {
        writeInt((riello << 8) + rfc);
    }

    /**
     * Four bytes, least significant first: 0x01020304 is stored as 04 03 02 01, and -1 as four
     * 0xFF bytes.
     */
    public void writeInt(int val) throws IOException {
        fout.writeByte((val) & 0xFF);
        fout.writeByte((val >>> 8) & 0xFF);
        fout.writeByte((val >>> 16) & 0xFF);
        fout.writeByte((val >>> 24) & 0xFF);
    }

    /**
     * Sends a kind-0 datagram describing one table slot. Byte 1 is the 1-based slot and byte 2 the
     * table (callers pass 0 for alarms, 1 for alarmRiello). Bytes 5-8 hold the alarm type and 9-12
     * the low 32 bits of its time, both little-endian. An emptied slot is sent as type -1 with
     * time 0.
     */
    public void updateAlarm(int i, int proprietario, int oid, long time) {
        DatagramPacket pack;
        byte[] buf = new byte[35];

        buf[0] = 0;

        buf[1] = (byte) (i & 0xFF);
        buf[2] = (byte) proprietario;
        buf[5] = (byte) ((oid) & 0xFF);
        buf[6] = (byte) ((oid >>> 8) & 0xFF);
        buf[7] = (byte) ((oid >>> 16) & 0xFF);
        buf[8] = (byte) ((oid >>> 24) & 0xFF);
        buf[9] = (byte) ((time) & 0xFF);
        buf[10] = (byte) ((time >>> 8) & 0xFF);
        buf[11] = (byte) ((time >>> 16) & 0xFF);
        buf[12] = (byte) ((time >>> 24) & 0xFF);

        pack = new DatagramPacket(buf, 35);
        try {
            // Every datagram built in this class goes to port 30000 on the local host through the
            // static socket.
            pack.setAddress(InetAddress.getLocalHost());
            pack.setPort(30000);
            socket.send(pack);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Kind-4 datagram with no payload; the other 34 bytes stay zero.
     */
    public void testCompleted() {
        DatagramPacket pack;
        byte[] buf = new byte[35];

        buf[0] = 4;

        pack = new DatagramPacket(buf, 35);
        try {
            pack.setAddress(InetAddress.getLocalHost());
            pack.setPort(30000);
            socket.send(pack);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Kind 3: minutes remaining in bytes 1-4 and seconds on battery in bytes 5-8, both
     * little-endian.
     */
    public static void sendAlarmOnBattery(int upsEstimatedMinutesRemaining, int upsSecondsOnBattery) {
        DatagramPacket pack;
        byte[] buf = new byte[35];

        buf[0] = 3;

        buf[1] = (byte) (upsEstimatedMinutesRemaining & 0xFF);
        buf[2] = (byte) ((upsEstimatedMinutesRemaining >>> 8) & 0xFF);
        buf[3] = (byte) ((upsEstimatedMinutesRemaining >>> 16) & 0xFF);
        buf[4] = (byte) ((upsEstimatedMinutesRemaining >>> 24) & 0xFF);
        buf[5] = (byte) ((upsSecondsOnBattery) & 0xFF);
        buf[6] = (byte) ((upsSecondsOnBattery >>> 8) & 0xFF);
        buf[7] = (byte) ((upsSecondsOnBattery >>> 16) & 0xFF);
        buf[8] = (byte) ((upsSecondsOnBattery >>> 24) & 0xFF);

        pack = new DatagramPacket(buf, 35);
        try {
            pack.setAddress(InetAddress.getLocalHost());
            pack.setPort(30000);
            socket.send(pack);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Kind 1 (added) and kind 2 (removed) share one layout: the low byte of the RFC type at 5, the
     * low byte of the second-table id at 7 (-1 becomes 0xFF) and the count at 9.
     */
    public static void sendAlarmAdded(int id, int idriello, int numAlarm) {
        DatagramPacket pack;
        byte[] buf = new byte[35];

        buf[0] = 1;

        buf[5] = (byte) (id & 0xFF);
        buf[7] = (byte) (idriello & 0xFF);
        buf[9] = (byte) numAlarm;

        pack = new DatagramPacket(buf, 35);
        try {
            pack.setAddress(InetAddress.getLocalHost());
            pack.setPort(30000);
            // Creates an unbound socket if the listener has not yet set the shared one, and keeps
            // it in the static field.
            if (socket == null) {
                socket = new DatagramSocket();
            }
            socket.send(pack);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    public static void sendAlarmRemoved(int id, int idriello, int numAlarm) {
        DatagramPacket pack;
        byte[] buf = new byte[35];

        buf[0] = 2;

        buf[5] = (byte) (id & 0xFF);
        buf[7] = (byte) (idriello & 0xFF);
        buf[9] = (byte) numAlarm;

        pack = new DatagramPacket(buf, 35);
        try {
            pack.setAddress(InetAddress.getLocalHost());
            pack.setPort(30000);
            if (socket == null) {
                socket = new DatagramSocket();
            }
            socket.send(pack);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    public static void sendAlarmRiello(int alarmtype, int generic, int specific, int timestamp) {
        DatagramPacket pack;
        byte[] buf = new byte[35];

        buf[0] = 5;

        buf[1] = (byte) (timestamp & 0xFF);
        buf[2] = (byte) ((timestamp >>> 8) & 0xFF);
        buf[3] = (byte) ((timestamp >>> 16) & 0xFF);
        buf[4] = (byte) ((timestamp >>> 24) & 0xFF);

        buf[5] = (byte) (alarmtype & 0xFF);
        buf[6] = (byte) ((alarmtype >>> 8) & 0xFF);

        buf[7] = (byte) (specific & 0xFF);

        pack = new DatagramPacket(buf, 35);
        try {
            pack.setAddress(InetAddress.getLocalHost());
            pack.setPort(30000);
            socket.send(pack);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Number of active entries in alarms and alarmRiello. The next addition goes at this index,
     * and both values feed upsAlarmPresent.
     */
    byte numAlarms = 0, numRielloAlarms = 0;
    /**
     * Scratch for computed values inside run before they are written.
     */
    int val;
    final String lock = "";
    long puntatore = 0L;
    /**
     * Maintenance due time in millis, or -1 when the setting could not be read.
     */
    long serviceMainteinance = -1L;
    /**
     * Opened by run; the writer methods use it directly, so none of them may run before run has
     * opened it.
     */
    RandomAccessFile fout;

    public void solWait(boolean b) {
    }

    public void solFault(boolean b) {
    }

    public void solPermanentFault(boolean b) {
    }

    public void syncroBad(boolean b) {
    }

    public void overloadT(boolean b) {
    }

    public void xtsFail(boolean b) {
    }

    public void transAct(boolean b) {
    }

    public void source1Bad(boolean b) {
    }

    public void source2Bad(boolean b) {
    }

    private void multiswitchIdentNunits(int value) throws IOException {
        writeInt(value);
    }

    private void multiswitchConfigNlines(int value) throws IOException {
        writeInt(value);
    }

    private void multiswitchThresholdI(int value) throws IOException {
        writeInt(value);
    }

    private void multiswitchThresholdHole(int value) throws IOException {
        writeInt(value);
    }

    private void multiswitchStatusMonitoredMachine(int value) throws IOException {
        writeInt(value);
    }

    private void multiswitchStatusMonitoredIsPresent(int value) throws IOException {
        writeInt(value);
    }

    private void multiswitchStatusMonitoredIsOk(int value) throws IOException {
        writeInt(value);
    }

    private void lineAStatus(int value) throws IOException {
        writeInt(value);
    }

    private void lineBStatus(int value) throws IOException {
        writeInt(value);
    }

    private void lineAFrequency(int value) throws IOException {
        writeInt(value);
    }

    private void lineBFrequency(int value) throws IOException {
        writeInt(value);
    }

    private void lineAVoltage(int value) throws IOException {
        writeInt(value);
    }

    private void lineBVoltage(int value) throws IOException {
        writeInt(value);
    }

    private void linePhaseDifference(int value) throws IOException {
        writeInt(value);
    }

    private void lineAHole(int value) throws IOException {
        writeInt(value);
    }

    private void lineBHole(int value) throws IOException {
        writeInt(value);
    }

    /**
     * The irms setters take a line argument but write only the value; where it lands comes from
     * call order.
     */
    private void irmsOutputCurrent(int line, int value) throws IOException {
        writeInt(value);
    }

    private void irmsOutputLoad(int line, int value) throws IOException {
        writeInt(value);
    }

    private void irmsOutputDisabled(int line, int value) throws IOException {
        writeInt(value);
    }

    private void irmsOutputSource(int line, int value) throws IOException {
        writeInt(value);
    }

    private void irmsOutputOverload(int line, int value) throws IOException {
        writeInt(value);
    }

    private void irmsOutputReboot(int line, int value) throws IOException {
        writeInt(value);
    }

    private void sensorType(int value) throws IOException {
        writeInt(value);
    }

    private void sensorValue(int value) throws IOException {
        writeInt(value);
    }

    private void sensorStatus(int value) throws IOException {
        writeInt(value);
    }

    private void rupsIdentIOConfiguration(int value) throws IOException {
        writeInt(value);
    }

    private void rupsIdentUpsType(int value) throws IOException {
        writeInt(value);
    }

    private void rupsIdentNominalPowerVA(int value) throws IOException {
        writeInt(value);
    }

    private void rupsIdentNominalPowerW(int value) throws IOException {
        writeInt(value);
    }

    private void rupsIdentBatteryVoltage(int value) throws IOException {
        writeInt(value);
    }

    private void rupsIdentBatteryCapacity(int value) throws IOException {
        writeInt(value);
    }

    private void rupsIdentOutputVoltage(int value) throws IOException {
        writeInt(value);
    }

    private void rupsIdentOutputFrequency(int value) throws IOException {
        writeInt(value);
    }

    private void rupsBatteryPositiveVoltage(int value) throws IOException {
        writeInt(value);
    }

    private void rupsBatteryNegativeVoltage(int value) throws IOException {
        writeInt(value);
    }

    private void rupsBatteryPositiveCurrent(int value) throws IOException {
        writeInt(value);
    }

    private void rupsBatteryNegativeCurrent(int value) throws IOException {
        writeInt(value);
    }

    /**
     * Written as int 1 while charging, 0 otherwise.
     */
    private void rupsIsCharging(boolean charging) throws IOException {
        writeInt(charging ? 1 : 0);
    }

    /**
     * Ignores line like the irms setters; the three peak currents land in call order.
     */
    private void rupsOutputPeakCurrent(int line, int value) throws IOException {
        writeInt(value);
    }

    private void rupsSystemTemperature(int value) throws IOException {
        writeInt(value);
    }

    private void rupsPowerTemperature1(int value) throws IOException {
        writeInt(value);
    }

    private void rupsPowerTemperature2(int value) throws IOException {
        writeInt(value);
    }

    private void rupsPowerTemperature3(int value) throws IOException {
        writeInt(value);
    }

    private void rupsChargerTemperature(int value) throws IOException {
        writeInt(value);
    }

    private void rupsBatteryPositiveTemperature(int value) throws IOException {
        writeInt(value);
    }

    private void rupsBatteryNegativeTemperature(int value) throws IOException {
        writeInt(value);
    }

    private void rupsBatteryExternalTemperature(int value) throws IOException {
        writeInt(value);
    }

    private void mpsAlarmGroupS(int value) throws IOException {
        writeInt(value);
    }

    private void mpsAlarmGroupC(int value) throws IOException {
        writeInt(value);
    }

    private void mpsAlarmGroupB(int value) throws IOException {
        writeInt(value);
    }

    private void mpsAlarmGroupR(int value) throws IOException {
        writeInt(value);
    }

    private void mpsAlarmGroupRI(int value) throws IOException {
        writeInt(value);
    }

    private void mpsAlarmGroupI(int value) throws IOException {
        writeInt(value);
    }

    private void mpsAlarmGroupA0(int value) throws IOException {
        writeInt(value);
    }

    private void mpsAlarmGroupA1(int value) throws IOException {
        writeInt(value);
    }

    private void mpsAlarmGroupA2(int value) throws IOException {
        writeInt(value);
    }

    private void mpsAlarmGroupA3(int value) throws IOException {
        writeInt(value);
    }

    private void mpsAlarmGroupA4(int value) throws IOException {
        writeInt(value);
    }

    private void mpsAlarmGroupA5(int value) throws IOException {
        writeInt(value);
    }

    private void mstWarningGroupW0W1(int value) throws IOException {
        writeInt(value);
    }

    private void mstAnomalyGroupA0A1(int value) throws IOException {
        writeInt(value);
    }

    private void mstAnomalyGroupA2A3(int value) throws IOException {
        writeInt(value);
    }

    private void mstAnomalyGroupA4A5(int value) throws IOException {
        writeInt(value);
    }

    private void mstFaultGroupF0F1(int value) throws IOException {
        writeInt(value);
    }

    private void mstFaultGroupF2F3(int value) throws IOException {
        writeInt(value);
    }

    private void mstFaultGroupF4F5(int value) throws IOException {
        writeInt(value);
    }

    private void mstLockGroupL0L1(int value) throws IOException {
        writeInt(value);
    }

    private void mstLockGroupL2L3(int value) throws IOException {
        writeInt(value);
    }

    private void mstLockGroupL4L5(int value) throws IOException {
        writeInt(value);
    }

    private void mstEventGroupE0E1(int value) throws IOException {
        writeInt(value);
    }

    private void mpwCabinetStatusGroup1(int value) throws IOException {
        writeInt(value);
    }

    private void mpwCabinetStatusGroup2(int value) throws IOException {
        writeInt(value);
    }

    private void mpwCabinetStatusGroup3(int value) throws IOException {
        writeInt(value);
    }

    private void mpwBypassModuleAlarmGroup(byte value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule1AlarmGroup(byte value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule2AlarmGroup(byte value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule3AlarmGroup(byte value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule4AlarmGroup(byte value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule5AlarmGroup(byte value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule6AlarmGroup(byte value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule7AlarmGroup(byte value) throws IOException {
        writeInt(value);
    }

    private void mpwBypassModuleStatus(int value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule1Status(int value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule2Status(int value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule3Status(int value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule4Status(int value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule5Status(int value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule6Status(int value) throws IOException {
        writeInt(value);
    }

    private void mpwPowerModule7Status(int value) throws IOException {
        writeInt(value);
    }

    /**
     * Encodes the last command as status*256 + command. On GPSER3, commands 1, 2, 3 and 0x16 use
     * their stored status, so command 2 with status 3 gives 770, and the others give 256 +
     * command. On other models a filtered command gives 256 + command, 6 and 7 use their stored
     * status, 0-3 give 0 and the rest give 256 + command.
     */
    private void mpwCommandResult() throws IOException {
        int i;

        if (NetMan.isGPSER3()) {
            switch (ModbusPDU.lastCommand) {
                case 1:
                case 2:
                case 3:
                case 0x16:
                    i = ModbusPDU.commandStatus[ModbusPDU.lastCommand] * 256 + ModbusPDU.lastCommand;
                    break;

                default:
                    i = 256 + ModbusPDU.lastCommand;
                    break;
            }
        } else {
            if (Modbus.filteredField) {
                i = 256 + Modbus.lastCommandSHOW;
            } else {
                switch (Modbus.lastCommandSHOW) {
                    case 6:
                    case 7:
                        i = Modbus.commandStatus[Modbus.lastCommandSHOW] * 256 + Modbus.lastCommandSHOW;
                        break;

                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        i = 0;
                        break;

                    default:
                        i = 256 + Modbus.lastCommandSHOW;
                        break;
                }
            }
        }
        writeInt(i);
    }
    /**
     * Set to -1 in the constructor and returned by getupsShutdownAfterDelay.
     */
    int shutdownafterdelay;

    /**
     * Handles one UPS event in three steps. First, sensor events send a trap at once (not queued)
     * with type 1000 plus the sensor number and a rise/fall code. Then GPSER3 models below UPSTYPE
     * '7' send the current STS status trap for any event. Otherwise a few events queue alarm
     * changes, and PDU units send the current MDU status trap.
     */
    @Override
    public void processEvent(DefaultCommStatus.VUEvent event, boolean rise) {
        switch (event) {
            // Specific codes come in rise/fall pairs: temperature high 1/2, temperature low 3/4,
            // digital input 5/6, humidity high 7/8 and humidity low 9/10. The timestamp is the
            // wall-clock millis narrowed to int, and type 1003 leaves sendTrap as a kind-5
            // datagram of type 503.
            case ENV_TEMP_HIGH_1:
                sendTrap(1000 + 1, 1000 + 1, numRielloAlarms, 6, rise ? 1 : 2, (int) System.currentTimeMillis());
                break;
            case ENV_TEMP_HIGH_2:
                sendTrap(1000 + 2, 1000 + 2, numRielloAlarms, 6, rise ? 1 : 2, (int) System.currentTimeMillis());
                break;
            case ENV_TEMP_HIGH_3:
                sendTrap(1000 + 3, 1000 + 3, numRielloAlarms, 6, rise ? 1 : 2, (int) System.currentTimeMillis());
                break;
            case ENV_TEMP_HIGH_4:
                sendTrap(1000 + 4, 1000 + 4, numRielloAlarms, 6, rise ? 1 : 2, (int) System.currentTimeMillis());
                break;
            case ENV_TEMP_HIGH_5:
                sendTrap(1000 + 5, 1000 + 5, numRielloAlarms, 6, rise ? 1 : 2, (int) System.currentTimeMillis());
                break;
            case ENV_TEMP_HIGH_6:
                sendTrap(1000 + 6, 1000 + 6, numRielloAlarms, 6, rise ? 1 : 2, (int) System.currentTimeMillis());
                break;
            case ENV_TEMP_LOW_1:
                sendTrap(1000 + 1, 1000 + 1, numRielloAlarms, 6, rise ? 3 : 4, (int) System.currentTimeMillis());
                break;
            case ENV_TEMP_LOW_2:
                sendTrap(1000 + 2, 1000 + 2, numRielloAlarms, 6, rise ? 3 : 4, (int) System.currentTimeMillis());
                break;
            case ENV_TEMP_LOW_3:
                sendTrap(1000 + 3, 1000 + 3, numRielloAlarms, 6, rise ? 3 : 4, (int) System.currentTimeMillis());
                break;
            case ENV_TEMP_LOW_4:
                sendTrap(1000 + 4, 1000 + 4, numRielloAlarms, 6, rise ? 3 : 4, (int) System.currentTimeMillis());
                break;
            case ENV_TEMP_LOW_5:
                sendTrap(1000 + 5, 1000 + 5, numRielloAlarms, 6, rise ? 3 : 4, (int) System.currentTimeMillis());
                break;
            case ENV_TEMP_LOW_6:
                sendTrap(1000 + 6, 1000 + 6, numRielloAlarms, 6, rise ? 3 : 4, (int) System.currentTimeMillis());
                break;
            case ENV_IO_1:
                sendTrap(1000 + 1, 1000 + 1, numRielloAlarms, 6, rise ? 5 : 6, (int) System.currentTimeMillis());
                break;
            case ENV_IO_2:
                sendTrap(1000 + 2, 1000 + 2, numRielloAlarms, 6, rise ? 5 : 6, (int) System.currentTimeMillis());
                break;
            case ENV_IO_3:
                sendTrap(1000 + 3, 1000 + 3, numRielloAlarms, 6, rise ? 5 : 6, (int) System.currentTimeMillis());
                break;
            case ENV_IO_4:
                sendTrap(1000 + 4, 1000 + 4, numRielloAlarms, 6, rise ? 5 : 6, (int) System.currentTimeMillis());
                break;
            case ENV_IO_5:
                sendTrap(1000 + 5, 1000 + 5, numRielloAlarms, 6, rise ? 5 : 6, (int) System.currentTimeMillis());
                break;
            case ENV_IO_6:
                sendTrap(1000 + 6, 1000 + 6, numRielloAlarms, 6, rise ? 5 : 6, (int) System.currentTimeMillis());
                break;
            case ENV_HUM_HIG_1:
                sendTrap(1000 + 1, 1000 + 1, numRielloAlarms, 6, rise ? 7 : 8, (int) System.currentTimeMillis());
                break;
            case ENV_HUM_HIG_2:
                sendTrap(1000 + 2, 1000 + 2, numRielloAlarms, 6, rise ? 7 : 8, (int) System.currentTimeMillis());
                break;
            case ENV_HUM_HIG_3:
                sendTrap(1000 + 3, 1000 + 3, numRielloAlarms, 6, rise ? 7 : 8, (int) System.currentTimeMillis());
                break;
            case ENV_HUM_HIG_4:
                sendTrap(1000 + 4, 1000 + 4, numRielloAlarms, 6, rise ? 7 : 8, (int) System.currentTimeMillis());
                break;
            case ENV_HUM_HIG_5:
                sendTrap(1000 + 5, 1000 + 5, numRielloAlarms, 6, rise ? 7 : 8, (int) System.currentTimeMillis());
                break;
            case ENV_HUM_HIG_6:
                sendTrap(1000 + 6, 1000 + 6, numRielloAlarms, 6, rise ? 7 : 8, (int) System.currentTimeMillis());
                break;
            case ENV_HUM_LOW_1:
                sendTrap(1000 + 1, 1000 + 1, numRielloAlarms, 6, rise ? 9 : 10, (int) System.currentTimeMillis());
                break;
            case ENV_HUM_LOW_2:
                sendTrap(1000 + 2, 1000 + 2, numRielloAlarms, 6, rise ? 9 : 10, (int) System.currentTimeMillis());
                break;
            case ENV_HUM_LOW_3:
                sendTrap(1000 + 3, 1000 + 3, numRielloAlarms, 6, rise ? 9 : 10, (int) System.currentTimeMillis());
                break;
            case ENV_HUM_LOW_4:
                sendTrap(1000 + 4, 1000 + 4, numRielloAlarms, 6, rise ? 9 : 10, (int) System.currentTimeMillis());
                break;
            case ENV_HUM_LOW_5:
                sendTrap(1000 + 5, 1000 + 5, numRielloAlarms, 6, rise ? 9 : 10, (int) System.currentTimeMillis());
                break;
            case ENV_HUM_LOW_6:
                sendTrap(1000 + 6, 1000 + 6, numRielloAlarms, 6, rise ? 9 : 10, (int) System.currentTimeMillis());
                break;
        }

        // The status trap goes out whatever the event was, checked in the order anomaly, fault,
        // lock, then normal.
        if (NetMan.isGPSER3() && NetMan.u.UPSTYPE < '7') {
            if (DefaultCommStatus.stsStatus == DefaultCommStatus.MDUSTATUS.ANOMALY) {
                stsAnomaly();
            } else if (DefaultCommStatus.stsStatus == DefaultCommStatus.MDUSTATUS.FAULT) {
                stsFault();
            } else if (DefaultCommStatus.stsStatus == DefaultCommStatus.MDUSTATUS.LOCK) {
                stsLock();
            } else {
                stsNormal();
            }
        } else {

            // Only these six events change the alarm tables here. The third argument of
            // manageAlarmRFC is the id carried in the trap, -1 when there is none.
            switch (event) {
                case INPUT_BAD:
                    manageAlarmRFC(rise, 6, -1);
                    break;
                case OUTPUT_BAD:
                    manageAlarmRFC(rise, 7, -1);
                    break;
                case CHARGER_FAIL:
                    manageAlarmRFC(rise, 13, -1);
                    break;
                case SHUTDOWN_ACTIVE_UPS:
                    manageAlarmRiello(rise, 4);
                    break;
                case SHUTDOWN_IMMINENT_UPS:
                    manageAlarmRiello(rise, 11);
                    break;
                case BYPASS_BAD:
                    manageAlarmRFC(rise, 10, 10);
                    manageAlarmRiello(rise, 10);
                    break;
            }
            // The manual-bypass flag is checked only after anomaly, fault and lock, so those
            // states take precedence.
            if (NetMan.isPDU()) {

                if (DefaultCommStatus.mduStatus == DefaultCommStatus.MDUSTATUS.ANOMALY) {
                    mduAnomaly();
                } else if (DefaultCommStatus.mduStatus == DefaultCommStatus.MDUSTATUS.FAULT) {
                    mduFault();
                } else if (DefaultCommStatus.mduStatus == DefaultCommStatus.MDUSTATUS.LOCK) {
                    mduLock();
                } else if (DefaultCommStatus.mduManualBypass) {
                    mduManualBypass();
                } else {
                    mduNormal();
                }
            }
        }
    }

    @Override
    // stubbed
    public void processState(DefaultCommStatus.VUState event, boolean rise) {
    }

    private void mduLowInputVoltage(int value) throws IOException {
        writeInt(value);
    }

    private void mduHighInputVoltage(int value) throws IOException {
        writeInt(value);
    }

    private void mduLowInputCurrent(int value) throws IOException {
        writeInt(value);
    }

    private void mduHighInputCurrent(int value) throws IOException {
        writeInt(value);
    }

    private void mduPowerFailAux1(int value) throws IOException {
        writeInt(value);
    }

    private void mduPowerFailAux2(int value) throws IOException {
        writeInt(value);
    }

    private void mduManualBypassActive(int value) throws IOException {
        writeInt(value);
    }

    private void mduOutputStatus(int status) throws IOException {
        writeInt(status);
    }

    /**
     * One table slot. Type -1 marks it empty; setAlarm stamps time as millis since
     * NetMan.startTime, or 0 for an empty slot. Because of that stamp, the shifting code copies
     * time back after calling it.
     */
    private class Alarm {

        byte type;
        long time;

        Alarm(byte type) {
            setAlarm(type);
        }

        public void setAlarm(byte type) {
            this.type = type;
            time = System.currentTimeMillis() - NetMan.startTime;
            if (type == -1) {
                time = 0;
            }
        }

        public boolean equals(Alarm a) {
            return this.type == a.type;
        }
    }

    /**
     * Ten slots each; indexes below the matching count are active and the rest hold type -1.
     */
    Alarm alarms[] = new Alarm[10];
    Alarm alarmRiello[] = new Alarm[10];

    /**
     * Deferred addition created by addAlarmRFC and applied by the update loop inside its
     * synchronized block.
     */
    private class AlarmAdderRFC {

        byte type;
        int typeRiello;

        public AlarmAdderRFC(byte type, int typeRiello) {
            this.type = type;
            this.typeRiello = typeRiello;
        }

        /**
         * Does nothing if the type is already active. When all 10 slots are used, the count is
         * pulled back to 9, so the new alarm replaces the last slot and the count returns to 10.
         * It then stamps the slot, sends a kind-0 update for slot numAlarms + 1 and queues an
         * added trap (specific 3).
         */
        void run() {
            boolean found = false;

            if (numAlarms != 0) {
                for (int i = 0; i < numAlarms; i++) {
                    if (alarms[i].type == type) {
                        found = true;
                    }
                }
                if (found) {
                    return;
                }
            }
            if (numAlarms == alarms.length) {
                numAlarms = (byte) (alarms.length - 1);
            }

            alarms[numAlarms].setAlarm(type);
            logger.info("Update alarm {} with type {} and time {}", numAlarms, type, alarms[numAlarms].time);
            updateAlarm(numAlarms + 1, 0, type, alarms[numAlarms].time);
            trapSenderlist.add(new TrapSender(type, typeRiello, numAlarms + 1, 6, 3, (int) System.currentTimeMillis()));
            numAlarms++;
        }
    }

    private class AlarmRemoverRFC {

        byte type;
        int typeRiello;

        public AlarmRemoverRFC(byte type, int typeRiello) {
            this.type = type;
            this.typeRiello = typeRiello;
        }

        /**
         * Finds the first slot holding the type and shifts every later entry down one, copying
         * time because setAlarm restamps it. It clears the old last slot and sends a kind-0 update
         * for each slot it touched. Example: removing B from [A, B, C] updates slot 2 (now C) and
         * slot 3 (empty), leaves 2 alarms and queues a removed trap numbered 3. A type that is not
         * present changes nothing and queues no trap.
         */
        void run() {
            boolean found = false;
            for (int i = 0; i < numAlarms; i++) {
                if (alarms[i].type == type) {
                    found = true;
                }
                // Logged for each slot examined, including the slots before the match.
                logger.info("Removing alarm {}", i);

                if (found) {
                    for (int j = i; j < numAlarms; j++) {
                        if (j == numAlarms - 1) {
                            alarms[j].setAlarm((byte) -1);
                            updateAlarm(j + 1, 0, -1, 0);
                            continue;
                        }
                        alarms[j].setAlarm(alarms[j + 1].type);
                        alarms[j].time = alarms[j + 1].time;

                        if (alarms[j].type == -1) {
                            updateAlarm(j + 1, 0, -1, 0);
                        } else {
                            updateAlarm(j + 1, 0, alarms[j].type, alarms[j].time);
                        }
                    }
                    numAlarms--;
                    trapSenderlist.add(new TrapSender(type, typeRiello, numAlarms + 1, 6, 4, (int) System.currentTimeMillis()));
                    return;
                }
            }
        }
    }

    /**
     * Deferred trap; run passes the stored arguments to the static sendTrap after the loop's
     * sleep.
     */
    private class TrapSender {

        int alarmType;
        int alarmTypeRiello;
        int numAlarm;
        int generic;
        int specific;
        int timeStamp;

        public TrapSender(int alarmType, int alarmTypeRiello, int numAlarm, int generic, int specific, int timeStamp) {
            this.alarmType = alarmType;
            this.alarmTypeRiello = alarmTypeRiello;
            this.numAlarm = numAlarm;
            this.generic = generic;
            this.specific = specific;
            this.timeStamp = timeStamp;
        }

        public void run() {
            try {
                // Added traps (specific 3) for type 2 are dropped here, and BatteryTrap sends the
                // on-battery notice instead; the removal for type 2 still goes out.
                if (alarmType != 2 || specific != 3) {
                    sendTrap(alarmType, alarmTypeRiello, numAlarm, generic, specific, timeStamp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    ArrayList<AlarmAdderRFC> alarmAddersRFC;
    ArrayList<AlarmRemoverRFC> alarmRemoverRFC;
    ArrayList<TrapSender> trapSenderlist;

    /**
     * Synchronized so callback threads append only while run's synchronized block is not iterating
     * the queues.
     */
    private synchronized void addAlarmRFC(byte type, int typeRiello) {
        alarmAddersRFC.add(new AlarmAdderRFC(type, typeRiello));
    }

    private synchronized void removeAlarmRFC(int type, int typeRiello) {
        alarmRemoverRFC.add(new AlarmRemoverRFC((byte) type, typeRiello));
    }

    private class AlarmAdderRiello {

        byte type;

        public AlarmAdderRiello(byte type) {
            this.type = type;
        }

        /**
         * Same as the RFC adder but for alarmRiello: updates use table id 1, and no trap is
         * queued.
         */
        void run() {
            boolean found = false;

            if (numRielloAlarms != 0) {
                for (int i = 0; i < numRielloAlarms; i++) {
                    if (alarmRiello[i].type == type) {
                        found = true;
                    }
                }
                if (found) {
                    return;
                }
            }
            if (numRielloAlarms == alarmRiello.length) {
                numRielloAlarms = (byte) (alarmRiello.length - 1);
            }

            alarmRiello[numRielloAlarms].setAlarm(type);
            updateAlarm(numRielloAlarms + 1, 1, type, alarmRiello[numRielloAlarms].time);
            numRielloAlarms++;
        }
    }
    ArrayList<AlarmAdderRiello> alarmAddersRiello;

    private class AlarmRemoverRiello {

        byte type;

        public AlarmRemoverRiello(byte type) {
            this.type = type;
        }

        /**
         * Same shifting removal as AlarmRemoverRFC, on alarmRiello with table id 1, with no trap
         * and no logging.
         */
        void run() {
            boolean found = false;

            for (int i = 0; i < numRielloAlarms; i++) {
                if (alarmRiello[i].type == type) {
                    found = true;
                }
                if (found) {
                    for (int j = i; j < numRielloAlarms; j++) {
                        if (j == numRielloAlarms - 1) {
                            alarmRiello[j].setAlarm((byte) -1);
                            updateAlarm(j + 1, 1, -1, 0);
                            continue;
                        }
                        alarmRiello[j].setAlarm(alarmRiello[j + 1].type);
                        alarmRiello[j].time = alarmRiello[j + 1].time;
                        if (alarmRiello[j].type == -1) {
                            updateAlarm(j + 1, 1, -1, 0);
                        } else {
                            updateAlarm(j + 1, 1, alarmRiello[j].type, alarmRiello[j].time);
                        }
                    }
                    numRielloAlarms--;
                    return;
                }
            }
        }
    }
    ArrayList<AlarmRemoverRiello> alarmRemoverRiello;

    private synchronized void addAlarmRiello(byte type) {
        alarmAddersRiello.add(new AlarmAdderRiello(type));
    }

    private synchronized void removeAlarmRiello(int type) {
        alarmRemoverRiello.add(new AlarmRemoverRiello((byte) type));
    }

    /**
     * true queues an addition and false a removal; the RFC type is narrowed to a byte.
     */
    private void manageAlarmRFC(boolean b, int alarmType, int alarmRiello) {
        try {
            if (b) {
                addAlarmRFC((byte) alarmType, alarmRiello);
            } else {
                removeAlarmRFC(alarmType, alarmRiello);
            }
        } catch (Exception e) {
            logger.error(null, e);
        }
    }

    private void manageAlarmRiello(boolean b, int alarmType) {
        try {
            if (b) {
                addAlarmRiello((byte) alarmType);
            } else {
                removeAlarmRiello(alarmType);
            }
        } catch (Exception e) {
            logger.error(null, e);
        }
    }

    BatteryTrap batteryTrap;
    SensorTrap sensorTrap;
    MDUTrap mduTrap;
    STSTrap stsTrap;
    UDPThreadListener utl;
    /**
     * Shared by the listener, which binds it to port 29000, and by every datagram sender;
     * sendAlarmAdded and sendAlarmRemoved create one if it is still null.
     */
    static DatagramSocket socket;

    /**
     * Picks one datagram kind. Type 2 with specific 1 becomes an on-battery notice built from the
     * live minutes and seconds. Types below 500 become added (specific 3) or removed (any other
     * specific). Types 500 and above become kind 5 with 500 subtracted, so 1500 arrives as 1000
     * and 2000 as 1500. Failures are logged, never thrown.
     */
    public static void sendTrap(int alarmType, int alarmTypeRiello, int numAlarm, int generic, int specific, int timeStamp) {
        try {
            if (alarmType == 2 && specific == 1) {
                sendAlarmOnBattery(NetMan.u.BATTERYESTTIME, (int) ((System.currentTimeMillis() - NetMan.cs.timestampBattery) / 1000));
            } else {
                if (alarmType < 500) {
                    if (specific == 3) {
                        sendAlarmAdded(alarmType, alarmTypeRiello, numAlarm);
                    } else {
                        sendAlarmRemoved(alarmType, alarmTypeRiello, numAlarm);
                    }
                } else {
                    sendAlarmRiello(alarmType - 500, generic, specific, timeStamp);
                }
            }
        } catch (Exception e) {
            logger.error(null, e);
        }
    }

    private void sendTrap(int generic, int specific) {
        try {
            DatagramPacket pack;
            byte[] buf = new byte[35];

            buf[0] = 4;

            pack = new DatagramPacket(buf, 35);
            try {
                pack.setAddress(InetAddress.getLocalHost());
                pack.setPort(30000);
                socket.send(pack);
            } catch (IOException ex) {
                logger.error(null, ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Long getupsShutdownAfterDelay() {
        return Long.valueOf(shutdownafterdelay);
    }

    /**
     * Alarm 15 is active while the UPS is not on, so upsOn(false) queues its addition and
     * upsOn(true) its removal.
     */
    public void upsOn(boolean b) {
        manageAlarmRFC(!b, 15, -1);
    }

    /**
     * Queues type 2 in both tables. TrapSender drops the added trap, and BatteryTrap reports the
     * on-battery state on its own schedule.
     */
    @Override
    public void onBattery() {
        addAlarmRFC((byte) 2, 2);
        addAlarmRiello((byte) 2);
    }

    @Override
    public void onLine() {
        removeAlarmRFC(2, 2);
        removeAlarmRiello(2);
    }

    /**
     * The callbacks below pair an RFC type with a second-table id: 1/1 battery bad, 3/3 low
     * battery, 5/5 overtemperature, 8/8 overload, 9/9 bypass, 19/6 failure and 18/7 lock. powerOFF
     * and commLost touch only the RFC table (14 and 15, and 20).
     */
    @Override
    public void batteryBad(boolean b) {
        manageAlarmRFC(b, 1, 1);
        manageAlarmRiello(b, 1);
    }

    @Override
    public void lowBattery(boolean b) {
        manageAlarmRFC(b, 3, 3);
        manageAlarmRiello(b, 3);
    }

    @Override
    public void overtemperature(boolean b) {
        manageAlarmRFC(b, 5, 5);
        manageAlarmRiello(b, 5);
    }

    @Override
    public void overLoad(boolean b) {
        manageAlarmRFC(b, 8, 8);
        manageAlarmRiello(b, 8);
    }

    @Override
    public void onBypass(boolean isOnBypass) {
        manageAlarmRFC(isOnBypass, 9, 9);
        manageAlarmRiello(isOnBypass, 9);
    }

    @Override
    public void powerOFF(boolean b) {
        manageAlarmRFC(b, 14, -1);
        manageAlarmRFC(b, 15, -1);
    }

    @Override
    public void upsFail(boolean b) {
        manageAlarmRFC(b, 19, 6);
        manageAlarmRiello(b, 6);
    }

    @Override
    public void upsLock(boolean b) {
        // Internal Lock
        manageAlarmRFC(b, 18, 7);
        manageAlarmRiello(b, 7);
    }

    @Override
    public void commLost(boolean b) {
        manageAlarmRFC(b, 20, -1);
    }

    @Override
    public void alarm(boolean b) {
        upsFail(b);
    }

    @Override
    public void internalAlarm(boolean b) {
        upsLock(b);
    }

    @Override
    public void irmsBlackout(boolean b, int line) {
        int act = 5;
        if (b) {
            act = 4;
        }
        try {
            sendTrap(500 + line, 500 + line, numRielloAlarms, 6, act, (int) System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void irmsOverload(boolean b, int line) {
        int act = 3;
        if (b) {
            act = 2;
        }
        try {
            sendTrap(500 + line, 500 + line, numRielloAlarms, 6, act, (int) System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * While BATTERY_WORK is active, sends an on-battery notice and waits 59 s plus the 1 s poll
     * sleep, so about one notice a minute; otherwise it polls every second. Exceptions and
     * interrupts are swallowed and the loop keeps going.
     */
    class BatteryTrap extends Thread {

        public void run() {
            while (true) {
                if (DefaultCommStatus.hasAlarm(DefaultCommStatus.VUEvent.BATTERY_WORK)) {
                    try {
                        sendTrap(2, 2, numAlarms, 6, 1, (int) (NetMan.cs.timestampBattery));
                        sleep(59 * 1000);
                    } catch (Exception e) {
                    }
                }
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Every 60 s re-sends the MDU trap for anomaly, fault, lock and manual bypass; normal is not
     * repeated. The checks are independent, so a manual bypass during a fault sends two traps.
     */
    class MDUTrap extends Thread {

        public void run() {
            while (true) {
                try {
                    if (DefaultCommStatus.mduStatus == DefaultCommStatus.MDUSTATUS.ANOMALY) {
                        mduAnomaly();
                    }
                    if (DefaultCommStatus.mduStatus == DefaultCommStatus.MDUSTATUS.FAULT) {
                        mduFault();
                    }
                    if (DefaultCommStatus.mduStatus == DefaultCommStatus.MDUSTATUS.LOCK) {
                        mduLock();
                    }
                    if (DefaultCommStatus.mduManualBypass) {
                        mduManualBypass();
                    }
                } catch (Exception e) {
                    logger.error(null, e);
                }
                try {
                    sleep(60000);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Same 60 s cycle for the STS status; its manual-bypass case reads the MDU manual-bypass flag.
     */
    class STSTrap extends Thread {

        public void run() {
            while (true) {
                try {
                    if (DefaultCommStatus.stsStatus == DefaultCommStatus.MDUSTATUS.ANOMALY) {
                        logger.info("STSTrap ANOMALY!");
                        stsAnomaly();
                    }
                    if (DefaultCommStatus.stsStatus == DefaultCommStatus.MDUSTATUS.FAULT) {
                        logger.info("STSTrap FAULT!");
                        stsFault();
                    }
                    if (DefaultCommStatus.stsStatus == DefaultCommStatus.MDUSTATUS.LOCK) {
                        logger.info("STSTrap LOCK!");
                        stsLock();
                    }
                    if (DefaultCommStatus.mduManualBypass) {
                        logger.info("STSTrap manual bypass!");
                        stsManualBypass();
                    }
                } catch (Exception e) {
                    logger.error(null, e);
                }
                try {
                    sleep(60000);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Every 60 s replays each active sensor alarm through processEvent(event, true). This repeats
     * its rise trap and also sends the STS or MDU status trap that processEvent adds.
     */
    class SensorTrap extends Thread {

        Set<DefaultCommStatus.VUEvent> sensorEvents = EnumSet.of(
                DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_1,
                DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_2,
                DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_3,
                DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_4,
                DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_5,
                DefaultCommStatus.VUEvent.ENV_TEMP_HIGH_6,
                DefaultCommStatus.VUEvent.ENV_TEMP_LOW_1,
                DefaultCommStatus.VUEvent.ENV_TEMP_LOW_2,
                DefaultCommStatus.VUEvent.ENV_TEMP_LOW_3,
                DefaultCommStatus.VUEvent.ENV_TEMP_LOW_4,
                DefaultCommStatus.VUEvent.ENV_TEMP_LOW_5,
                DefaultCommStatus.VUEvent.ENV_TEMP_LOW_6,
                DefaultCommStatus.VUEvent.ENV_IO_1,
                DefaultCommStatus.VUEvent.ENV_IO_2,
                DefaultCommStatus.VUEvent.ENV_IO_3,
                DefaultCommStatus.VUEvent.ENV_IO_4,
                DefaultCommStatus.VUEvent.ENV_IO_5,
                DefaultCommStatus.VUEvent.ENV_IO_6,
                DefaultCommStatus.VUEvent.ENV_HUM_HIG_1,
                DefaultCommStatus.VUEvent.ENV_HUM_HIG_2,
                DefaultCommStatus.VUEvent.ENV_HUM_HIG_3,
                DefaultCommStatus.VUEvent.ENV_HUM_HIG_4,
                DefaultCommStatus.VUEvent.ENV_HUM_HIG_5,
                DefaultCommStatus.VUEvent.ENV_HUM_HIG_6,
                DefaultCommStatus.VUEvent.ENV_HUM_LOW_1,
                DefaultCommStatus.VUEvent.ENV_HUM_LOW_2,
                DefaultCommStatus.VUEvent.ENV_HUM_LOW_3,
                DefaultCommStatus.VUEvent.ENV_HUM_LOW_4,
                DefaultCommStatus.VUEvent.ENV_HUM_LOW_5,
                DefaultCommStatus.VUEvent.ENV_HUM_LOW_6
        );

        public void run() {
            while (true) {
                for (DefaultCommStatus.VUEvent event : sensorEvents) {
                    if (DefaultCommStatus.hasAlarm(event)) {
                        processEvent(event, true);
                    }
                }
                try {
                    sleep(60 * 1000);
                } catch (InterruptedException ex) {
                }
            }
        }

    }

    /**
     * Status traps use type 1500 for MDU and 2000 for STS, with specific 1 normal, 2 anomaly, 3
     * fault, 4 lock and 5 manual bypass; sendTrap subtracts 500 before sending.
     */
    public void mduNormal() {
        sendTrap(1500, 1500, numRielloAlarms, 6, 1, (int) System.currentTimeMillis());
    }

    public void mduAnomaly() {
        sendTrap(1500, 1500, numRielloAlarms, 6, 2, (int) System.currentTimeMillis());
    }

    public void mduFault() {
        sendTrap(1500, 1500, numRielloAlarms, 6, 3, (int) System.currentTimeMillis());
    }

    public void mduLock() {
        sendTrap(1500, 1500, numRielloAlarms, 6, 4, (int) System.currentTimeMillis());
    }

    public void mduManualBypass() {
        sendTrap(1500, 1500, numRielloAlarms, 6, 5, (int) System.currentTimeMillis());
    }

    public void stsNormal() {
        sendTrap(2000, 2000, numRielloAlarms, 6, 1, (int) System.currentTimeMillis());
    }

    public void stsAnomaly() {
        sendTrap(2000, 2000, numRielloAlarms, 6, 2, (int) System.currentTimeMillis());
    }

    public void stsFault() {
        sendTrap(2000, 2000, numRielloAlarms, 6, 3, (int) System.currentTimeMillis());
    }

    public void stsLock() {
        sendTrap(2000, 2000, numRielloAlarms, 6, 4, (int) System.currentTimeMillis());
    }

    public void stsManualBypass() {
        sendTrap(2000, 2000, numRielloAlarms, 6, 5, (int) System.currentTimeMillis());
    }

    /**
     * Accepts loopback senders and any address assigned to one of this host's interfaces; null or
     * a lookup failure rejects.
     */
    private static boolean isLocalSender(InetAddress addr) {
        if (addr == null) {
            return false;
        }
        if (addr.isLoopbackAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    /**
     * Receives 17-byte command datagrams on port 29000 and skips senders that are not local. For
     * each accepted datagram it decodes four ints and runs the command named in byte 0. Any
     * exception ends the loop and the thread.
     */
    class UDPThreadListener extends Thread {

        @Override
        public void run() {
            try {
                socket = new DatagramSocket(29000);
                // One buffer serves every datagram; values are read from the fixed offsets 0 to
                // 16.
                DatagramPacket pack = new DatagramPacket(new byte[17], 17);
                while (true) {
                    socket.receive(pack);

                    if (!isLocalSender(pack.getAddress())) {
                        logger.warn("Ignoring command datagram from {}", pack.getAddress());
                        continue;
                    }

                    // byte 0 is the command; then four little-endian ints: value, shutdown delay, restore delay, output
                    int val = pack.getData()[1] & 0xFF;
                    val += (pack.getData()[2] & 0xFF) * 0x100;
                    val += (pack.getData()[3] & 0xFF) * 0x10000;
                    val += (pack.getData()[4] & 0xFF) * 0x1000000;

                    int sdDelay = pack.getData()[5] & 0xFF;
                    sdDelay += (pack.getData()[6] & 0xFF) * 0x100;
                    sdDelay += (pack.getData()[7] & 0xFF) * 0x10000;
                    sdDelay += (pack.getData()[8] & 0xFF) * 0x1000000;

                    int resDelay = pack.getData()[9] & 0xFF;
                    resDelay += (pack.getData()[10] & 0xFF) * 0x100;
                    resDelay += (pack.getData()[11] & 0xFF) * 0x10000;
                    resDelay += (pack.getData()[12] & 0xFF) * 0x1000000;

                    int output = pack.getData()[13] & 0xFF;
                    output += (pack.getData()[14] & 0xFF) * 0x100;
                    output += (pack.getData()[15] & 0xFF) * 0x10000;
                    output += (pack.getData()[16] & 0xFF) * 0x1000000;

                    // Maps output numbers to character codes: 0 to 'A', 1-8 to '1'-'8' and
                    // anything else to a space (32). The command-112 checks reject that value.
                    switch (output) {
                        case 0:
                            output = 'A';
                            break;
                        case 1:
                            output = '1';
                            break;
                        case 2:
                            output = '2';
                            break;
                        case 3:
                            output = '3';
                            break;
                        case 4:
                            output = '4';
                            break;
                        case 5:
                            output = '5';
                            break;
                        case 6:
                            output = '6';
                            break;
                        case 7:
                            output = '7';
                            break;
                        case 8:
                            output = '8';
                            break;
                        default:
                            output = ' ';
                    }

                    // A value of -1 (all four bytes 0xFF) cancels pending commands, whatever byte
                    // 0 says.
                    if (val == -1) {
                        NetMan.commandDelete();
                    } else {
                        // The command byte is signed, so values above 127 match no case.
                        switch (pack.getData()[0]) {
                            case 0:
                                logger.warn("SHUTDOWN AFTER DELAY: {}", val);
                                // Shutdown after val with restore 0xFFFF; commands 1 and 2 instead
                                // pass val / 60 as the restore argument, so 600 gives 10.
                                NetMan.commandShutdownRestore(val, 0xFFFF, (byte) 0);
                                break;
                            case 1:
                                logger.warn("REBOOT WITH DURATION: {}", val);
                                NetMan.commandShutdownRestore(0, val / 60, (byte) 0);
                                break;
                            case 2:
                                logger.warn("STARTUP AFTER DELAY: {}", val);
                                NetMan.commandShutdownRestore(0, val / 60, (byte) 0);
                                break;

                            case 3:
                                // Only TEST_BATTERY (0x34) starts the test.
                                if (val == TEST_BATTERY) {
                                    NetMan.testBattery();
                                }
                                break;

                            case 4:
                                if (val == 1) {
                                    NetMan.commandOnBypass();
                                }
                                break;

                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                                // Commands 11-18 set sockets 0-7 (logged as 1-8) to val in mode 0.
                                // Commands 21-28 do the same in mode 1, and 31-38 reset socket 0-7
                                // when val is 1.
                                logger.warn("IRMS output disabled {} {}", pack.getData()[0] - 10, val);
                                ((IRSER) NetMan.p).changeSocket((byte) (pack.getData()[0] - 11), (byte) val, (byte) 0);
                                break;

                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28:
                                logger.warn("IRMS on B {} {}", pack.getData()[0] - 20, val);
                                ((IRSER) NetMan.p).changeSocket((byte) (pack.getData()[0] - 21), (byte) val, (byte) 1);
                                break;

                            case 31:
                            case 32:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 37:
                            case 38:
                                logger.warn("IRMS reset {} {}", pack.getData()[0] - 30, val);
                                if (val == 1) {
                                    ((IRSER) NetMan.p).resetSocket((byte) (pack.getData()[0] - 31));
                                }
                                break;

                            // Command 112 carries a sub-command in val. On GPSER3 it records
                            // ModbusPDU.lastCommand and sets commandStatus to 3 for rejected
                            // arguments, which mpwCommandResult later reports.
                            case 112:
                                if (NetMan.isGPSER3()) {
                                    switch (val) {
                                        case 1:
                                            ModbusPDU.lastCommand = 0x01;
                                            try {
                                                // Rejects delays above 0xFFFF and the space output
                                                // code; output 9, for example, maps to 32 and sets
                                                // status 3.
                                                if (sdDelay <= 0xFFFF && output != 32) {
                                                    logger.warn("shutdown " + output + " " + sdDelay);
                                                    NetMan.commandShutdownRestore(sdDelay, 0xFFFF, (byte) output);
                                                } else {
                                                    ModbusPDU.commandStatus[1] = 3;
                                                }
                                            } catch (Exception ex) {
                                                logger.error(null, ex);
                                            }
                                            break;
                                        case 2:
                                            ModbusPDU.lastCommand = 0x02;
                                            try {
                                                if (sdDelay <= 0xFFFF && resDelay <= 0xFFFF && output != 32) {
                                                    NetMan.commandShutdownRestore(sdDelay, resDelay, (byte) output);
                                                } else {
                                                    ModbusPDU.commandStatus[2] = 3;
                                                }
                                            } catch (Exception ex) {
                                                logger.error(null, ex);
                                            }
                                            break;
                                        case 3:
                                            ModbusPDU.lastCommand = 0x03;
                                            try {
                                                if (output == 32) {
                                                    ModbusPDU.commandStatus[3] = 3;
                                                } else {
                                                    NetMan.p.asyncExecute(((GPSER3) NetMan.p).commandDelete((byte) output));
                                                }
                                            } catch (Exception ex) {
                                                logger.error(null, ex);
                                            }
                                            break;

                                        case 0x16:
                                            ModbusPDU.lastCommand = 0x16;
                                            try {
                                                NetMan.p.asyncExecute(((GPSER3) NetMan.p).testPanel());
                                            } catch (Exception ex) {
                                                logger.error(null, ex);
                                            }
                                            break;

                                        default:
                                            ModbusPDU.lastCommand = (byte) val;
                                            ModbusPDU.cmdResult = 0x00;
                                    }
                                    // Runs after every sub-command, so cmdResult ends as 0x72
                                    // whichever case ran.
                                    ModbusPDU.cmdResult = 0x72;
                                } else {
                                    // Other models record the command for mpwCommandResult and
                                    // clear filteredField. Cases that set it again make
                                    // mpwCommandResult report 256 + command.
                                    Modbus.commandCode = val;
                                    Modbus.lastCommandSHOW = Modbus.lastCommand = (byte) val;
                                    Modbus.filteredField = false;
                                    switch (val) {
                                        case 1:
                                            // val is 1 in this case, so the shutdown delay passed
                                            // is 1.
                                            NetMan.commandShutdownRestore(val, 0xFFFF, (byte) 0);
                                            Modbus.cmdResult = 0x01;
                                            break;
                                        case 2:
                                            Modbus.cmdResult = 0x02;
                                            break;
                                        case 3:
                                            NetMan.commandDelete();
                                            Modbus.cmdResult = 0x03;
                                            break;
                                        case 6:
                                            // Commands 6 and 7 need a valid cabinet and module;
                                            // otherwise status 3 is recorded and no command is
                                            // sent.
                                            if (Modbus.isValidCabinet() && Modbus.isValidModule()) {
                                                NetMan.commandOff((char) Modbus.cabinet, (char) Modbus.module);
                                            } else {
                                                Modbus.commandStatus[6] = 3;
                                            }
                                            break;
                                        case 7:
                                            if (Modbus.isValidCabinet() && Modbus.isValidModule()) {
                                                NetMan.commandPower((char) Modbus.cabinet, (char) Modbus.module);
                                            } else {
                                                Modbus.commandStatus[7] = 3;
                                            }
                                            break;
                                        case 12:
                                            // Bypass, battery test and panel test run only for
                                            // UPSTYPE below '4'; higher types are marked filtered.
                                            // The battery test also marks itself filtered after
                                            // running, so it reports 276 (256 + 20).
                                            if (NetMan.u.UPSTYPE < '4') {
                                                NetMan.commandOnBypass();
                                                if (NetMan.isGPSER1()) {
                                                    Modbus.cmdResult = 0x70;
                                                } else {
                                                    Modbus.cmdResult = 0x0C;
                                                }
                                            } else {
                                                Modbus.filteredField = true;
                                            }
                                            break;
                                        case 20:
                                            if (NetMan.u.UPSTYPE < '4') {
                                                NetMan.testBattery();
                                                Modbus.cmdResult = 0x14;
                                                Modbus.filteredField = true;
                                            } else {
                                                Modbus.filteredField = true;
                                            }
                                            break;
                                        case 0x16:
                                            if (NetMan.u.UPSTYPE < '4') {
                                                if (NetMan.isGPSER1()) {
                                                    Modbus.cmdResult = 0x16;
                                                } else {
                                                    Modbus.cmdResult = 0x7A;
                                                }
                                                NetMan.testPanel();
                                            } else {
                                                Modbus.filteredField = true;
                                            }
                                            break;
                                        case 23:
                                            NetMan.commandTC();
                                            Modbus.cmdResult = 0x17;
                                            break;
                                        case 24:
                                            NetMan.commandTB();
                                            Modbus.cmdResult = 0x18;
                                            break;
                                        default:
                                            Modbus.cmdResult = 0x00;
                                    }
                                }
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception escaping the loop lands here and ends the listener thread.
                e.printStackTrace();
            }
        }
    }
}
