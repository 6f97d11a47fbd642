/*
 * Upgrade tab: shows the device's firmware and the newest one in the update descriptor, and
 * installs the newer one through the bootloader.
 */
package com.obterel.gui;

import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcVersion;
import com.obterel.http.RatioSwUpdates;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.FirmwareUpgradeTask;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import org.jetbrains.annotations.Nullable;

/**
 * The tab's value is the firmware entry from the update descriptor for the connected model, not a
 * setting stored on the device. Loading fetches the descriptor over HTTP, and saving installs the
 * image that the entry's url points to.
 */
public final class TabDcUpgradeController extends DcTabController<RatioSwUpdates.Info> {
    /**
     * A dive computer can be in only one of two states, because setDcDescriptor and
     * setDcBootloader each clear the other. So the tab is offered when a bootloader is already
     * active, or when an identified model reports canUpdate.
     */
    static final DcSmartTabFactory.Tester INSTANCE_TESTER = () -> {
        DcToolContext c = DcToolContext.getInstance();
        return c.hasDcBootloader() || (c.hasDcDescriptor() && c.getDcDescriptor().model.canUpdate());
    };

    @FXML private Label firmwareLabel;

    public TabDcUpgradeController() {
        super(RatioSwUpdates.Info.class, null, Mode.RUN,
                DcToolContext.getInstance().getLocalisedTextBundle().getString("subpanel_button_upgrade"));
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        // Starting from null shows "-" as the offered version and leaves settingsValidated false
        // until the load task returns an entry.
        updateControls(null);
    }

    @Override
    protected DcTask<RatioSwUpdates.Info> newLoadTask() {
        return new DcTask<>(DcTask.Kind.READ) {
            @Override
            protected RatioSwUpdates.Info call() throws Exception {
                DcToolContext context = DcToolContext.getInstance();
                String url = RatioSwUpdates.configuredUrl();
                // With no configured URL or no identified device, this returns null without any
                // network access, so there is nothing to compare or install.
                if (url == null || !context.hasDcDescriptor()) return null;
                RatioSwUpdates updates = RatioSwUpdates.load(url);
                // The descriptor is also kept in the shared context, the same way
                // WelcomeController.runCheckUpdates stores it.
                context.setUpdatesDescriptor(updates);
                // This is null when the descriptor's firmware list has no entry for this model's
                // id.
                return updates.getFirmware(context.getDcDescriptor().model);
            }
        };
    }

    @Override
    protected DcTask<RatioSwUpdates.Info> newSaveTask() {
        // The entry is read when the task is built on the JavaFX thread, not inside call(), which
        // runs later on the device thread.
        final RatioSwUpdates.Info info = settings.get();
        FirmwareUpgradeTask upgrade = new FirmwareUpgradeTask(info.url);
        // FirmwareUpgradeTask has already put the new descriptor in the context. Redrawing then
        // compares the entry with the new firmware version, so an equal version turns
        // settingsValidated false again.
        upgrade.setOnSucceeded(e -> updateControls(settings.get()));
        return new DcTask<>(DcTask.Kind.WRITE) {
            @Override
            protected RatioSwUpdates.Info call() throws Exception {
                // The inner task runs inline on this thread through run(). Its messages are
                // forwarded to this outer task, whose message property is the one DcTaskController
                // binds to the status label.
                upgrade.messageProperty().addListener((o, old, text) -> updateMessage(text));
                upgrade.run();
                // run() has already finished, so get() returns at once. It rethrows, wrapped, any
                // exception that escaped the inner call(); the inner task turns IOException into a
                // null result itself.
                DcEquipmentBase device = upgrade.get();
                // A null device means the upgrade stopped: it was cancelled after the download,
                // the link did not open, or an IOException was reported as the message.
                if (device == null) return null;
                DcToolContext.getInstance().setDcDescriptor(device);
                return info;
            }
        };
    }

    @Override
    protected void resetSettings(Class<?> newTabClass) {
        // Switching tabs forgets the offered entry and clears the label and the status, so the
        // next visit loads the descriptor again.
        settings.load(null);
        updateControls(null);
        updateStatus(null, null);
    }

    @Override
    protected void updateControls(@Nullable RatioSwUpdates.Info info) {
        DcToolContext context = DcToolContext.getInstance();
        ResourceBundle b = context.getLocalisedTextBundle();
        String current = context.hasDcDescriptor() ? context.getDcDescriptor().firmwareVersion.toString() : "-";
        // Save is enabled only when the decoded descriptor version orders strictly after the
        // device's firmware version. An equal or older version, or no identified device, leaves it
        // false.
        boolean newer = info != null && context.hasDcDescriptor()
                && DcVersion.decode(info.version).compareTo(context.getDcDescriptor().firmwareVersion) > 0;
        firmwareLabel.setText(MessageFormat.format(b.getString("form_tab_dc_upgrade_firmware_label"), current,
                info == null ? "-" : DcVersion.decode(info.version).toString()));
        settingsValidated.set(newer);
    }
}
