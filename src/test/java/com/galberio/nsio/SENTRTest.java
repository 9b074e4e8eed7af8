/*
 * Opens SENTR on UpsLink's port with the answering process paused, then calls accept directly with
 * answers built by UpsStandIn.answer from the shared values array. It checks what lands in the
 * VirtualUps, in DownloadSENTR.storico and in the BMS frame. The tests run in order and share
 * values, vu and the NetMan statics, so each sees what earlier ones changed. Near the end, one
 * test lets the real link lose and regain the UPS, and another starts a separate JVM whose port
 * cannot open.
 */
package com.galberio.nsio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galberio.DownloadSENTR;
import com.galberio.NetMan;
import com.galberio.UpsLink;
import com.galberio.data.VirtualUps;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.UpsStandIn;

/**
 * SENTR on the UPS stand-in's line. The stand-in stays paused, so the link reads nothing while the
 * tests hand their own answers to accept, until the last test lets it answer again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SENTRTest {

    static final byte[] EXTENDED = {(byte) 0xB0, 0x67, 1, 0, 0x18};
    static final List<String> told = new CopyOnWriteArrayList<>();
    static UpsLink ups;
    static VirtualUps vu = new VirtualUps();
    static SENTR sentr;
    static byte[] values;

    @BeforeAll
    static void start() throws Exception {
        ups = new UpsLink();
        // Paused before SENTR opens the port, so the link's own requests get no answer and cannot
        // race the hand-fed answers.
        ups.pause();
        values = UpsStandIn.values(ups.values.toString());
        NetMan.u = vu;
        NetMan.isVendorRiello = true;
        // Set before the driver is built, because the link reports a loss through NetMan.cs, whose
        // bridge calls the recorder logs into told.
        NetMan.cs = new DefaultCommStatus();
        NetMan.snmp = DefaultCommStatusTest.recorder(told);
        sentr = new SENTR(ups.port, System.out, vu, 96);
    }

    @AfterAll
    static void stop() {
        ups.close();
    }

    static int accept(byte[] request, byte[] answer) {
        ByteArrayInputStream in = new ByteArrayInputStream(answer);
        // Feeds the answer until accept stops asking for more bytes or the stream runs dry; an
        // answer that is still incomplete returns 1.
        int result;
        do {
            result = sentr.accept(request, in);
        } while (result == 1 && in.available() > 0);
        return result;
    }

    @Test
    @Order(1)
    void decodesStandardAndExtendedAnswers() {
        values[100] = 0;
        assertEquals(0, accept(new byte[]{(byte) 0xC0}, UpsStandIn.answer(0xC0, 103, values)));
        assertEquals("MPS 10", new String(vu.UPSMODEL));
        assertEquals(10000, vu.NOMINALPOWERVA);
        assertEquals('4', vu.IOCONFIGURATION);
        assertEquals(100, vu.BATTERYESTCHARG);
        assertEquals(25, vu.BATTERYESTTIME);
        assertEquals(230, vu.INPUTVOLTAGE);
        assertEquals(35, vu.OUTPUTLOAD);
        assertEquals(43, vu.INPUTCURRENT, "from the load of the standard answer");

        values[100] = 1;
        assertEquals(0, accept(EXTENDED, UpsStandIn.answer(0xB0, 164, values)));
        assertEquals(150, vu.INPUTCURRENT, "as the extended answer gives it");
        assertEquals(500, vu.NOMINALOUTFREQ);
        assertEquals("1302", new String(vu.UPSSWVERSION, 0, 4));
    }

    @Test
    @Order(2)
    void refusesAWrongChecksumAndTakesTheNextGoodAnswer() {
        values[8] = 55;
        byte[] answer = UpsStandIn.answer(0xC0, 103, values);
        // One byte of the answer is changed, so accept refuses it and the charge stays at the 100
        // from the previous test; undoing the change makes the same answer good.
        answer[101]++;
        assertEquals(2, accept(new byte[]{(byte) 0xC0}, answer));
        assertEquals(100, vu.BATTERYESTCHARG);
        answer[101]--;
        assertEquals(0, accept(new byte[]{(byte) 0xC0}, answer));
        assertEquals(55, vu.BATTERYESTCHARG);
    }

    @Test
    @Order(3)
    void historyChainStopsAtRecordZeroAndOutOfRange() {
        byte[] request = sentr.readStorico();
        DownloadSENTR.downloading = true;
        values[11] = 3;
        // Record number 3 is taken and stored in row 3, and the download goes on.
        assertEquals(0, accept(request, UpsStandIn.answer(0xE0, 103, values)));
        assertTrue(DownloadSENTR.downloading);
        assertEquals(3, DownloadSENTR.storico[3][11]);
        values[11] = 0;
        accept(request, UpsStandIn.answer(0xE0, 103, values));
        assertFalse(DownloadSENTR.downloading);

        DownloadSENTR.downloading = true;
        // storico has 100 rows, so record number 100 is the first out of range, and it ends the
        // download too.
        values[11] = (byte) DownloadSENTR.storico.length;
        accept(request, UpsStandIn.answer(0xE0, 103, values));
        assertFalse(DownloadSENTR.downloading);
    }

    @Test
    @Order(4)
    void bmsFrameReplacesTheExtendedRequest() {
        assertArrayEquals(EXTENDED, sentr.binaryMessage3());
        NetMan.slave_bms_enable = true;
        BMS.bmsCommOK = true;
        for (int i = 0; i < 20; i++) {
            BMS.bmsVal[i] = (byte) (i + 1);
        }
        // bmsVal[i] is i + 1, so the eight data bytes come from entries 9, 8, 14, 1, 5, 4, 19 and
        // 18. The sum is 191 + 14 + 113 + 86 = 404 = 0x194, sent low byte first as 0x94, 0x01.
        int sum = 0xBF + 0x0E + 0x71 + 10 + 9 + 15 + 2 + 6 + 5 + 20 + 19;
        assertArrayEquals(new byte[]{(byte) 0xBF, 0x0E, 0x71, 0, 10, 9, 15, 2, 6, 5, 20, 19, (byte) sum, (byte) (sum >> 8)},
                sentr.binaryMessage3());
        // Reset because slave_bms_enable is static, and binaryMessage3 would otherwise keep
        // building the BMS frame.
        NetMan.slave_bms_enable = false;
    }

    @Test
    @Order(5)
    void linkLosesTheCommunicationAndResumesIt() throws Exception {
        // A 0.5 s answer timeout and two misses in a row, so losing the link takes about a second
        // of unanswered polls.
        sentr.serial.setParams(5, 2, System.out, true);
        sentr.softAsyncExecute(sentr.binaryMessage());
        UpsLink.await(() -> NetMan.commLost, 10);
        assertTrue(told.contains("commLost [true]"));
        // Once the process answers again, a good answer must clear the flag and tell the bridge.
        ups.resume();
        UpsLink.await(() -> !NetMan.commLost, 20);
        assertTrue(told.contains("commLost [false]"));
    }

    @Test
    @Order(6)
    void portThatCannotBeOpenedEndsTheProgram() throws Exception {
        Path settings = Files.createTempFile("netman", ".conf");
        // A tty inside a fresh, empty directory does not exist, so opening it fails.
        Files.write(settings, Arrays.asList("port=" + Files.createTempDirectory("ups").resolve("tty"), "speed=96"));
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process netman = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.galberio.NetMan", settings.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertTrue(netman.waitFor(20, TimeUnit.SECONDS), "the program still runs without its UPS");
            assertEquals(1, netman.exitValue());
        } finally {
            // Kills the process if it is still running, so it does not outlive the test.
            netman.destroyForcibly();
        }
    }
}
