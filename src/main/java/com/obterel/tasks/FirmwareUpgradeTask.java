/*
 * Installs a firmware image on the device through its bootloader, then reads the device again and
 * returns its new descriptor.
 */
package com.obterel.tasks;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;
import com.obterel.http.RatioSwUpdates;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The task can run on its own or inline inside another task's call(), as TabDcUpgradeController
 * runs it through run().
 */
public class FirmwareUpgradeTask extends DcTask<DcEquipmentBase> {
    /**
     * This is the image's absolute URL, already resolved against the descriptor's URL by
     * RatioSwUpdates.
     */
    private final String url;

    public FirmwareUpgradeTask(@NotNull String url) {
        super(Kind.WRITE);
        this.url = url;
    }

    /** Starts the bootloader unless it runs already, sends the image and reads the device back. */
    public static DcEquipmentBase install(@NotNull DcConnection c, @NotNull byte[] image) throws IOException {
        // A null probe means the bootloader is not running yet, so it is started first.
        if (c.probeActiveBootloader() == null) check(c.commands.startBootloader(), "bootloader did not start");
        check(c.commands.uploadFirmware(image), "firmware refused");
        // A null answer becomes an IOException, so install never returns null.
        DcEquipmentBase device = c.getEquipmentInfo("device did not restart");
        if (device == null) throw new IOException("device did not restart");
        return device;
    }

    private static void check(DcResult r, String text) throws IOException {
        // A missing answer shows as "(null)" in the message; a refusal shows the result's own
        // text.
        if (r == null || r.getCode() != DcResultCode.ACK) throw new IOException(text + " (" + r + ")");
    }

    @Override
    protected DcEquipmentBase call() throws Exception {
        final DcToolContext context = DcToolContext.getInstance();
        final var bundle = context.getLocalisedTextBundle();
        updateMessage(bundle.getString("task_status_msg_upgrading"));
        updateProgress(-1L, -1L);
        // The download runs outside the try block below, so a network error fails the whole task
        // rather than becoming a status message. Cancellation is checked after the download,
        // before any command reaches the device.
        byte[] image = RatioSwUpdates.download(url);
        if (shouldStop()) return null;
        try (DcConnection c = context.getDcConnection()) {
            if (!c.open()) {
                updateMessageForError(null);
                return null;
            }
            DcEquipmentBase device = install(c, image);
            // Storing the descriptor clears any bootloader state in the context and, in GUI mode,
            // posts a DeviceChangedEvent.
            context.setDcDescriptor(device);
            updateMessage(java.text.MessageFormat.format(bundle.getString("task_status_msg_ok_upgraded"), device.firmwareVersion));
            return device;
        } catch (IOException e) {
            // A failed install ends with its text as the status message and a null result, while
            // the task itself still succeeds.
            updateMessage(e.getMessage());
            return null;
        }
    }
}
