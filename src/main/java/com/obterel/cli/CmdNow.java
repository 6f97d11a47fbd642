/*
 * `now`: sets the DC clock to the computer's time and prints it.
 */
package com.obterel.cli;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;

import java.time.Instant;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "now", description = "Sets the DC clock to the computer's time.")
class CmdNow implements Callable<Integer> {
    @CommandLine.ParentCommand
    CliDriver parent;

    @Override
    public Integer call() {
        DcConnection c = parent.getConnection();
        if (c == null || !c.open()) {
            System.err.println("No device (DC/TX) found.");
            return 1;
        }
        try (c) {
            // The clock takes whole seconds since 1970, so integer division drops the
            // milliseconds. For example, 1700000000999 ms becomes 1700000000.
            long now = System.currentTimeMillis() / 1000L;
            DcResult r = c.commands.setClock(now);
            // A null result means the link failed, and it prints as "null". A NAK prints with the
            // device's error code, for example "NAK 70".
            if (r == null || r.getCode() != DcResultCode.ACK) {
                System.err.println("Clock not set: " + r);
                return 1;
            }
            // Instant prints the same truncated value that was sent, in ISO-8601 UTC form.
            System.out.println("DC clock set to " + Instant.ofEpochSecond(now));
            return 0;
        }
    }
}
