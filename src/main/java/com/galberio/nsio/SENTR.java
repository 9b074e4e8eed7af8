/*
 * Talks to a UPS over a serial line and turns its binary status frames into values on the shared
 * VirtualUps and into alarm events on NetMan.cs. accept assembles a frame byte by byte, checks its
 * additive checksum and passes it to decode together with the request that produced it. The
 * request's first byte and flag bits in the frame choose between the history-record path, the
 * basic status layout and the extended layout in decodeComandoEsteso. Each decode calls model(),
 * which queues the next poll request, so every decoded answer picks the next request. Extended
 * frames also maintain a 120-record ring of 104-byte entries in Modbus.storico, mirrored into a
 * log file, and static builders produce the 5-byte command frames.
 */
package com.galberio.nsio;

import com.dalsemi.system.ArrayUtils;
import com.galberio.DownloadSENTR;
import com.galberio.Modbus;
import com.galberio.NetMan;
import com.galberio.data.VirtualUps;
import com.galberio.nsio.DefaultCommStatus.VUEvent;
import com.galberio.setup.ConfigDB;
import com.galberio.snmp.SNMPv3;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * The clock synchronisation required by Synchable is done by syncUpsClock, which sends three
 * timed-set commands.
 */
public class SENTR extends Protocol implements Synchable {

    /**
     * Receives every decoded value; decode and decodeComandoEsteso finish by calling updateValues
     * on it.
     */
    private VirtualUps vu;
    /**
     * Sized at 512 bytes, but accept discards any frame that grows past 206 bytes, so the upper
     * part is never filled.
     */
    byte rxBuffer[] = new byte[512];
    /**
     * Holds the first 103 bytes of the last decoded status frame; static, so every instance writes
     * the same array.
     */
    public static byte packCopy[] = new byte[103];
    byte rxByte;
    /**
     * Number of frame bytes collected so far; zero means accept is waiting for a start byte and
     * drops anything else.
     */
    int rxPointer;
    /**
     * Opened on the first extended frame and kept open afterwards for every later log write.
     */
    RandomAccessFile fout;
    /**
     * Set when a battery test ends; -1 means no test result is waiting to be reported.
     */
    long lastTestTimeStamp = -1;
    /**
     * Three-byte model codes; model() picks a row by index and updateUPSModel turns it into the
     * displayed model name.
     */
    byte[][] UPS_MODELS = {
            {77, 80, 83},      // MPS   0
            {77, 72, 84},      // MHT   1
            {77, 72, 69},      // MHE   2
            {78, 88, 69},      // NXE   3
            {77, 83, 66}};      // MSB  4

