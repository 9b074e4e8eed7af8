/*
 * Stand-in for the driver of a multimeter shared with the card, which is not part of this program:
 * no multimeter is driven here, so there are no readings to add to the SNMP data file.
 */
package com.galberio.nsio;

import java.io.RandomAccessFile;

public class SharedMCMultimetro {

    /** Continues the data file with the multimeter's readings: none. */
    public static void updateFDS(RandomAccessFile fout) {
    }
}
