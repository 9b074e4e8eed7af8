package com.galberio.setup;

/** Settings in the byte form the SNMP data file takes. */
public class Configuration {

    /** [1] the UPS name. */
    public static byte[][] dataUPSConf = {new byte[0], ConfigDB.get("ups_name").getBytes()};

    /** [2] the contact, [4] the location. */
    public static byte[][] dataMisc = {new byte[0], new byte[0], ConfigDB.get("sys_contact").getBytes(),
        new byte[0], ConfigDB.get("sys_location").getBytes()};
}
