/*
 * Stand-in for the IRSER protocol driver of the IRMS socket devices, which is not part of this
 * program: only the type and the members the SNMP bridge calls.
 */
package com.galberio.nsio;

public abstract class IRSER extends Protocol {

    public abstract void changeSocket(byte socket, byte value, byte line);

    public abstract void resetSocket(byte socket);
}
