/*
 * `info`: prints the connected device's model, firmware, language, serial number and port.
 */
package com.obterel.cli;

import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcEquipmentBase;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Exits with 0 when the port answers either as a running device or as a bootloader, and with 1
 * otherwise.
 */
@CommandLine.Command(name = "info", description = "Prints the connected DC's model, firmware version, serial number and port.")
class CmdInfo implements Callable<Integer> {
    @CommandLine.ParentCommand
    CliDriver parent;

    @Override
    public Integer call() {
        DcConnection c = parent.getConnection();
        if (c == null || !c.open()) {
            System.err.println("No device (DC/TX) found.");
            return 1;
        }
        // The try closes the port on every return path, including the early returns inside it.
        try (c) {
            DcEquipmentBase d = c.getEquipmentInfo("Not a device (DC/TX) or DC isn't in PC Mode");
            if (d != null) {
                System.out.println("Model:    " + d.model);
                System.out.println("Firmware: " + d.firmwareVersion + " (" + d.language.languageName + ")");
                System.out.println("Serial:   " + d.serialNumber);
                System.out.println("Port:     " + c.getPortName());
                return 0;
            }
            // The port is asked about an active bootloader only when INFO gave no readable answer.
            // A device that is running its bootloader is still reported with exit code 0.
            DcBootloader b = c.probeActiveBootloader();
            if (b != null) {
                System.out.println("Bootloader: " + b.commonName);
                System.out.println("Port:       " + c.getPortName());
                return 0;
            }
            // The port answered to neither INFO nor BOOT, so the port name is printed to help pick
            // the right one.
            System.err.println("No device (DC/TX) on port " + c.getPortName());
            return 1;
        }
    }
}