    /**
     * The stored history is loaded and the next free record located before the serial port is
     * opened, so logPointer is ready before the first frame arrives.
     */
    public SENTR(String port, PrintStream log, VirtualUps vu, int speed) {
        // Skip fixed fields
        FileInputStream fin;

        try {
            fin = new FileInputStream(new File("/var/log/ucom.log"));
            // The first 104-byte slot of the file holds the latest live frame, not a history
            // record, so it is skipped and storico index 0 matches file offset 104.
            fin.skip(104);
            fin.read(Modbus.storico, 0, Modbus.storico.length);
            fin.close();
            // The scan starts at the second record (storico offset 104) and steps one 104-byte
            // record at a time up to offset 12376.
            logPointer = 104;

            // Look for the first empty record; if none is found the log has wrapped
            scan:
            {
                do {
                    // The file writers store each record's slot number at offset 11 only for slots
                    // already used; a zero there marks the first unused record.
                    if (Modbus.storico[logPointer + 11] == 0) {
                        break scan;
                    }
                    logPointer += 104;
                } while (logPointer < 12480);
                // Every record from offset 104 on is numbered, so writing continues from the start
                // of the ring in wrapped mode.
                logPointer = 0;
                logRotated = true;
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }

        this.vu = vu;
        try {
            // The configured speed is multiplied by 100 before being passed, so a value of 96
            // gives 9600.
            serial = new Serial(port, speed * 100, 8, 1, 0, false, this, log);
        } catch (Exception e) {
            logger.error("", e);
            // A port that cannot be opened stops the whole program; the early return skips
            // setParams on the null serial.
            NetMan.end();
            return;
        }
        serial.setParams(20, 25, System.out, true);
    }

    boolean firstRun = true;

    @Override
    public int accept(byte[] data, InputStream buffer) {
        try {
            if (buffer.available() == 0) {
                return 1;
            }

            rxByte = (byte) buffer.read();

            // The four accepted start bytes are 0xC0, 0xB0, 0xF0 and 0xE0, the first bytes of the
            // requests built by binaryMessage, the 0xB0 commands, binaryMessage2 and readStorico;
            // they count as a start only when no frame is in progress.
            if ((((rxByte & 0xff) == 192) || ((rxByte & 0xff) == 176) || ((rxByte & 0xff) == 240) || ((rxByte & 0xff) == 224)) && (rxPointer == 0)) {
                logger.trace(": stx {}", rxByte & 0xff);
                rxBuffer[0] = rxByte;
                rxPointer = 1;
                return 1;
            }

            if (rxPointer <= 0) {
                return 1;
            }

            rxBuffer[rxPointer] = rxByte;
            rxPointer++;
            // After storing the current byte, everything already waiting is pulled in at once,
            // limited to the space left in rxBuffer.
            rxPointer += buffer.read(rxBuffer, rxPointer, Math.min(buffer.available(), rxBuffer.length - rxPointer));

            // A frame this long can never match the length test below, so collection restarts and
            // the next start byte opens a new frame.
            if (rxPointer > 206) {
                logger.trace("Troppo lungo, reset!");
                rxPointer = 0;
            }

            // Byte 1 carries the frame length, with 103 as the minimum: a length byte of 50 still
            // waits for 103 bytes, while 163 waits for exactly 163.
            if (rxPointer != Math.max(rxBuffer[1] & 0xff, 103)) {
                return 1;
            }

            // The pointer is cleared before checking so the next frame starts fresh whether this
            // one passes or fails.
            rxPointer = 0;

            if (checkIntegrity(rxBuffer)) {
                logger.trace(": CMD OK!");
                decode(data, rxBuffer);
                NetMan.cs.commResumed();
                // The calling thread is held for 1.5 s before returning; the bad-checksum path
                // below pauses the same way.
                Thread.sleep(1500);
                return 0;
            } else {
                logger.trace(": BAD CRC!");
                Thread.sleep(1500);
                return 2;
            }
        } catch (Exception e) {
            logger.error("", e);
            return 2;
        }
    }

    @Override
    public void resetComm() {
        rxPointer = 0;
        firstRun = true;
    }
    /**
     * Scratch buffer for the firmware version text; both decoders overwrite it in place on every
     * frame.
     */
    byte swversion[] = new byte[5];

    /**
     * data is the request that was sent; its first byte and length, plus flag byte 100 of the
     * answer, choose how the answer is read.
     */
    private void decode(byte[] data, byte[] risposta) {
        // An answer to readStorico (0xE0) carries one history record whose index is in byte 11.
        if ((data[0] & 0xff) == 224) {
            // Storico eventi
            System.out.println("Read record " + risposta[11]);
            int record = risposta[11];
            // An index outside DownloadSENTR.storico ends the download without storing anything.
            if (record < 0 || record >= DownloadSENTR.storico.length) {
                DownloadSENTR.downloading = false;
                return;
            }
            System.arraycopy(risposta, 0, DownloadSENTR.storico[record], 0, 103);

            // Records are pulled one per request: a non-zero index queues another readStorico, and
            // index 0 ends the download.
            if (risposta[11] != 0) {
                try {
                    asyncExecute(readStorico());
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            } else {
                DownloadSENTR.downloading = false;
            }

            return;
        }

        // Only multi-byte requests reach the extended layout; the one-byte 0xC0 and 0xF0 polls
        // always use the basic layout below, even if bit 0 is set.
        if ((data.length > 1) && (risposta[100] & 0x01) != 0) {
            decodeComandoEsteso(data, risposta);
            vu.updateValues();
            return;
        }

        //================ Versione firmware: 01.10 =====================
        int swvint = (risposta[5] * 256) + (risposta[4] & 0xFF);
        vu.UPSSWINT = swvint;

        //================ Modello UPS
        model((risposta[3] * 256) + (risposta[2] & 0xFF),
              (risposta[100] & 0x80) != 0, (risposta[76] & 0x08) == 0,
              (risposta[100] & 0x01) != 0, (risposta[100] & 0x20) != 0,
              (risposta[80] & 0x40) != 0, (risposta[100] & 0x04) != 0);

        // The two low digits are placed before the dot and the two high digits after it: swvint
        // 1234 gives "34.12".
        swversion[3] = (byte) (0x30 + (swvint / 1000) % 10);
        swversion[4] = (byte) (0x30 + (swvint / 100) % 10);
        swversion[2] = 0x2E;
        swversion[0] = (byte) (0x30 + (swvint / 10) % 10);
        swversion[1] = (byte) (0x30 + swvint % 10);

        // The five version characters are padded with three spaces to fill eight bytes.
        ArrayUtils.arraycopy(swversion, 0, vu.UPSSWVERSION, 0, 5);
        vu.UPSSWVERSION[5] = 32;
        vu.UPSSWVERSION[6] = 32;
        vu.UPSSWVERSION[7] = 32;

        //================ Autonomia batteria 20 min ================
        vu.BATTERYESTTIME = (risposta[7] * 256) + (risposta[6] & 0xFF);

        //================ Livello di carica batteria 55% ===========
        vu.BATTERYESTCHARG = risposta[8] & 0xFF;
        // A charge level of 96 or more counts as charged; exactly 95 does not.
        vu.BATTERYCHARGED = vu.BATTERYESTCHARG > 95;

        // Bytes 11 to 17 and 18 are passed through raw with no decoding.
        vu.B11 = risposta[11];
        vu.B12 = risposta[12];
        vu.B13 = risposta[13];
        vu.B14 = risposta[14];
        vu.B15 = risposta[15];
        vu.B16 = risposta[16];
        vu.B17 = risposta[17];
        vu.INTERNALALARM = risposta[18];
        vu.TESTINPROGRESS = (risposta[20] & 0x40) != 0;

        // Any of the listed bits in bytes 31 to 34 marks a UPS failure.
        vu.UPSFAILURE = ((risposta[32] & 0xFC) != 0) || ((risposta[33] & 0x8F) != 0) || ((risposta[34] & 0x40) != 0) || ((risposta[31] & 0x40) != 0);

        if ((risposta[31] & 0x80) == 0x80) {
            NetMan.cs.upsOverload();
        } else {
            NetMan.cs.upsNorload();
        }

        // With manual bypass set, SENTRALARM keeps its previous value. Otherwise all-zero bytes
        // 31–34 give 0; any set bit gives 3, unless bits in 32&0xFC, 33&0x0F or 34&0x40 are set,
        // which give 2.
        if (!isMANUALBYPASS) {
            if ((risposta[31] != 0) || (risposta[32] != 0) || (risposta[33] != 0) || (risposta[34] != 0)) {
                if (((risposta[32] & 0xFC) == 0) && ((risposta[33] & 0x0F) == 0) && ((risposta[34] & 0x40) == 0)) {
                    vu.SENTRALARM = 3;
                } else {
                    vu.SENTRALARM = 2;
                }
            } else {
                vu.SENTRALARM = 0;
            }
        }

        // Each SENTRALARM value maps to its own start/end event pair, so a change from 3 to 2 ends
        // one alarm and starts the other.
        if (vu.SENTRALARM == 3) {
            NetMan.cs.alarmSENTR();
        } else {
            NetMan.cs.endalarmSENTR();
        }

        if (vu.SENTRALARM == 2) {
            NetMan.cs.internalalarmSENTR();
        } else {
            NetMan.cs.endinternalalarmSENTR();
        }

        // Bit 3 of byte 31 set means running on battery, so line presence is its inverse; byte 26
        // bit 7 and byte 30 bit 3 are also active-low.
        vu.LINEPRESENT = (risposta[31] & 0x08) != 0x08;
        vu.BOOSTPFC_ON = (risposta[26] & 0x80) != 0x80;
        vu.LINEINTERACTIVE = (risposta[28] & 0x40) != 0;
        NetMan.cs.manageAlarm(VUEvent.ECO_MODE, (risposta[28] & 0x40) != 0);
        vu.REPLACEBATTERY = (risposta[31] & 0x40) != 0;

        if (vu.REPLACEBATTERY) {
            NetMan.cs.batteryDepleted();
        } else {
            NetMan.cs.batteryNormal();
        }

        vu.INVERTERON = (risposta[30] & 0x08) != 0x08;

        vu.UPSLOCK = (risposta[32] & 0x08) != 0;
        vu.ALARMOVERLOAD = ((risposta[31] & 0x80) == 0x80);
        NetMan.cs.manageAlarm(VUEvent.BYPASS_BAD, (risposta[31] & 0x04) == 0x04);

        vu.BATTERYWORK = (risposta[31] & 0x08) == 0x08;
        if (vu.BATTERYWORK) {
            NetMan.cs.onBattery();
        } else {
            NetMan.cs.onLine();
        }

        vu.BATTERYLOW = (risposta[31] & 0x10) == 0x10;
        if (vu.BATTERYLOW) {
            NetMan.cs.batteryLow();
        } else {
            NetMan.cs.batteryNotLow();
        }

        // Bypass is reported when any of the bypass bits is set, but only while byte 34 bit 3 is
        // clear.
        NetMan.cs.manageAlarm(VUEvent.ON_BYPASS, (((risposta[31] & 2) != 0) || ((risposta[32] & 1) != 0) || ((risposta[33] & 0x70) != 0)) && ((risposta[34] & 0x08) == 0));

        // hasAlarm reads the state that manageAlarm just updated, so these two calls must stay in
        // this order.
        if (DefaultCommStatus.hasAlarm(VUEvent.ON_BYPASS)) {
            NetMan.cs.bypass();
        } else {
            NetMan.cs.inverter();
        }

        // Twelve raw status bytes starting at offset 19 (bytes 19 to 30).
        ArrayUtils.arraycopy(risposta, 19, vu.STATUSCODE, 0, 12);

        vu.CONFIG1 = risposta[31];
        vu.CONFIG2 = risposta[32];
        vu.CONFIG3 = risposta[33];
        vu.CONFIG4 = risposta[34];
        // Several events share a bit: byte 31 bit 6 drives both BATTERY_NOT_PRESENT_A62 and
        // SWBAT_OPEN, and byte 31 bit 3 also drives battery work.
        NetMan.cs.manageAlarm(VUEvent.MANUAL_BYPASS_UPS, (risposta[31] & 0x02) != 0);
        NetMan.cs.manageAlarm(VUEvent.BATTERY_NOT_PRESENT_A62, (risposta[31] & 0x40) != 0);
        NetMan.cs.manageAlarm(VUEvent.SWIN_OPEN, (risposta[31] & 0x08) != 0);
        NetMan.cs.manageAlarm(VUEvent.SWBYP_OPEN, (risposta[31] & 0x04) != 0);
        NetMan.cs.manageAlarm(VUEvent.SWOUT_OPEN, (risposta[22] & 0x02) != 0);
        NetMan.cs.manageAlarm(VUEvent.SWBAT_OPEN, (risposta[31] & 0x40) != 0);
        NetMan.cs.manageAlarm(VUEvent.EPO_COMMAND_ACTIVE, (risposta[34] & 0x10) != 0);
        NetMan.cs.manageAlarm(VUEvent.BYPASS_COMMAND_ACTIVE, (risposta[33] & 0x20) != 0);
        NetMan.cs.manageAlarm(VUEvent.BYPASS_BACKFEED, (risposta[32] & 0x40) != 0);

        vu.REMOTEBYPASS = (risposta[33] & 0x60) != 0;
        vu.ALARMTEMPERATUR = (risposta[34] & 0x01) == 1;
        if (vu.ALARMTEMPERATUR) {
            NetMan.cs.overtemperature();
        } else {
            NetMan.cs.normaltemperature();
        }

        // Mask 0x98 covers bits 3, 4 and 7 of byte 34.
        vu.SHUTDOWNACTIVE = (risposta[34] & 0x98) != 0;
        NetMan.cs.manageAlarm(VUEvent.SHUTDOWN_ACTIVE_UPS, vu.SHUTDOWNACTIVE);

        // The output counts as powered only while byte 22 bit 1 and byte 34 bits 2–3 are all
        // clear.
        vu.OUTPUTPOWERED = ((risposta[22] & 0x02) == 0) && ((risposta[34] & 0x0C) == 0);
        if (!vu.OUTPUTPOWERED) {
            NetMan.cs.powerOFF();
        } else {
            NetMan.cs.powerON();
        }
        // Imminent shutdown needs battery work and battery low (byte 31 bits 3 and 4) together
        // with byte 34 bit 7.
        vu.SHUTDOWNIMMIN = ((risposta[31] & 0x18) == 0x18) && ((risposta[34] & 0x80) == 0x80);
        NetMan.cs.manageAlarm(VUEvent.SHUTDOWN_IMMINENT_UPS, vu.SHUTDOWNIMMIN);

        // Input voltages are sent as a percentage of 230 V: a raw 104 gives 230*104/100 = 239.
        vu.INPUTVOLTAGE = ((230 * (risposta[35] & 0xFF)) / 100);
        vu.INPUTVOLTAGE2 = (230 * (risposta[36] & 0xFF)) / 100;
        vu.INPUTVOLTAGE3 = (230 * (risposta[37] & 0xFF)) / 100;

        //================ nominal out volt ================================
        vu.NOMINALOUTVOLT = risposta[73] & 0xFF;
        // Only the low byte of the nominal voltage is sent; a value below 60 is taken to have
        // wrapped, so a raw 4 becomes 260. The result is always at least 60, which keeps the
        // divisions below off zero.
        if (vu.NOMINALOUTVOLT < 60) {
            vu.NOMINALOUTVOLT += 256;
        }

        //================ Calcolo la corrente di ingresso ================
        vu.INPUTCURRENT = (vu.NOMINALPOWERVA * (risposta[38] & 0xFF)) / (vu.NOMINALOUTVOLT * 30);
        // Input currents for all three phases scale the raw byte by rated VA over thirty times the
        // nominal voltage: 10000 VA, raw 100 and 230 V give 1000000/6900 = 144.
        vu.INPUTCURRENT2 = (vu.NOMINALPOWERVA * (risposta[39] & 0xFF)) / (vu.NOMINALOUTVOLT * 30);
        vu.INPUTCURRENT3 = (vu.NOMINALPOWERVA * (risposta[40] & 0xFF)) / (vu.NOMINALOUTVOLT * 30);

        //================ Frequenza di ingresso: 50 Hz ===================
        vu.INPUTFREQUENCY = (risposta[42] * 256) + (risposta[41] & 0xFF);

        //================ Tensione di batteria: 256.0 V ==================
        if (isMultistandard && ((data[0] & 0xFF) == 240)) {
            // For 0xF0 answers from multistandard firmware, the lower of the two byte values is
            // used, times 20: bytes 200 and 198 give 3960.
            vu.BATTERYVOLTAGE = Math.min((risposta[44] & 0xFF), (risposta[43] & 0xFF)) * 20;
        } else {
            vu.BATTERYVOLTAGE = ((risposta[44] * 256) + (risposta[43] & 0xFF)) * 10;
        }

        //================ Corrente di batteria 1,5A ======================
        vu.BATTERYCURRENT = (risposta[46] * 256) + (risposta[45] & 0xFF);

        //================ Modalità carica: carica in corso ===============
        vu.BATTERYCHARGING = (risposta[47] != 1);

        //================ Temperature UPS ==============================
        vu.SYSTEMTEMP = risposta[48] & 0xFF;
        // Rectifier and inverter temperatures keep the byte's sign; the system temperature above
        // is read unsigned.
        vu.RECTTEMP = risposta[49];
        vu.INVTEMP = risposta[50];

        //================ VbypassN: 230 233 233 V ========================
        if ((data[0] & 0xFF) != 240) {
            // For answers other than 0xF0, bytes 51–56 hold three 16-bit bypass voltages.
            vu.BYPASSVOLTAGE = (risposta[52] * 256) + (risposta[51] & 0xFF);
            vu.BYPASSVOLTAGE2 = (risposta[54] * 256) + (risposta[53] & 0xFF);
            vu.BYPASSVOLTAGE3 = (risposta[56] * 256) + (risposta[55] & 0xFF);
        } else {
            // In 0xF0 answers only the even bytes hold bypass voltage, in 2 V steps (raw 115 gives
            // 230); the odd bytes 52, 54 and 56 carry active-power percentages, used further down.
            vu.BYPASSVOLTAGE = (risposta[51] & 0xFF) * 2;
            vu.BYPASSVOLTAGE2 = (risposta[53] & 0xFF) * 2;
            vu.BYPASSVOLTAGE3 = (risposta[55] & 0xFF) * 2;
        }

        //================ Frequenza di bypass: 50.0 Hz ===================
        vu.BYPASSFREQUENCY = (risposta[58] * 256) + (risposta[57] & 0xFF);

        //================ Tensioni di uscita ScampioniN: 230 233 233 V ===
        boolean outputDoubled = (risposta[79] & 0x80) != 0;
        // Bit 7 of byte 79 means the output voltage bytes are in 2 V steps.
        vu.OUTPUTVOLTAGE = (risposta[59] & 0xFF);
        vu.OUTPUTVOLTAGE2 = (risposta[60] & 0xFF);
        vu.OUTPUTVOLTAGE3 = (risposta[61] & 0xFF);

        if (outputDoubled) {
            vu.OUTPUTVOLTAGE *= 2;
            vu.OUTPUTVOLTAGE2 *= 2;
            vu.OUTPUTVOLTAGE3 *= 2;
        }

        //================ Carico di uscita saturato 100% =================
        if ((data[0] & 0xFF) != 240) {
            vu.OUTPUTLOAD = (risposta[62] & 0xFF);
            vu.OUTPUTLOAD2 = (risposta[63] & 0xFF);
            vu.OUTPUTLOAD3 = (risposta[64] & 0xFF);
        } else {
            // For 0xF0 answers, each phase's load is the larger of its VA and W percentages.
            vu.POWERVA1 = risposta[62] & 0xFF;
            vu.POWERVA2 = risposta[63] & 0xFF;
            vu.POWERVA3 = risposta[64] & 0xFF;

            vu.POWERW1 = risposta[52] & 0xFF;
            vu.POWERW2 = risposta[54] & 0xFF;
            vu.POWERW3 = risposta[56] & 0xFF;
            vu.OUTPUTLOAD = Math.max(vu.POWERW1, vu.POWERVA1);
            vu.OUTPUTLOAD2 = Math.max(vu.POWERW2, vu.POWERVA2);
            vu.OUTPUTLOAD3 = Math.max(vu.POWERW3, vu.POWERVA3);
        }

        // IOCONFIGURATION '4' is set by model() for model codes above 3000; there phase 1 uses the
        // same thirds-based divisors as phases 2 and 3.
        if (vu.IOCONFIGURATION == '4') {
            vu.OUTPUTCURRENT = (vu.OUTPUTLOAD * vu.NOMINALPOWERVA) / (vu.NOMINALOUTVOLT * 30);
            vu.OUTPUTPOWER = (vu.NOMINALPOWERW * vu.OUTPUTLOAD) / 300;
        } else {
            vu.OUTPUTCURRENT = (vu.OUTPUTLOAD * vu.NOMINALPOWERVA) / (vu.NOMINALOUTVOLT * 10);
            vu.OUTPUTPOWER = (vu.NOMINALPOWERW * vu.OUTPUTLOAD) / 100;
        }
        // Phases 2 and 3 always use the divisors 30 and 300, whatever the configuration.
        vu.OUTPUTCURRENT2 = (vu.OUTPUTLOAD2 * vu.NOMINALPOWERVA) / (vu.NOMINALOUTVOLT * 30);
        vu.OUTPUTPOWER2 = (vu.NOMINALPOWERW * vu.OUTPUTLOAD2) / 300;
        vu.OUTPUTCURRENT3 = (vu.OUTPUTLOAD3 * vu.NOMINALPOWERVA) / (vu.NOMINALOUTVOLT * 30);
        vu.OUTPUTPOWER3 = (vu.NOMINALPOWERW * vu.OUTPUTLOAD3) / 300;

        // VA over volts is divided first in integer arithmetic: 10000/230 = 43, so a raw 100 gives
        // 430.
        vu.OUTPUTCURRENTP1 = ((risposta[65] & 0xFF) * (vu.NOMINALPOWERVA / vu.NOMINALOUTVOLT)) / 10;
        vu.OUTPUTCURRENTP2 = ((risposta[66] & 0xFF) * (vu.NOMINALPOWERVA / vu.NOMINALOUTVOLT)) / 10;
        vu.OUTPUTCURRENTP3 = ((risposta[67] & 0xFF) * (vu.NOMINALPOWERVA / vu.NOMINALOUTVOLT)) / 10;

        //================ Frequenza di uscita: 50.0 Hz ===================
        vu.OUTPUTFREQUENCY = (risposta[69] * 256) + (risposta[68] & 0xFF);

        // Battery capacity is a 16-bit value from bytes 74–75.
        vu.NOMINALBATTCAP = (risposta[75] * 256) + (risposta[74] & 0xFF);

        vu.TEMPOAUTONRID = (risposta[77] & 0xFF);
        vu.HYSTORFUNZ = (risposta[84] * 256) + (risposta[83] & 0xFF);
        vu.HYSTORBAT = (risposta[86] * 256) + (risposta[85] & 0xFF);
        vu.HYSTNUMBAT = (risposta[88] * 256) + (risposta[87] & 0xFF);
        vu.HYSTNUMSHC = (risposta[90] * 256) + (risposta[89] & 0xFF);

        // Bytes 95 and 98 are left out of FIRSTACTIVATION; in extended frames their bit 7 signals
        // a finished test and a new log record.
        vu.FIRSTACTIVATION[0] = risposta[91];
        vu.FIRSTACTIVATION[1] = risposta[92];
        vu.FIRSTACTIVATION[2] = risposta[93];
        vu.FIRSTACTIVATION[3] = risposta[94];
        vu.FIRSTACTIVATION[4] = risposta[96];
        vu.FIRSTACTIVATION[5] = risposta[97];
        vu.FIRSTACTIVATION[6] = risposta[99];
        vu.FIRSTACTIVATION[7] = risposta[100];

        // Only the 103-byte basic part is kept, even when the frame is longer.
        System.arraycopy(risposta, 0, packCopy, 0, 103);
        vu.updateValues();
    }

    /**
     * Decodes the longer frame layout (indexes up to 161). It repeats the status-bit handling of
     * decode, takes analogue values from the extended fields, reports battery test results and
     * keeps the event log ring and its file.
     */
    private void decodeComandoEsteso(byte[] data, byte[] risposta) {
        int swvint = (risposta[5] * 256) + (risposta[4] & 0xFF);
        vu.UPSSWINT = swvint;

        model((risposta[3] * 256) + (risposta[2] & 0xFF),
              (risposta[100] & 0x80) != 0, (risposta[76] & 0x08) == 0,
              (risposta[100] & 0x01) != 0, (risposta[100] & 0x20) != 0,
              (risposta[80] & 0x40) != 0, (risposta[100] & 0x04) != 0);

        // Here the four digits keep their natural order (1234 gives "1234"); the fifth byte is not
        // written and keeps whatever an earlier decode left there.
        swversion[0] = (byte) (0x30 + (swvint / 1000) % 10);
        swversion[1] = (byte) (0x30 + (swvint / 100) % 10);
        swversion[2] = (byte) (0x30 + (swvint / 10) % 10);
        swversion[3] = (byte) (0x30 + swvint % 10);

        ArrayUtils.arraycopy(swversion, 0, vu.UPSSWVERSION, 0, 5);
        vu.UPSSWVERSION[5] = 32;
        vu.UPSSWVERSION[6] = 32;
        vu.UPSSWVERSION[7] = 32;

        vu.BATTERYESTTIME = (risposta[7] * 256) + (risposta[6] & 0xFF);
        vu.BATTERYESTCHARG = risposta[8] & 0xFF;
        vu.BATTERYCHARGED = vu.BATTERYESTCHARG > 95;

        vu.B11 = risposta[11];
        vu.B12 = risposta[12];
        vu.B13 = risposta[13];
        vu.B14 = risposta[14];
        vu.B15 = risposta[15];
        vu.B16 = risposta[16];
        vu.B17 = risposta[17];
        vu.INTERNALALARM = risposta[18];

        // A change of the test bit from set to clear records when the test ended; the result is
        // reported a few seconds later, further down.
        boolean newTestInProgress = (risposta[20] & 0x40) != 0;
        if (vu.TESTINPROGRESS && (!newTestInProgress)) {
            // end of test
            lastTestTimeStamp = System.currentTimeMillis();
        }
        vu.TESTINPROGRESS = newTestInProgress;

        vu.UPSFAILURE = ((risposta[32] & 0xFC) != 0) || ((risposta[33] & 0x8F) != 0) || ((risposta[34] & 0x40) != 0) || ((risposta[31] & 0x40) != 0);

        if ((risposta[31] & 0x80) == 0x80) {
            NetMan.cs.upsOverload();
        } else {
            NetMan.cs.upsNorload();
        }

        if (!isMANUALBYPASS) {
            if ((risposta[31] != 0) || (risposta[32] != 0) || (risposta[33] != 0) || (risposta[34] != 0)) {
                if (((risposta[32] & 0xFC) == 0) && ((risposta[33] & 0x0F) == 0) && ((risposta[34] & 0x40) == 0)) {
                    vu.SENTRALARM = 3;
                } else {
                    vu.SENTRALARM = 2;
                }
            } else {
                vu.SENTRALARM = 0;
            }
        }

        if (vu.SENTRALARM == 3) {
            NetMan.cs.alarmSENTR();
        } else {
            NetMan.cs.endalarmSENTR();
        }

        if (vu.SENTRALARM == 2) {
            NetMan.cs.internalalarmSENTR();
        } else {
            NetMan.cs.endinternalalarmSENTR();
        }

        vu.LINEPRESENT = (risposta[31] & 0x08) != 0x08;
        vu.BOOSTPFC_ON = (risposta[26] & 0x80) != 0x80;
        vu.LINEINTERACTIVE = (risposta[28] & 0x40) != 0;
        NetMan.cs.manageAlarm(VUEvent.ECO_MODE, (risposta[28] & 0x40) != 0);

        vu.REPLACEBATTERY = (risposta[31] & 0x40) != 0;
        if (vu.REPLACEBATTERY) {
            NetMan.cs.batteryDepleted();
        } else {
            NetMan.cs.batteryNormal();
        }

        vu.INVERTERON = (risposta[30] & 0x08) != 0x08;

        vu.UPSLOCK = (risposta[32] & 0x08) != 0;
        vu.ALARMOVERLOAD = ((risposta[31] & 0x80) == 0x80);
        NetMan.cs.manageAlarm(VUEvent.BYPASS_BAD, (risposta[31] & 0x04) == 0x04);

        vu.BATTERYWORK = (risposta[31] & 0x08) == 0x08;
        if (vu.BATTERYWORK) {
            NetMan.cs.onBattery();
        } else {
            NetMan.cs.onLine();
        }

        vu.BATTERYLOW = (risposta[31] & 0x10) == 0x10;
        if (vu.BATTERYLOW) {
            NetMan.cs.batteryLow();
        } else {
            NetMan.cs.batteryNotLow();
        }

        NetMan.cs.manageAlarm(VUEvent.ON_BYPASS, (((risposta[31] & 2) != 0) || ((risposta[32] & 1) != 0) || ((risposta[33] & 0x70) != 0)) && ((risposta[34] & 0x08) == 0));

        if (DefaultCommStatus.hasAlarm(VUEvent.ON_BYPASS)) {
            NetMan.cs.bypass();
        } else {
            NetMan.cs.inverter();
        }

        ArrayUtils.arraycopy(risposta, 19, vu.STATUSCODE, 0, 12);

        vu.CONFIG1 = risposta[31];
        vu.CONFIG2 = risposta[32];
        vu.CONFIG3 = risposta[33];
        vu.CONFIG4 = risposta[34];
        NetMan.cs.manageAlarm(VUEvent.MANUAL_BYPASS_UPS, (risposta[31] & 0x02) != 0);
        NetMan.cs.manageAlarm(VUEvent.BATTERY_NOT_PRESENT_A62, (risposta[31] & 0x40) != 0);
        NetMan.cs.manageAlarm(VUEvent.SWIN_OPEN, (risposta[31] & 0x08) != 0);
        NetMan.cs.manageAlarm(VUEvent.SWBYP_OPEN, (risposta[31] & 0x04) != 0);
        NetMan.cs.manageAlarm(VUEvent.SWOUT_OPEN, (risposta[22] & 0x02) != 0);
        NetMan.cs.manageAlarm(VUEvent.SWBAT_OPEN, (risposta[31] & 0x40) != 0);
        NetMan.cs.manageAlarm(VUEvent.EPO_COMMAND_ACTIVE, (risposta[34] & 0x10) != 0);
        NetMan.cs.manageAlarm(VUEvent.BYPASS_COMMAND_ACTIVE, (risposta[33] & 0x20) != 0);
        NetMan.cs.manageAlarm(VUEvent.BYPASS_BACKFEED, (risposta[32] & 0x40) != 0);
        // Bytes 106 and 108 exist only in the extended layout; SERVICE_UPS and SERVICE_BATTERY
        // share byte 108 bit 5.
        NetMan.cs.manageAlarm(VUEvent.SWBAT_EXT_OPEN, (risposta[108] & 0x02) != 0);
        NetMan.cs.manageAlarm(VUEvent.BATTERY_OVERTEMP, (risposta[106] & 0x04) != 0);
        NetMan.cs.manageAlarm(VUEvent.LOAD_THRESHOLD_EXCEEDED, (risposta[108] & 0x80) != 0);
        NetMan.cs.manageAlarm(VUEvent.SERVICE_UPS, (risposta[108] & 0x20) != 0);
        NetMan.cs.manageAlarm(VUEvent.SERVICE_BATTERY, (risposta[108] & 0x20) != 0);
        // Input and output faults combine several sources, so any one of the listed bits raises
        // the event.
        NetMan.cs.manageAlarm(VUEvent.INPUT_BAD, (risposta[31] & 0x08) != 0 || (risposta[34] & 0x02) != 0);
        NetMan.cs.manageAlarm(VUEvent.OUTPUT_BAD, (risposta[31] & 0x80) != 0 || (risposta[34] & 0x04) != 0 || (risposta[106] & 0x02) != 0);
        NetMan.cs.manageAlarm(VUEvent.CHARGER_FAIL, (risposta[31] & 0x40) != 0 || (risposta[32] & 0x20) != 0 || (risposta[108] & 0x02) != 0);

        vu.REMOTEBYPASS = (risposta[33] & 0x60) != 0;
        vu.ALARMTEMPERATUR = (risposta[34] & 0x01) == 1;
        if (vu.ALARMTEMPERATUR) {
            NetMan.cs.overtemperature();
        } else {
            NetMan.cs.normaltemperature();
        }

        vu.SHUTDOWNACTIVE = (risposta[34] & 0x98) != 0;
        NetMan.cs.manageAlarm(VUEvent.SHUTDOWN_ACTIVE_UPS, vu.SHUTDOWNACTIVE);

        vu.OUTPUTPOWERED = ((risposta[22] & 0x02) == 0) && ((risposta[34] & 0x0C) == 0);
        if (!vu.OUTPUTPOWERED) {
            NetMan.cs.powerOFF();
        } else {
            NetMan.cs.powerON();
        }
        vu.SHUTDOWNIMMIN = ((risposta[31] & 0x18) == 0x18) && ((risposta[34] & 0x80) == 0x80);
        NetMan.cs.manageAlarm(VUEvent.SHUTDOWN_IMMINENT_UPS, vu.SHUTDOWNIMMIN);

        vu.INPUTFREQUENCY = (risposta[42] * 256) + (risposta[41] & 0xFF);

        // Unlike decode, the multistandard battery formula applies here whatever request was sent.
        if (isMultistandard) {
            vu.BATTERYVOLTAGE = Math.min((risposta[44] & 0xFF), (risposta[43] & 0xFF)) * 20;
        } else {
            vu.BATTERYVOLTAGE = ((risposta[44] * 256) + (risposta[43] & 0xFF)) * 10;
        }

        // Both bytes are masked here, so battery current is unsigned, from 0 to 65535.
        vu.BATTERYCURRENT = (risposta[46] & 0xFF) * 256 + (risposta[45] & 0xFF);
        vu.BATTERYCHARGING = (risposta[47] != 1);

        vu.SYSTEMTEMP = risposta[48] & 0xFF;
        vu.RECTTEMP = risposta[49];
        vu.INVTEMP = risposta[50];

        vu.BYPASSFREQUENCY = (risposta[58] * 256) + (risposta[57] & 0xFF);

        // Power percentages are first read unsigned; the signed format below overwrites them when
        // byte 100 bit 4 is set.
        vu.POWERW1 = risposta[52] & 0xFF;
        vu.POWERW2 = risposta[54] & 0xFF;
        vu.POWERW3 = risposta[56] & 0xFF;

        vu.POWERVA1 = risposta[62] & 0xFF;
        vu.POWERVA2 = risposta[63] & 0xFF;
        vu.POWERVA3 = risposta[64] & 0xFF;

        // In the signed format, power flowing back shows as negative values.
        if ((risposta[100] & 0x10) != 0) {
            // Nuovo formato potenze (valori con segno)
            vu.POWERW1 = risposta[52];
            vu.POWERW2 = risposta[54];
            vu.POWERW3 = risposta[56];
            vu.POWERVA1 = risposta[62];
            vu.POWERVA2 = risposta[63];
            vu.POWERVA3 = risposta[64];
            // Load is the larger magnitude, carrying the sign of the active power: W = -40 and VA
            // = 50 give load -50.
            vu.OUTPUTLOAD = Math.max(Math.abs(vu.POWERW1), Math.abs(vu.POWERVA1));
            vu.OUTPUTLOAD2 = Math.max(Math.abs(vu.POWERW2), Math.abs(vu.POWERVA2));
            vu.OUTPUTLOAD3 = Math.max(Math.abs(vu.POWERW3), Math.abs(vu.POWERVA3));
            if (vu.POWERW1 < 0) {
                vu.OUTPUTLOAD *= -1;
            }
            if (vu.POWERW2 < 0) {
                vu.OUTPUTLOAD2 *= -1;
            }
            if (vu.POWERW3 < 0) {
                vu.OUTPUTLOAD3 *= -1;
            }

            vu.ACTPOWER = (risposta[152] * 256) + (risposta[151] & 0xFF);
        } else {
            // Vecchio formato potenze
            vu.OUTPUTLOAD = Math.max(vu.POWERW1, vu.POWERVA1);
            vu.OUTPUTLOAD2 = Math.max(vu.POWERW2, vu.POWERVA2);
            vu.OUTPUTLOAD3 = Math.max(vu.POWERW3, vu.POWERVA3);

            vu.ACTPOWER = (risposta[152] * 256) + (risposta[151] & 0xFF);
        }

        // Phase 1 power comes from POWERW1 rather than the combined load; in configuration '4' it
        // is divided by 3 to match phases 2 and 3.
        vu.OUTPUTPOWER = (vu.NOMINALPOWERW * vu.POWERW1) / 100;
        if (vu.IOCONFIGURATION == '4') {
            vu.OUTPUTPOWER /= 3;
        }
        vu.OUTPUTPOWER2 = (vu.NOMINALPOWERW * vu.POWERW2) / 300;
        vu.OUTPUTPOWER3 = (vu.NOMINALPOWERW * vu.POWERW3) / 300;

        vu.OUTPUTFREQUENCY = (risposta[69] * 256) + (risposta[68] & 0xFF);
        vu.NOMINALBATTCAP = (risposta[75] * 256) + (risposta[74] & 0xFF);

        // Byte 76: bit 7 nominal out frequency (1 = 50Hz, 0 = 60Hz), bits 0-2 number of batteries
        vu.NOMINALOUTFREQ = (risposta[76] & 0x80) != 0 ? 500 : 600;
        vu.BATTERYNUMBER = risposta[76] & 0x07;

        vu.TEMPOAUTONRID = (risposta[77] & 0xFF);
        vu.HYSTORFUNZ = (risposta[84] * 256) + (risposta[83] & 0xFF);
        vu.HYSTORBAT = (risposta[86] * 256) + (risposta[85] & 0xFF);
        vu.HYSTNUMBAT = (risposta[88] * 256) + (risposta[87] & 0xFF);
        vu.HYSTNUMSHC = (risposta[90] * 256) + (risposta[89] & 0xFF);

        vu.FIRSTACTIVATION[0] = risposta[91];
        vu.FIRSTACTIVATION[1] = risposta[92];
        vu.FIRSTACTIVATION[2] = risposta[93];
        vu.FIRSTACTIVATION[3] = risposta[94];
        vu.FIRSTACTIVATION[4] = risposta[96];
        vu.FIRSTACTIVATION[5] = risposta[97];
        vu.FIRSTACTIVATION[6] = risposta[99];
        vu.FIRSTACTIVATION[7] = risposta[100];

        vu.CHAR103 = risposta[103];
        vu.CHAR104 = risposta[104];
        vu.CHAR105 = risposta[105];
        vu.CHAR106 = risposta[106];
        vu.CHAR107 = risposta[107];
        vu.CHAR108 = risposta[108];
        vu.CHAR109 = risposta[109];
        vu.CHAR110 = risposta[110];

        // The result is read from the first extended frame that arrives more than 5 s after the
        // test ended; byte 108 bit 3 set means success.
        if (lastTestTimeStamp > 0) {
            if (System.currentTimeMillis() - lastTestTimeStamp > 5000) {
                if (ConfigDB.getBool("battery_test_report")) {
                    if ((risposta[108] & 0x08) != 0) {
                        logger.info("Battery test ok");
                        NetMan.eventlog.batteryTestOk();
                    } else {
                        logger.info("Battery test failed");
                        NetMan.eventlog.batteryTestFailed();
                    }
                }
                // The pending marker is cleared even when reporting is disabled, so each test is
                // considered only once.
                lastTestTimeStamp = -1;
            }
        }

        vu.AVGLOAD = risposta[150] & 0xff;
        vu.RECTVOLTAGE = (risposta[157] * 256) + (risposta[156] & 0xFF);
        vu.CHAR112 = (risposta[112] * 256) + (risposta[111] & 0xFF);
        vu.CHAR161 = (risposta[161] * 256) + (risposta[160] & 0xFF);
        vu.CHAR116 = (risposta[116] * 256) + (risposta[115] & 0xFF);
        vu.CHAR113 = (risposta[113] & 0xFF);
        vu.CHAR114 = (risposta[114] & 0xFF);

        // The flag words put the lower-indexed byte high, the opposite of the little-endian values
        // elsewhere.
        vu.SENTRFLAGS1 = (risposta[19] * 256) + (risposta[20] & 0xFF);
        vu.SENTRFLAGS2 = (risposta[21] * 256) + (risposta[22] & 0xFF);
        vu.SENTRFLAGS3 = (risposta[23] * 256) + (risposta[24] & 0xFF);
        vu.SENTRFLAGS4 = (risposta[25] * 256) + (risposta[26] & 0xFF);
        vu.SENTRFLAGS5 = (risposta[27] * 256) + (risposta[28] & 0xFF);
        vu.SENTRFLAGS6 = (risposta[29] * 256) + (risposta[30] & 0xFF);
        vu.SENTRFLAGS7 = (risposta[31] * 256) + (risposta[32] & 0xFF);
        vu.SENTRFLAGS8 = (risposta[33] * 256) + (risposta[34] & 0xFF);

        // Voltages arrive in tenths: 2305 gives 230 here, while the f variants below keep the full
        // 2305.
        vu.INPUTVOLTAGE = (((risposta[118] & 0xFF) * 256) + (risposta[117] & 0xFF)) / 10;
        vu.INPUTVOLTAGE2 = ((risposta[120] * 256) + (risposta[119] & 0xFF)) / 10;
        vu.INPUTVOLTAGE3 = ((risposta[122] * 256) + (risposta[121] & 0xFF)) / 10;

        vu.INPUTVOLTAGEf = ((risposta[118] & 0xFF) * 256) + (risposta[117] & 0xFF);
        vu.INPUTVOLTAGE2f = (risposta[120] * 256) + (risposta[119] & 0xFF);
        vu.INPUTVOLTAGE3f = (risposta[122] * 256) + (risposta[121] & 0xFF);

        vu.INPUTCURRENT = (risposta[124] * 256) + (risposta[123] & 0xFF);
        vu.INPUTCURRENT2 = (risposta[126] * 256) + (risposta[125] & 0xFF);
        vu.INPUTCURRENT3 = (risposta[128] * 256) + (risposta[127] & 0xFF);

        vu.BYPASSVOLTAGE = ((risposta[130] * 256) + (risposta[129] & 0xFF)) / 10;
        vu.BYPASSVOLTAGE2 = ((risposta[132] * 256) + (risposta[131] & 0xFF)) / 10;
        vu.BYPASSVOLTAGE3 = ((risposta[134] * 256) + (risposta[133] & 0xFF)) / 10;

        vu.OUTPUTVOLTAGE = ((risposta[136] * 256) + (risposta[135] & 0xFF)) / 10;
        vu.OUTPUTVOLTAGE2 = ((risposta[138] * 256) + (risposta[137] & 0xFF)) / 10;
        vu.OUTPUTVOLTAGE3 = ((risposta[140] * 256) + (risposta[139] & 0xFF)) / 10;

        vu.OUTPUTVOLTAGEf = (risposta[136] * 256) + (risposta[135] & 0xFF);
        vu.OUTPUTVOLTAGE2f = (risposta[138] * 256) + (risposta[137] & 0xFF);
        vu.OUTPUTVOLTAGE3f = (risposta[140] * 256) + (risposta[139] & 0xFF);

        vu.OUTPUTCURRENT = (risposta[142] * 256) + (risposta[141] & 0xFF);
        vu.OUTPUTCURRENT2 = (risposta[144] * 256) + (risposta[143] & 0xFF);
        vu.OUTPUTCURRENT3 = (risposta[146] * 256) + (risposta[145] & 0xFF);

        vu.TEMP3 = risposta[153];
        vu.TEMP4 = risposta[154];

        vu.TEMP1 = risposta[155] & 0xFF;
        // The nominal voltage must be updated before the lines below, which divide by it.
        vu.NOMINALOUTVOLT = (risposta[159] * 256) + (risposta[158] & 0xFF);

        vu.OUTPUTCURRENTP1 = ((risposta[65] & 0xFF) * (vu.NOMINALPOWERVA / vu.NOMINALOUTVOLT)) / 10;
        vu.OUTPUTCURRENTP2 = ((risposta[66] & 0xFF) * (vu.NOMINALPOWERVA / vu.NOMINALOUTVOLT)) / 10;
        vu.OUTPUTCURRENTP3 = ((risposta[67] & 0xFF) * (vu.NOMINALPOWERVA / vu.NOMINALOUTVOLT)) / 10;

        // The live frame goes into the current ring slot of Modbus.storico before the file is
        // written.
        System.arraycopy(risposta, 0, packCopy, 0, 103);

        System.arraycopy(risposta, 0, Modbus.storico, logPointer, 103);				// Scrivo in locale
        try {
            // On the first extended frame the whole ring is written into the file in one pass;
            // later frames only write the live slots.
            if (fout == null) {
                fout = new RandomAccessFile(new File("/var/log/ucom.log"), "rw");

                if (logPointer >= 12480) {
                    logPointer = 0;
                    logRotated = true;
                }
                // The file holds 122 slots of 104 bytes: slot 0 is the latest frame, slots 1 to
                // 120 the ring, and slot 121 the live record once the ring has wrapped.
                fout.seek(104);

                // After wrapping, the file is written oldest first: from logPointer to the end of
                // the ring, one space, then the start of the ring up to logPointer.
                if (logRotated) {
                    // Parte alta
                    fout.write(Modbus.storico, logPointer, ((12479 - logPointer)));
                    fout.write(32);

                    // Parte bassa
                    fout.write(Modbus.storico, 0, logPointer);

                    // Acchiappiamo i numeri
                    for (int i = 0; i < 12688; i += 104) {
                        // Byte 11 of each slot is set to the slot index: offset 208 gets 2, the
                        // last slot at 12584 gets 121.
                        fout.seek(i + 11);
                        fout.write(i / 104);
                    }
                } else {
                    // Primo giro
                    fout.write(Modbus.storico, 0, logPointer - 1);
                    // The space ends the last used record, bringing the written length up to
                    // logPointer bytes.
                    fout.write(32);

                    // Zero-fills the unused slots up to the full 12688 bytes; the zero at byte 11
                    // is what the constructor scan later reads as an empty record.
                    for (int i = (logPointer + 104); i < 12688; i++) {
                        fout.write(0);
                    }

                    // Acchiappiamo i numeri
                    for (int i = 0; i < (logPointer + 104); i += 104) {
                        fout.seek(i + 11);
                        fout.write(i / 104);
                    }
                }
            }

            fout.seek(0);
            fout.write(risposta, 0, 103);
            fout.write(32);

            // Slot 0 is numbered 0, so the header never looks like a history record.
            fout.seek(11);
            fout.write(0);

            // Before wrapping, the live record goes into its own ring slot; after wrapping it
            // always goes into the last slot.
            if (logRotated) {
                fout.seek(12584);
            } else {
                fout.seek(logPointer + 104);
                // The record number follows the slot numbering: logPointer 208 is written at
                // offset 312 as record 3.
                risposta[11] = (byte) (logPointer / 104 + 1);
            }
            fout.write(risposta, 0, 103);
            fout.write(32);
        } catch (Exception ex) {
            logger.error("", ex);
        }

        // Bit 7 of byte 95 signals a completed battery test
        if (((risposta[95] & 0x80) != 0) && (NetMan.snmp instanceof SNMPv3)) {
            ((SNMPv3) NetMan.snmp).testCompleted();
        }

        // Bit 7 of byte 98 signals a new event record: advance the log
        if ((risposta[98] & 0x80) != 0) {
            // A new record starts one slot further on; the space marks the end of the previous
            // record in memory.
            logPointer += 104;

            Modbus.storico[logPointer - 1] = 32;

            // The ring holds 120 records (12480 bytes); reaching the end restarts at offset 0 in
            // wrapped mode.
            if (logPointer >= 12480) {
                logPointer = 0;
                logRotated = true;
            }

            try {
                // After each advance the whole ring is rewritten, so the file order matches the
                // new logPointer.
                fout.seek(104);

                if (logRotated) {
                    // Parte alta
                    fout.write(Modbus.storico, logPointer, ((12479 - logPointer)));
                    fout.write(32);

                    // Parte bassa
                    fout.write(Modbus.storico, 0, logPointer);

                    // Acchiappiamo i numeri
                    for (int i = 0; i < 12688; i += 104) {
                        fout.seek(i + 11);
                        fout.write(i / 104);
                    }
                } else {
                    // Primo giro
                    fout.write(Modbus.storico, 0, logPointer - 1);
                    fout.write(32);

                    for (int i = (logPointer + 104); i < 12688; i++) {
                        fout.write(0);
                    }

                    // Acchiappiamo i numeri
                    for (int i = 0; i < (logPointer + 104); i += 104) {
                        fout.seek(i + 11);
                        fout.write(i / 104);
                    }
                }
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }
    /**
     * Once true it stays true: the ring has been filled at least once.
     */
    boolean logRotated = false;
    /**
     * Byte offset in Modbus.storico of the current record, a multiple of 104 below 12480; static,
     * so shared by all instances.
     */
    public static int logPointer = 0;
    /**
     * Sixteen spaces, used as an empty serial number.
     */
    private byte[] blank = {0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20};
    private boolean isMultistandard;
    public static boolean isMANUALBYPASS = false;

    /**
     * Derives rated power, model code, battery data and I/O configuration from the reported model
     * value and flags, then queues the next poll request.
     */
    private void model(int model, boolean plus, boolean powerFactor8, boolean pacchettoEsteso, boolean isMHT, boolean isNXE, boolean isMANUALBYPASS) {
        vu.MODELSENTR = model;
        SENTR.isMANUALBYPASS = isMANUALBYPASS;
        // Firmware values from 1001 to 1099 or from 9001 to 9998 count as multistandard.
        isMultistandard = (vu.UPSSWINT > 1000 && vu.UPSSWINT < 1100) || (vu.UPSSWINT > 9000 && vu.UPSSWINT < 9999);

        // 3100 gives configuration '4' and 100, then 10, so 10000 VA; 150 gives configuration '3'
        // and 15000 VA.
        if (model > 3000) {
            vu.IOCONFIGURATION = '4';
            model -= 3000;
        } else {
            vu.IOCONFIGURATION = '3';
        }

        model /= 10;

        vu.NOMINALPOWERVA = model * 1000;

        // Manual bypass takes precedence and leaves NOMINALPOWERW unchanged; the other branches
        // set power as 1.0, 0.9 or 0.8 of VA, depending on the family flags and on byte 76 bit 3
        // being clear.
        if (isMANUALBYPASS) {
            vu.UPSMODEL = UPS_MODELS[4];
        } else if (isNXE) {
            vu.UPSMODEL = UPS_MODELS[3];
            vu.NOMINALPOWERW = vu.NOMINALPOWERVA;
        } else if (isMHT) {
            if (powerFactor8) {
                vu.UPSMODEL = UPS_MODELS[2];
                vu.NOMINALPOWERW = vu.NOMINALPOWERVA;
            } else {
                vu.UPSMODEL = UPS_MODELS[1];
                vu.NOMINALPOWERW = (vu.NOMINALPOWERVA * 9) / 10;
            }
        } else {
            if (powerFactor8) {
                vu.UPSMODEL = UPS_MODELS[0];
                vu.NOMINALPOWERW = (vu.NOMINALPOWERVA * 8) / 10;
            } else {
                vu.UPSMODEL = UPS_MODELS[0];
                vu.NOMINALPOWERW = (vu.NOMINALPOWERVA * 9) / 10;
            }
        }

        vu.UPSTYPE = '3';

        // A longer override is cut to 16 characters and stored back into NetMan, so later calls
        // see the shortened value.
        if (NetMan.OVERRIDE_SERIAL.length() > 0) {
            if (NetMan.OVERRIDE_SERIAL.length() > 16) {
                NetMan.OVERRIDE_SERIAL = NetMan.OVERRIDE_SERIAL.substring(0, 16);
            }

            vu.TESTNUMBER = NetMan.OVERRIDE_SERIAL.getBytes();
        } else {
            vu.TESTNUMBER = blank;
        }

        vu.FACTORY_SN = blank;

        vu.BOOSTCONF = '0';
        vu.BUCKCONF = '0';
        vu.POWERSS = '0';

        vu.BATTERYBENCHES = '1';

        // The last digit of the raw model value chooses the poll: below 4, the 0xC0 request;
        // otherwise the extended 0xB0 request when the frame's bit 0 is set, or the 0xF0 request.
        if ((vu.MODELSENTR % 10) < 4) {
            if (vu.NOMINALPOWERVA <= 80000) {
                // For example, 90000 VA falls between the first two limits and gets 480.
                vu.NOMINALBATTVOLT = 384;
            } else if (vu.NOMINALPOWERVA == 100000) {
                vu.NOMINALBATTVOLT = 432;
            } else {
                vu.NOMINALBATTVOLT = 480;
            }

            try {
                // Any failure to queue the next request is ignored, so polling can stop silently
                // here.
                softAsyncExecute(binaryMessage());
            } catch (Exception e) {
            }
        } else {
            try {
                if (pacchettoEsteso) {
                    softAsyncExecute(binaryMessage3());
                } else {
                    softAsyncExecute(binaryMessage2());
                }
            } catch (Exception e) {
            }

            if (!isMultistandard) {
                if (isMHT) {
                    vu.NOMINALBATTVOLT = 480;
                } else if (vu.NOMINALPOWERVA < 100000) {
                    vu.NOMINALBATTVOLT = 384;
                } else if (vu.NOMINALPOWERVA < 250000) {
                    vu.NOMINALBATTVOLT = 396;
                } else {
                    vu.NOMINALBATTVOLT = 480;
                }
            } else {
                // Multistandard units report two battery benches and 384 or 576 V, split at 15000
                // VA.
                vu.BATTERYBENCHES = '2';
                if (vu.NOMINALPOWERVA < 15000) {
                    vu.NOMINALBATTVOLT = 384;
                } else {
                    vu.NOMINALBATTVOLT = 576;
                }
            }
        }

        vu.DUAL_INPUT = true;

        // Runs last because it reads the UPSMODEL and NOMINALPOWERVA set above.
        updateUPSModel();
    }

    /**
     * Command frames are 0xB0, an opcode, a 16-bit argument low byte first, and the low byte of
     * the sum of those four bytes.
     */
    public static byte[] commandRestore(int delay) {
        byte[] b = {(byte) 0xB0, 0x01, (byte) (delay & 0xFF), (byte) (delay >> 8), 0};
        b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);

        return b;
    }

    /**
     * Same frame as commandRestore with opcode 0x02; delays above 65535 lose their upper bits.
     */
    public static byte[] setRestartDelay(int delay) {
        byte[] b = {(byte) 0xB0, 0x02, (byte) (delay & 0xFF), (byte) (delay >> 8), 0};
        b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);

        return b;
    }

    /**
     * Opcode 0x03, with no argument.
     */
    public byte[] commandOnBypass() {
        byte[] b = {(byte) 0xB0, 0x03, 0, 0, 0};
        b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);

        return b;
    }

    /**
     * Opcode 0x67 with argument 3; the stop variant below sends 4.
     */
    public static byte[] testBatteryIll() {
        byte[] b = {(byte) 0xB0, 0x67, 3, 0, 0};
        b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);

        return b;
    }

