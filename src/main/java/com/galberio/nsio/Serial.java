package com.galberio.nsio;

import com.fazecast.jSerialComm.SerialPort;
import com.galberio.NetMan;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The serial link to the UPS: in its own thread it sends the next one-shot request, else the poll,
 * and hands the answer to its protocol until the protocol takes it, refuses it or the answer times out.
 */
public class Serial extends Thread {

    private final SerialPort port;
    private final Protocol protocol;
    private final BlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();
    private volatile byte[] poll;
    private volatile int timeout = 20;
    private volatile int maxMissed = 25;
    private volatile PrintStream out;
    private volatile boolean report;
    private int missed;

    /**
     * missed is read and written only by the link thread, so unlike the settings above it needs no
     * volatile.
     */
    public Serial(String name, int baud, int dataBits, int stopBits, int parity, boolean flowControl, Protocol protocol, PrintStream log) throws IOException {
        port = SerialPort.getCommPort(name);
        port.setComPortParameters(baud, dataBits, stopBits, parity);
        port.setFlowControl(flowControl ? SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED : SerialPort.FLOW_CONTROL_DISABLED);
        // Semi-blocking with 100 ms: a read returns as soon as any byte is there, else after 100
        // ms with none.
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
        if (!port.openPort()) {
            throw new IOException("Cannot open serial port " + name);
        }
        log.println("Serial: " + name + " open at " + baud + " baud");
        this.protocol = protocol;
        this.out = log;
        // Started last, once the port is open and the protocol is set, so the thread never runs
        // against an unopened port.
        start();
    }

    /**
     * @param timeout   answer timeout, in tenths of a second
     * @param maxMissed requests without a good answer, in a row, before the communication is lost
     * @param out       where the link reports the loss
     * @param report    whether it reports it
     */
    public void setParams(int timeout, int maxMissed, PrintStream out, boolean report) {
        this.timeout = timeout;
        this.maxMissed = maxMissed;
        this.out = out;
        this.report = report;
    }

    void send(byte[] request) {
        requests.add(request);
    }

    void poll(byte[] request) {
        poll = request;
    }

    @Override
    public void run() {
        InputStream in = port.getInputStream();
        try {
            while (true) {
                // One-shot requests go ahead of the poll; the queue is read without blocking.
                byte[] request = requests.poll();
                if (request == null) {
                    request = poll;
                }
                // Nothing queued and no poll set yet: look again in 100 ms.
                if (request == null) {
                    sleep(100);
                    continue;
                }
                port.writeBytes(request, request.length);

                // The timeout is in tenths of a second: the default 20 gives a 2000 ms wait.
                long end = System.currentTimeMillis() + timeout * 100L;
                int result;
                // 1 means the protocol wants more bytes, 0 that it took the answer, any other
                // value that it refused it; a 1 still standing at the deadline counts as a miss.
                while ((result = protocol.accept(request, in)) == 1 && System.currentTimeMillis() < end) {
                    sleep(10);
                }

                if (result == 0) {
                    missed = 0;
                } else if (++missed >= maxMissed && !NetMan.commLost) {
                    if (report) {
                        out.println("Serial: no good answer to " + missed + " requests, communication lost");
                    }
                    NetMan.cs.commLost();
                    protocol.resetComm();
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
