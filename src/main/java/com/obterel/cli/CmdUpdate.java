/*
 * `update FILE`: installs a firmware file on the device through its bootloader.
 */
package com.obterel.cli;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.tasks.FirmwareUpgradeTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "update", description = "Installs a firmware file on the DC.")
class CmdUpdate implements Callable<Integer> {
    @CommandLine.ParentCommand
    CliDriver parent;

    @CommandLine.Parameters(paramLabel = "FIRMWARE_FILE", description = "The firmware file.")
    File file;

    @Override
    public Integer call() throws IOException {
        // The whole file is read into memory first. A read error propagates out of call before any
        // port is opened.
        return install(parent, Files.readAllBytes(file.toPath()));
    }

    /**
     * This method is shared with check-and-update, which passes a downloaded image. It opens its
     * own connection and returns the process exit code.
     */
    static int install(CliDriver parent, byte[] image) {
        DcConnection c = parent.getConnection();
        if (c == null || !c.open()) {
            System.err.println("No device (DC/TX) found.");
            return 1;
        }
        try (c) {
            // An IOException from the install is reported with its message and gives exit code 1.
            // The try closes the connection on both paths.
            DcEquipmentBase d = FirmwareUpgradeTask.install(c, image);
            // The model and version printed are those of the returned equipment, not the ones read
            // before the upload.
            System.out.println("Firmware updated: " + d.model + " now runs " + d.firmwareVersion);
            return 0;
        } catch (IOException e) {
            System.err.println("Update failed: " + e.getMessage());
            return 1;
        }
    }
}
