/*
 * Tests the command-line driver from start to finish. Each test starts the Python process in
 * stubs/device and takes the port name from its first output line. It then runs picocli commands
 * against that port inside this JVM, capturing standard output, and checks the exit code, the
 * output and what the process logs. The logged helper reads the process output forward, so each
 * call consumes lines and must ask for the events in the order they happen. After each test, stop
 * ends the process and clears the updatesUrl property.
 */
package com.obterel.cli;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import picocli.CommandLine;

/** Runs the CLI commands against the device stand-in (stubs/device) over its pseudo-terminal. */
class CliJobsTest {
    private Process standin;
    private BufferedReader log;
    private String port;

    private void startStandin(String... args) throws Exception {
        // The script and file paths are relative, so the tests need python3 on the PATH and the
        // project root as the working directory.
        var cmd = new java.util.ArrayList<>(java.util.List.of("python3", "stubs/device/dc_standin.py"));
        cmd.addAll(java.util.List.of(args));
        // Standard error is merged into the same reader, so if the script fails at start, port
        // holds its first error line, or null if it printed nothing.
        standin = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        log = new BufferedReader(new InputStreamReader(standin.getInputStream()));
        port = log.readLine();
    }

    @AfterEach
    void stop() {
        if (standin != null) standin.destroy();
        System.clearProperty("updatesUrl");
    }

    /** Runs the command line as main does and returns its exit code and standard output. */
    private Object[] run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The stream flushes automatically, so everything the command prints is in buf by the time
        // execute returns, and the finally block puts the real stream back even if execute throws.
        System.setOut(new PrintStream(buf, true));
        try {
            // execute returns the exit code instead of ending the JVM, which lets one test run
            // several commands in a row.
            int rc = new CommandLine(new CliDriver()).execute(args);
            return new Object[] {rc, buf.toString()};
        } finally {
            System.setOut(out);
        }
    }

    /** The next stand-in log line that starts with key. */
    private String logged(String key) throws Exception {
        // The loop blocks while the process is alive and silent, and it returns null only once the
        // process output ends.
        for (String l; (l = log.readLine()) != null; )
            if (l.startsWith(key + " ")) return l.substring(key.length() + 1);
        return null;
    }

    @Test
    void infoPrintsTheDeviceAndFailsWithoutOne() throws Exception {
        startStandin("--serial", "4321", "--firmware", "50109016");
        Object[] r = run("info", "-p", port);
        assertEquals(0, r[0]);
        assertTrue(((String) r[1]).contains("5.1.9016"), (String) r[1]);
        assertTrue(((String) r[1]).contains("4321"), (String) r[1]);
        assertTrue(((String) r[1]).contains(port), (String) r[1]);
        // A port that does not exist must give exit code 1 rather than an exception.
        assertEquals(1, run("info", "-p", "/dev/no-such-port")[0]);
    }

    @Test
    void nowSetsTheDeviceClock() throws Exception {
        startStandin();
        long before = System.currentTimeMillis() / 1000;
        // The port option also works when it comes before the subcommand.
        assertEquals(0, run("-p", port, "now")[0]);
        long set = Long.parseLong(logged("clock"));
        // The 5-second window allows for the time the command takes between reading the clock and
        // setting it.
        assertTrue(set >= before && set <= before + 5, "clock " + set);
    }

    @Test
    void updateAndCheckAndUpdate() throws Exception {
        startStandin("--model", "0x21", "--firmware", "50109016");
        // A file URI to a local JSON file stands in for the update server, and stop clears the
        // property again.
        System.setProperty("updatesUrl", Path.of("stubs/updates/updates.json").toUri().toString());
        assertEquals(0, run("check-and-update", "-p", port)[0]);
        assertEquals("50200000", logged("firmware"));
        // After the first run installed 50200000, a second check must report that nothing newer
        // exists.
        Object[] r = run("check-and-update", "-p", port);
        assertTrue(((String) r[1]).contains("up to date"), (String) r[1]);

        // stop is called here so the first process ends before a second one starts with other
        // options; the AfterEach call then ends the second.
        stop();
        startStandin("--firmware", "50109016");
        assertEquals(0, run("update", "-p", port, "stubs/updates/ix3m-gps-pro-5.2.0.fw")[0]);
        assertEquals("50200000", logged("firmware"));
    }
}
