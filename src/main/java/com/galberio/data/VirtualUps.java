/*
 * Holds the UPS image as public mutable fields with no locking: the driver writes them and the
 * bridge reads them directly. Fields start at Java defaults (zero, false, arrays of fixed size),
 * except TEMP2 to TEMP4, which start at 255, and ONEWIRE, which is filled with -1 on construction.
 * A value changes only when a writer assigns it, because updateValues derives nothing.
 */
package com.galberio.data;

import java.util.Arrays;

/** The UPS image: what the driver decodes from the UPS, and what the SNMP bridge publishes. */
public class VirtualUps {

    // Identification
    public byte[] UPSMODEL = new byte[0];
    public byte[] UPSSWVERSION = new byte[8];
    /**
     * These arrays start empty rather than null, so a reader can take their length before the
     * driver has filled them.
     */
    public byte[] TESTNUMBER = new byte[0];
    public byte[] FACTORY_SN = new byte[0];
    /**
     * MODELSENTR stays 0 until the driver sets it. DownloadSENTR polls it once a second and starts
     * the history download only after it turns nonzero.
     */
    public int UPSSWINT, MODELSENTR;
    public char IOCONFIGURATION, UPSTYPE, BOOSTCONF, BUCKCONF, POWERSS, BATTERYBENCHES;
    public int NOMINALPOWERVA, NOMINALPOWERW, NOMINALBATTVOLT, NOMINALBATTCAP, NOMINALOUTVOLT, NOMINALOUTFREQ;
    public int BATTERYNUMBER;
    public boolean DUAL_INPUT;

    // Status
    public byte B11, B12, B13, B14, B15, B16, B17, INTERNALALARM;
    public byte CONFIG1, CONFIG2, CONFIG3, CONFIG4;
    public byte CHAR103, CHAR104, CHAR105, CHAR106, CHAR107, CHAR108, CHAR109, CHAR110;
    public int CHAR112, CHAR113, CHAR114, CHAR116, CHAR161;
    public byte[] STATUSCODE = new byte[12];
    public byte[] STATUSCODETT2 = new byte[22];
    public byte[] FIRSTACTIVATION = new byte[8];
    public byte[] PANELDATA = new byte[16];
    public int SENTRALARM;
    public int SENTRFLAGS1, SENTRFLAGS2, SENTRFLAGS3, SENTRFLAGS4, SENTRFLAGS5, SENTRFLAGS6, SENTRFLAGS7, SENTRFLAGS8;
    public boolean TESTINPROGRESS, UPSFAILURE, UPSLOCK, LINEPRESENT, BOOSTPFC_ON, LINEINTERACTIVE, REPLACEBATTERY;
    public boolean INVERTERON, ALARMOVERLOAD, ALARMTEMPERATUR, BATTERYWORK, BATTERYLOW, BATTERYCHARGED, BATTERYCHARGING;
    public boolean REMOTEBYPASS, SHUTDOWNACTIVE, SHUTDOWNIMMIN, OUTPUTPOWERED, BOOSTACT, BUCKACT;

    // Battery
    public int BATTERYESTTIME, BATTERYESTCHARG, BATTERYVOLTAGE, BATTERYCURRENT;
    public int VBATPLUS, VBATMINUS, IBATPLUS, IBATMINUS;
    public int TEMPOAUTONRID;

    // Input, bypass, output
    public int INPUTVOLTAGE, INPUTVOLTAGE2, INPUTVOLTAGE3, INPUTVOLTAGEf, INPUTVOLTAGE2f, INPUTVOLTAGE3f;
    public int INPUTCURRENT, INPUTCURRENT2, INPUTCURRENT3, INPUTFREQUENCY, INPUTFREQUENCY2;
    public int BYPASSVOLTAGE, BYPASSVOLTAGE2, BYPASSVOLTAGE3, BYPASSFREQUENCY;
    public int OUTPUTVOLTAGE, OUTPUTVOLTAGE2, OUTPUTVOLTAGE3, OUTPUTVOLTAGEf, OUTPUTVOLTAGE2f, OUTPUTVOLTAGE3f;
    public int OUTPUTCURRENT, OUTPUTCURRENT2, OUTPUTCURRENT3, OUTPUTCURRENTP1, OUTPUTCURRENTP2, OUTPUTCURRENTP3;
    public int OUTPUTLOAD, OUTPUTLOAD2, OUTPUTLOAD3, OUTPUTPOWER, OUTPUTPOWER2, OUTPUTPOWER3, OUTPUTFREQUENCY;
    public int POWERVA1, POWERVA2, POWERVA3, POWERW1, POWERW2, POWERW3, ACTPOWER, AVGLOAD, RECTVOLTAGE;

    // Temperatures (255: no sensor)
    public int SYSTEMTEMP, RECTTEMP, INVTEMP, TEMP1, TEMP2 = 255, TEMP3 = 255, TEMP4 = 255;

    // Counters
    public int HYSTORFUNZ, HYSTORBAT, HYSTNUMBAT, HYSTNUMSHC;

    // Static transfer switch and PDU outputs
    public boolean BLACKA, BLACKB;
    public int THRESHOLDI, THRESHOLDHOLE, PHASEDIFF, HOLEA, HOLEB;
    /**
     * Each of these per-output arrays has exactly eight entries, indices 0 to 7; any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    public int[] IOUT = new int[8];
    public int[] OUTPUTLOADS = new int[8];
    public boolean[] OUTNOTACTIVE = new boolean[8];
    public boolean[] ONB = new boolean[8];
    public boolean[] OVERLOADI = new boolean[8];

    /** 1-wire sensors, 4 bytes a slot: type (-1: no sensor), value, and a 16-bit temperature. */
    public byte[] ONEWIRE = new byte[24];

    {
        // Every byte starts at -1, so each of the six 4-byte slots reads as type -1 (no sensor)
        // until a driver fills it. The two temperature bytes are also -1 at the start, so they
        // read 0xFFFF as an unsigned 16-bit value.
        Arrays.fill(ONEWIRE, (byte) -1);
    }

    /** Called after every decoded answer; the SENTR driver sets every value itself, so nothing is derived here. */
    public void updateValues() {
    }
}
