/*
 * Stand-in for the GPSER3 protocol driver of another device family, which is not part of this
 * program: only the type and the members the SNMP bridge calls. This program never drives a GPSER3
 * device (NetMan.isGPSER3() is false), so nothing here knows its frames.
 */
package com.galberio.nsio;

public abstract class GPSER3 extends Protocol {

    public abstract byte[] commandDelete(byte output);

    public abstract byte[] testPanel();
}
