/*
 * Stand-in for the TINI runtime's com.dalsemi.system.ArrayUtils (Dallas Semiconductor, in no registry):
 * the one member this program calls.
 */
package com.dalsemi.system;

public class ArrayUtils {

    /** Same contract as System.arraycopy. */
    public static void arraycopy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }
}
