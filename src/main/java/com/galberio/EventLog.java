/*
 * Appends each event as a local-time stamp in yyyy-MM-dd HH:mm:ss form, a space and the event
 * text, and opens the file in append mode on every call so earlier lines stay. An I/O failure is
 * only logged, so that event is lost and callers see no exception.
 */
package com.galberio;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The card's event log, /var/log/events.log: one dated line an event. */
public class EventLog {

    static final Logger logger = LoggerFactory.getLogger(EventLog.class);
    static final String FILE = "/var/log/events.log";

    public void batteryTestOk() {
        append("battery test ok");
    }

    public void batteryTestFailed() {
        append("battery test failed");
    }

    private void append(String event) {
        try (PrintWriter out = new PrintWriter(new FileWriter(FILE, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + event);
        } catch (IOException ex) {
            logger.error(null, ex);
        }
    }
}
