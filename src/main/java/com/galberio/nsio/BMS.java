package com.galberio.nsio;

/** Values of a battery management system; no BMS driver is in this project, so they stay as they start. */
public class BMS {

    public static boolean bmsCommOK;
    public static byte[] bmsVal = new byte[20];
}
