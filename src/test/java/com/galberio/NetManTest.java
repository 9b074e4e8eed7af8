/*
 * Runs the whole program in this JVM through NetMan.main against the UpsStandIn process that
 * UpsLink wires to a pseudo-terminal. It then checks the effects from both sides: the requests
 * that process logged, the data file /var/log/snmpdata, the history and event log files, and the
 * UDP notifications gathered by Notifications. All tests share one started program and one UPS, so
 * OrderAnnotation fixes their order and later tests inherit the values earlier ones set. Every
 * check polls with UpsLink.await instead of sleeping a fixed time.
 */
package com.galberio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalsemi.tininet.TININet;
import com.galberio.snmp.SNMPv3;

import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The program as NetMan.main joins it, against the UPS stand-in, seen from the UPS and the agent. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetManTest {

    static UpsLink ups;
    static Notifications agent;
    /**
     * Taken when the class initialises, before main syncs the clock, so the clock frames are
     * compared with this moment's date and hour.
     */
    static LocalDateTime started = LocalDateTime.now();

    @BeforeAll
    static void start() throws Exception {
        ups = new UpsLink();
        agent = new Notifications();
        // Both output files are removed first, so the history and event log checks see only what
        // this run writes.
        Files.deleteIfExists(Paths.get(DownloadSENTR.FILE));
        Files.deleteIfExists(Paths.get(EventLog.FILE));
        Path settings = Files.createTempFile("netman", ".conf");
        Files.write(settings, Arrays.asList("port=" + ups.port, "speed=96", "vendor_riello=true",
                "ups_name=Server room", "battery_test_report=true"));
        NetMan.main(new String[]{settings.toString()});
    }

    @AfterAll
    static void stop() {
        ups.close();
    }

    @Test
    @Order(1)
    void startSetsTheClockAndPollsTheExtendedStatus() throws Exception {
        UpsLink.await(() -> requests().contains("B0 67 01 00 18"), 20);
        List<String> requests = requests();
        assertTrue(requests.indexOf("C0") < requests.indexOf("B0 67 01 00 18"));
        // The first B0 64 frame and the two requests logged after it are taken as the clock
        // update: as the assertions read them, B0 64 carries the month and two-digit year, and B0
        // 65 the hour and day.
        int clock = requests.indexOf(requests.stream().filter(r -> r.startsWith("B0 64")).findFirst().get());
        assertTrue(requests.get(clock).startsWith(String.format("B0 64 %02d %02d", started.getMonthValue(), started.getYear() % 100)));
        assertTrue(requests.get(clock + 1).startsWith(String.format("B0 65 %02d %02d", started.getHour(), started.getDayOfMonth())));
        assertTrue(requests.get(clock + 2).startsWith("B0 66"));
    }

    @Test
    @Order(2)
    void dataFileHoldsTheUpsValuesAndTheSettings() throws Exception {
        UpsLink.await(() -> read(1242, 6).equals("MPS 10"), 20);
        assertEquals("Server room", read(1114, 11));
        try (RandomAccessFile data = new RandomAccessFile("/var/log/snmpdata", "r")) {
            data.seek(16);
            // readInt is big-endian, so reverseBytes turns the file's little-endian ints into 25
            // and 100.
            assertEquals(25, Integer.reverseBytes(data.readInt()), "minutes remaining");
            assertEquals(100, Integer.reverseBytes(data.readInt()), "charge remaining");
            byte[] mac = new byte[6];
            data.seek(1108);
            data.readFully(mac);
            byte[] own = TININet.getEthernetAddress();
            // The first three MAC bytes are fixed; the last three come from the card's own
            // Ethernet address.
            assertArrayEquals(new byte[]{0, 2, 0x63, own[3], own[4], own[5]}, mac);
        }
    }

    @Test
    @Order(3)
    void historyIsDownloadedToItsFile() throws Exception {
        UpsLink.await(() -> !DownloadSENTR.downloading && Files.exists(Paths.get(DownloadSENTR.FILE)), 30);
        byte[] history = Files.readAllBytes(Paths.get(DownloadSENTR.FILE));
        // save writes each filled row as its 103 bytes plus a space, so five records make 5 * 104
        // = 520 bytes; record k starts at k * 104 and its byte 11 holds k.
        assertEquals(5 * 104, history.length);
        for (int record = 0; record < 5; record++) {
            assertEquals((byte) 0xE0, history[record * 104]);
            assertEquals(record, history[record * 104 + 11]);
        }
    }

    @Test
    @Order(4)
    void onBatteryRaisesTheAlarmAndTheNoticeUntilBackOnLine() throws Exception {
        ups.set(31, 0x08);
        agent.awaitRow(0, 2, 2);
        agent.await(3, 1, 25);
        ups.set(31, 0);
        agent.await(2, 5, 2);
    }

    @Test
    @Order(5)
    void agentCommandsReachTheUps() throws Exception {
        command(0, 60, 0);
        command(1, 120, 0);
        command(3, SNMPv3.TEST_BATTERY, 0);
        command(4, 1, 0);
        command(4, -1, 0);
        command(112, 20, 0);
        command(112, 0x16, 0);
        List<String> expected = Arrays.asList("B0 06 3C 00 F2", "B0 06 00 00 B6", "B0 01 02 00 B3",
                "B0 04 00 00 B4", "B0 03 00 00 B3", "B0 05 00 00 B5", "B0 04 00 00 B4");
        // The seven frames must appear as one consecutive run in the logged requests. In each
        // frame the last byte is the low byte of the sum of the first four, e.g. B0 + 06 + 3C =
        // F2.
        UpsLink.await(() -> Collections.indexOfSubList(requests(), expected) >= 0, 20);
    }

    @Test
    @Order(6)
    void endOfBatteryTestWritesItsResult() throws Exception {
        batteryTest();
        UpsLink.await(() -> read(EventLog.FILE).contains("battery test ok"), 15);
        // With byte 108 of the answers cleared, the same test cycle must log a failure instead.
        ups.set(108, 0);
        batteryTest();
        UpsLink.await(() -> read(EventLog.FILE).contains("battery test failed"), 15);
        // Byte 0 of a notification is its kind, so await(4, 0, 4) matches any kind-4 notification.
        ups.set(95, 0x80);
        agent.await(4, 0, 4);
    }

    static void batteryTest() throws Exception {
        // A full cycle: byte 20 is set to 0x40 until the driver reports a test in progress, then
        // cleared until it reports the test over; each wait allows 10 s.
        ups.set(20, 0x40);
        UpsLink.await(() -> NetMan.u.TESTINPROGRESS, 10);
        ups.set(20, 0);
        UpsLink.await(() -> !NetMan.u.TESTINPROGRESS, 10);
    }

    static void command(int command, int value, int output) throws Exception {
        // 17 bytes, little-endian: the command byte, the value, two zero ints, then the output.
        ByteBuffer b = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) command).putInt(value).putInt(0).putInt(0).putInt(output);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(b.array(), 17, InetAddress.getLoopbackAddress(), 29000));
        }
        Thread.sleep(300);
    }

    static List<String> requests() {
        try {
            return ups.requests();
        } catch (Exception e) {
            // Wrapped unchecked so that requests() can be called inside await's BooleanSupplier.
            throw new IllegalStateException(e);
        }
    }

    static String read(String file) {
        try {
            // A missing file reads as empty, so await conditions can poll before the program has
            // written it.
            return Files.exists(Paths.get(file)) ? new String(Files.readAllBytes(Paths.get(file))) : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(int offset, int length) {
        String data = read("/var/log/snmpdata");
        // A file that is too short reads as empty instead of throwing, so a partly written data
        // file just keeps await polling.
        return data.length() < offset + length ? "" : data.substring(offset, offset + length);
    }
}
