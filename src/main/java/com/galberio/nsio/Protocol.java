package com.galberio.nsio;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A UPS protocol: builds the requests and takes the answers that its {@link Serial} link exchanges.
 */
public abstract class Protocol {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected Serial serial;

    /**
     * Reads the answer to request from in.
     *
     * @return 0 when the answer is complete and good, 1 when more bytes are needed, 2 for a bad answer
     */
    public abstract int accept(byte[] request, InputStream in);

    public abstract void resetComm();

    /** Sends request once, before the next poll. */
    public void asyncExecute(byte[] request) throws Exception {
        serial.send(request);
    }

    /** Repeats request as the poll. */
    public void softAsyncExecute(byte[] request) throws Exception {
        serial.poll(request);
    }
}
