/*
 * Callbacks that DefaultCommStatus makes toward the SNMP bridge. A boolean argument carries the
 * new state: true when a condition starts and false when it ends. onBattery and onLine carry no
 * flag and mark the two directions of the same transition.
 */
package com.galberio;

import com.galberio.nsio.DefaultCommStatus;

/** What the status hub tells the SNMP bridge. */
public interface RielloServer {

    void processEvent(DefaultCommStatus.VUEvent event, boolean rise);

    void processState(DefaultCommStatus.VUState event, boolean rise);

    void onBattery();

    void onLine();

    void batteryBad(boolean b);

    void lowBattery(boolean b);

    void overtemperature(boolean b);

    void overLoad(boolean b);

    void onBypass(boolean isOnBypass);

    void powerOFF(boolean b);

    void upsFail(boolean b);

    void upsLock(boolean b);

    void commLost(boolean b);

    void alarm(boolean b);

    void internalAlarm(boolean b);

    void irmsBlackout(boolean b, int line);

    void irmsOverload(boolean b, int line);
}
