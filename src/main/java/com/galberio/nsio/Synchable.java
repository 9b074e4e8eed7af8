package com.galberio.nsio;

import java.util.Date;

/** A protocol that can set the UPS clock. */
public interface Synchable {

    void syncUpsClock(Date d);
}
