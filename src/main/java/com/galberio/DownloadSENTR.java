package com.galberio;

import com.galberio.nsio.SENTR;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the UPS history once the link is up: SENTR stores each record by its number and asks for
 * the next down to record 0; the records are then saved to /var/log/storico.log, 104 bytes a record.
 */
public class DownloadSENTR extends Thread {

    static final Logger logger = LoggerFactory.getLogger(DownloadSENTR.class);
    static final String FILE = "/var/log/storico.log";
    public static byte[][] storico = new byte[100][103];
    public static volatile boolean downloading;
    private final SENTR sentr;

    public DownloadSENTR(SENTR sentr) {
        this.sentr = sentr;
    }

    @Override
    public void run() {
        try {
            while (NetMan.u.MODELSENTR == 0) {
                sleep(1000);
            }
            downloading = true;
            sentr.asyncExecute(sentr.readStorico());
            while (downloading && !NetMan.commLost) {
                sleep(1000);
            }
            logger.info("History: {} records saved to {}", save(), FILE);
        } catch (Exception ex) {
            logger.error(null, ex);
        }
    }

    static int save() throws IOException {
        int records = 0;
        try (OutputStream out = new FileOutputStream(FILE)) {
            for (byte[] record : storico) {
                if (record[0] != 0) {
                    out.write(record);
                    out.write(32);
                    records++;
                }
            }
        }
        return records;
    }
}
