package com.galberio;

/** The command state that the card's Modbus map shows for PDU devices. */
public class ModbusPDU {

    public static byte lastCommand;
    public static byte[] commandStatus = new byte[32];
    public static int cmdResult;
}
