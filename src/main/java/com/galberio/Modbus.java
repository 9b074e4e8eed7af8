package com.galberio;

/** The values that the card's Modbus map shares with the drivers and the SNMP bridge. */
public class Modbus {

    /** Image of the local event log kept in /var/log/ucom.log from offset 104. */
    public static byte[] storico = new byte[12584];
    public static byte lastCommand, lastCommandSHOW;
    public static int commandCode, cmdResult, cabinet, module;
    public static boolean filteredField;
    public static byte[] commandStatus = new byte[32];

    public static boolean isValidCabinet() {
        return cabinet >= 0 && cabinet <= 9;
    }

    /** The bypass module (0) or one of the seven power modules. */
    public static boolean isValidModule() {
        return module >= 0 && module <= 7;
    }
}