    public static byte[] testBatteryIllStop() {
        byte[] b = {(byte) 0xB0, 0x67, 4, 0, 0};
        b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);

        return b;
    }

    /**
     * Opcode 0x04, with no argument.
     */
    public static byte[] testBattery() {
        byte[] b = {(byte) 0xB0, 0x04, 0, 0, 0};
        b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);

        return b;
    }

    /**
     * Opcode 0x05, with no argument.
     */
    public static byte[] commandDelete() {
        byte[] b = {(byte) 0xB0, 0x05, 0, 0, 0};
        b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);

        return b;
    }

    /**
     * For example, a delay of 300 (0x012C) gives B0 06 2C 01 E3, since 0xB0+0x06+0x2C+0x01 = 0xE3.
     */
    public static byte[] commandShutdown(int delay) {
        byte[] b = {(byte) 0xB0, 0x06, (byte) (delay & 0xFF), (byte) (delay >> 8), 0};
        b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);

        return b;
    }
    /**
     * Reused buffer for the BMS frame; binaryMessage3 refills it and returns this same array each
     * time.
     */
    byte[] b_bms = {(byte) 0xBF, 0x0E, 0x71, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Extended poll request; when the BMS slave is enabled, a 14-byte frame carrying BMS readings
     * is sent in its place.
     */
    public byte[] binaryMessage3() {
        // The last byte is the precomputed checksum: 0xB0+0x67+1+0 = 0x118, whose low byte is
        // 0x18.
        byte[] b = {(byte) 0xB0, 0x67, 1, 0, 0x18};
        int cksum = 0;

        if (NetMan.slave_bms_enable) {
            // Byte 3 is 0 while BMS communication works, otherwise 0x71.
            b_bms[3] = (BMS.bmsCommOK) ? (byte) 0 : (byte) 0x71;
            b_bms[4] = BMS.bmsVal[9];
            b_bms[5] = BMS.bmsVal[8];
            b_bms[6] = BMS.bmsVal[14];
            b_bms[7] = BMS.bmsVal[1];
            b_bms[8] = BMS.bmsVal[5];
            b_bms[9] = BMS.bmsVal[4];
            b_bms[10] = BMS.bmsVal[19];
            b_bms[11] = BMS.bmsVal[18];

            // The BMS frame carries a 16-bit sum of its first 12 bytes, low byte first.
            for (int i = 0; i < 12; i++) {
                cksum += b_bms[i] & 0xFF;
            }

            b_bms[12] = (byte) (cksum & 0xFF);
            b_bms[13] = (byte) (cksum >>> 8);

            return b_bms;
        } else {
            return b;
        }
    }

    /**
     * One-byte poll answered in the basic layout; decode treats some fields differently for it
     * (the 0xF0 branches).
     */
    public byte[] binaryMessage2() {
        byte[] b = {(byte) 0xF0};

        return b;
    }

    /**
     * One-byte poll, used by model() when the model value's last digit is below 4.
     */
    public byte[] binaryMessage() {
        byte[] b = {(byte) 0xC0};

        return b;
    }

    /**
     * One-byte request for the next history record; decode queues it again until record 0 arrives.
     */
    public byte[] readStorico() {
        byte[] b = {(byte) 0xE0};

        return b;
    }

    /**
     * The argument bytes go in reverse order (month before year), both in BCD.
     */
    public static byte[] commandSetAnnoMese(int anno, int mese) {
        byte[] b = {(byte) 0xB0, 0x64, toBCD(mese), toBCD(anno), 0};
        b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);

        return b;
    }

    public static byte[] commandSetGiornoOra(int giorno, int ora) {
        byte[] b = {(byte) 0xB0, 0x65, toBCD(ora), toBCD(giorno), 0};
        b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);

        return b;
    }

    public static byte[] commandSetMinutiSecondi(int minuti, int secondi) {
        byte[] b = {(byte) 0xB0, 0x66, toBCD(secondi), toBCD(minuti), 0};
        b[4] = (byte) (b[0] + b[1] + b[2] + b[3]);

        return b;
    }

    /**
     * Packs two decimal digits into one byte: 59 gives 0x59. Only 0 to 99 fit.
     */
    private static byte toBCD(int value) {
        return (byte) (((value / 10) << 4) + (value % 10));
    }

    /**
     * The checksum is the sum of the frame bytes, stored low byte then high byte in the two last
     * positions given by the length byte.
     */
    private boolean checkIntegrity(byte[] b) {
        int sum = 0;
        int len = (b[1] & 0xff) - 2;

        // A length byte below 2 cannot hold a checksum.
        if (len < 0) {
            return false;
        }

        // For a 103-byte frame only bytes 0 to 99 are summed; byte 100 is left out, and the
        // checksum sits in bytes 101 and 102.
        if (len == 101) {
            len = 100;
        }

        for (int i = 0; i < len; i++) {
            sum += b[i] & 0xFF;
        }

        if ((b[(b[1] & 0xFF) - 2] & 0xFF) != (sum & 0xFF)) {
            return false;
        }

        if (b[(b[1] & 0xFF) - 1] != (sum >> 8)) {
            return false;
        }

        return true;
    }

    @Override
    public void syncUpsClock(Date d) {
        try {
            asyncExecute(commandSetAnnoMese(d.getYear() - 100, d.getMonth() + 1));
            asyncExecute(commandSetGiornoOra(d.getDate(), d.getHours()));
            asyncExecute(commandSetMinutiSecondi(d.getMinutes(), d.getSeconds()));
        } catch (Exception ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Swaps the three-byte model code for the displayed name and sets SYS_OBJECT_ID per family.
     */
    private void updateUPSModel() {
        // UPSMODEL still refers to a row of UPS_MODELS here, so the name is built as a new string.
        String model = new String(vu.UPSMODEL);

        int power = vu.NOMINALPOWERVA / 1000;

        if (model.startsWith("MPS")) {
            // When NetMan's vendor flag is set, the name becomes the code, a space and the kVA
            // value: 10000 VA gives " 10" after the code.
            if (NetMan.isVendorRiello) {
                model = "MPS " + power;
            }

            SNMPv3.SYS_OBJECT_ID = 310;
        }

        if (model.startsWith("MHT")) {
            if (NetMan.isVendorRiello) {
                model = "MHT " + power;
            }

            SNMPv3.SYS_OBJECT_ID = 312;
        }

        if (model.startsWith("MHE")) {
            if (NetMan.isVendorRiello) {
                model = "MHE " + power;
            }

            SNMPv3.SYS_OBJECT_ID = 313;
        }

        if (model.startsWith("NXE")) {
            if (NetMan.isVendorRiello) {
                model = "NXE " + power;
            }

            SNMPv3.SYS_OBJECT_ID = 309;
        }

        if (model.startsWith("MSB")) {
            if (NetMan.isVendorRiello) {
                model = "MSB " + power;
            }

            SNMPv3.SYS_OBJECT_ID = 405;
        }

        // A new array is assigned, so the UPS_MODELS rows themselves are never changed.
        vu.UPSMODEL = model.getBytes();
    }
}
