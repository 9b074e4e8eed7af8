/*
 * Runs socat to link a pseudo-terminal at a temporary path to a java process running
 * standin.UpsStandIn over a private copy of the values file; that process's stderr lands in
 * requests.txt. set rewrites the values file the process answers from, requests reads the log
 * back, pause and resume freeze and thaw the java process, and await is the polling helper both
 * test classes use.
 */
package com.galberio;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The UPS stand-in behind socat, on a pseudo-terminal, with its values in a file of its own. */
public class UpsLink implements AutoCloseable {

    public final String port;
    public final Path values;
    private final Path requests;
    private final Process socat;

    public UpsLink() throws Exception {
        Path dir = Files.createTempDirectory("ups");
        port = dir.resolve("tty").toString();
        values = dir.resolve("ups.txt");
        requests = dir.resolve("requests.txt");
        // A private copy, so set never changes the file under stubs.
        Files.copy(Paths.get("stubs/ups-3104.txt"), values);
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        socat = new ProcessBuilder("socat", "PTY,link=" + port + ",raw,echo=0",
                "EXEC:" + java + " -cp target/classes standin.UpsStandIn " + values)
                .redirectError(requests.toFile()).start();
        // The link exists only once socat is running, so the constructor waits up to 10 s before
        // anyone opens the port.
        await(() -> Files.exists(Paths.get(port)), 10);
    }

    /** Sets byte index of the stand-in's answers. */
    public void set(int index, int value) throws IOException {
        // Dropping the old line for index and appending the new one keeps a single value per
        // index.
        List<String> lines = Files.readAllLines(values).stream()
                .filter(l -> !l.startsWith(index + "=")).collect(Collectors.toList());
        lines.add(index + "=" + value);
        Path next = Paths.get(values + ".next");
        Files.write(next, lines);
        // Written to a side file and moved into place atomically, so the reader never sees a
        // half-written file.
        Files.move(next, values, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The requests the stand-in printed, "B0 67 01 00 18" say. */
    public List<String> requests() throws IOException {
        return Files.readAllLines(requests).stream().map(l -> l.replace("request: ", "")).collect(Collectors.toList());
    }

    public void pause() throws Exception {
        signal("-STOP");
    }

    public void resume() throws Exception {
        signal("-CONT");
    }

    private void signal(String signal) throws Exception {
        // The first descendant of socat is the java process it executed; STOP halts its answers
        // while the port stays open.
        long pid = socat.descendants().findFirst().orElseThrow().pid();
        new ProcessBuilder("kill", signal, Long.toString(pid)).start().waitFor();
    }

    @Override
    public void close() {
        socat.descendants().forEach(ProcessHandle::destroyForcibly);
        socat.destroy();
    }

    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline, so one that is already true returns at
        // once; otherwise it is rechecked every 100 ms, and fail throws once the given seconds
        // have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("not seen within " + seconds + " s");
            }
            Thread.sleep(100);
        }
    }
}
