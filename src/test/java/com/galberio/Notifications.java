package com.galberio;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** The notifications the SNMP bridge sends to UDP 30000, as the agent receives them. */
public class Notifications {

    /**
     * Binds UDP 30000 on construction, so only one instance at a time can exist.
     */
    private final DatagramSocket socket = new DatagramSocket(30000);
    private final List<ByteBuffer> received = new CopyOnWriteArrayList<>();

    public Notifications() throws IOException {
        // A daemon, so it never keeps the JVM alive; the loop ends on the first IOException.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    // A fresh buffer for each packet, since the stored ByteBuffer wraps it and a
                    // reused one would be overwritten.
                    DatagramPacket pack = new DatagramPacket(new byte[35], 35);
                    socket.receive(pack);
                    received.add(ByteBuffer.wrap(pack.getData()).order(ByteOrder.LITTLE_ENDIAN));
                }
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Waits for a notification of kind (byte 0) whose byte at index is value. */
    public void await(int kind, int index, int value) throws InterruptedException {
        // get returns a signed byte, so value must be in -128..127 to ever match.
        UpsLink.await(() -> received.stream().anyMatch(n -> n.get(0) == kind && n.get(index) == value), 10);
    }

    /** Waits for an alarm table row (kind 0) of the RFC (0) or Riello (1) table that holds alarm. */
    public void awaitRow(int table, int row, int alarm) throws InterruptedException {
        // Byte 1 holds the row, byte 2 the table and the int at byte 5 the alarm.
        UpsLink.await(() -> received.stream().anyMatch(n -> n.get(0) == 0 && n.get(2) == table
                && n.get(1) == row && n.getInt(5) == alarm), 10);
    }

    public void clear() {
        received.clear();
    }
}
