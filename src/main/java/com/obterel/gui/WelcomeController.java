/*
 * The first screen: finds the device, shows it in the device-info panel and then the tabs that fit
 * it. The panel's title and description follow the selected tab. The sync button opens the clock
 * screen for a dive computer.
 */
package com.obterel.gui;

import com.obterel.http.RatioSwUpdates;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.FindDiveComputerTask;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import net.falcioni.lib.javafx.SceneNavigator;
import net.falcioni.lib.javafx.SmartTab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The task list holds only FindDiveComputerTask at index 0. If it returns a value, index 1 gives
 * null and tasksDone(true) follows; a null result or a failure gives tasksDone(false).
 */
public final class WelcomeController extends DcTaskController {
    public static final String FXML_LAYOUT = "/gui/welcome.fxml";
    private static final Logger Log = LoggerFactory.getLogger(WelcomeController.class);

    @FXML private Node deviceInfo;
    @FXML private DeviceInfoController deviceInfoController;
    @FXML private TabPane tabPane;
    @FXML private Button syncButton;

    @Override
    protected DcTask<?> newTask(int i) {
        return i == 0 ? new FindDiveComputerTask() : null;
    }

    @Override
    protected void tasksDone(boolean ok) {
        // On failure the tabs are not added, and the status label keeps the message set by the
        // task or by DcTaskController.
        if (!ok) return;
        statusLabel.setText("");
        syncButton.setDisable(!DcSmartTabFactory.INSTANCE_FOR_RUNNING_DC.shouldAdd());
        // The listener is added before the tabs, so selection changes made while they are added
        // also update the panel.
        tabPane.getSelectionModel().selectedItemProperty().addListener((o, old, tab) -> showTool(tab));
        try {
            // If loading the "home" tabs fails, the error is only logged and the screen stays up.
            SmartTab.addTabs("home", tabPane);
        } catch (IOException e) {
            Log.error("Tabs not loaded", e);
        }
        // The listener fires only on a change, so the current selection is shown once here; with
        // no tab selected the panel is left unbound.
        showTool(tabPane.getSelectionModel().getSelectedItem());
    }

    private void showTool(Tab tab) {
        // Unbinding first keeps the previous tab's texts off the panel when the new tab is null or
        // not a DcSmartTab.
        deviceInfoController.unbindToolTitle();
        deviceInfoController.unbindToolDescription();
        if (tab instanceof DcSmartTab) {
            deviceInfoController.bindToolTitle(((DcSmartTab) tab).toolTitle);
            deviceInfoController.bindToolDescription(((DcSmartTab) tab).toolDescription);
        }
    }

    @FXML
    private void handleSync() throws IOException {
        SceneNavigator.getInstance().show(SyncController.class);
    }

    /** Reads the update descriptor in the background, then offers a newer application. */
    public void runCheckUpdates() {
        final String url = RatioSwUpdates.configuredUrl();
        if (url == null) {
            Log.info("No update descriptor configured (updatesUrl)");
            return;
        }
        // The descriptor is read on its own thread, not the device thread, so the HTTP read
        // neither blocks the JavaFX thread nor queues behind device tasks.
        Thread t = new Thread(() -> {
            try {
                DcToolContext.getInstance().setUpdatesDescriptor(RatioSwUpdates.load(url));
                // The notifier is posted to the JavaFX thread only after the descriptor is stored
                // in the context.
                Platform.runLater(new ApplicationUpdateNotifier());
            } catch (IOException e) {
                // Malformed JSON also arrives here, because RatioSwUpdates.load wraps runtime
                // errors in IOException; a failed check is only logged.
                Log.warn("Update check failed: {}", e.getMessage());
            }
        }, "update-check");
        // As a daemon thread, a slow check does not keep the JVM running after the window closes.
        t.setDaemon(true);
        t.start();
    }
}
