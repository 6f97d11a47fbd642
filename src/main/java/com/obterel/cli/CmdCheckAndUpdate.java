/*
 * `check-and-update`: compares the device's firmware with the update descriptor's and installs the
 * newer one; an up-to-date device is left alone.
 */
package com.obterel.cli;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcVersion;
import com.obterel.http.RatioSwUpdates;

import java.io.IOException;
import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Exits with code 0 when the device is up to date or is updated, and with 1 when no URL is
 * configured, no device answers, or the update fails.
 */
@CommandLine.Command(name = "check-and-update",
        description = "Updates the DC firmware when the update descriptor (updatesUrl) has a newer one.")
class CmdCheckAndUpdate implements Callable<Integer> {
    @CommandLine.ParentCommand
    CliDriver parent;

    @Override
    public Integer call() throws IOException {
        // A null URL ends the command with exit code 1 before any serial port is opened.
        String url = RatioSwUpdates.configuredUrl();
        if (url == null) {
            System.err.println("No update descriptor: set -DupdatesUrl=... or UPDATES_URL.");
            return 1;
        }
        DcEquipmentBase d;
        DcConnection c = parent.getConnection();
        if (c == null || !c.open()) {
            System.err.println("No device (DC/TX) found.");
            return 1;
        }
        // The try closes the link right after the info is read, because CmdUpdate.install opens
        // the connection again for the upload. d stays usable after the close, since it holds only
        // final values.
        try (c) {
            d = c.getEquipmentInfo("Not a device (DC/TX) or DC isn't in PC Mode");
        }
        if (d == null) {
            System.err.println("No running device on port " + c.getPortName());
            return 1;
        }
        RatioSwUpdates.Info fw = RatioSwUpdates.load(url).getFirmware(d.model);
        // Versions compare as their raw decimal codes. A descriptor version 50109016 against a
        // device at 50108000 compares as positive, so the update goes ahead. An equal or older
        // version, or no firmware entry for this model, counts as up to date.
        if (fw == null || DcVersion.decode(fw.version).compareTo(d.firmwareVersion) <= 0) {
            System.out.println("Firmware " + d.firmwareVersion + " is up to date.");
            return 0;
        }
        System.out.println("Updating firmware " + d.firmwareVersion + " to " + DcVersion.decode(fw.version));
        return CmdUpdate.install(parent, RatioSwUpdates.download(fw.url));
    }
}
