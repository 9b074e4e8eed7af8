/*
 * Stand-in for the TINI runtime's com.dalsemi.tininet.TININet (Dallas Semiconductor, in no registry):
 * the MAC address of this machine's network interface instead of the TINI board's.
 */
package com.dalsemi.tininet;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class TININet {

    /** The 6-byte MAC of the first interface that is up and has one; zeros when none has. */
    public static byte[] getEthernetAddress() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            if (ni.isUp() && !ni.isLoopback() && mac != null && mac.length == 6) {
                return mac;
            }
        }
        return new byte[6];
    }
}
