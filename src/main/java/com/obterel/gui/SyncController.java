/*
 * Drives the dive computer clock-synchronisation screen on top of DcTaskController. On
 * initialisation it runs the base setup, then fills the embedded device-info panel with the sync
 * title and description. newTask supplies a single SyncClockTask at index 0 and null for any other
 * index, so the sync is the only task.
 */
package com.obterel.gui;

import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.SyncClockTask;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Node;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SyncController extends DcTaskController
{

    public static final String FXML_LAYOUT = "/gui/sync.fxml";

    private static final Logger Log = LoggerFactory.getLogger(SyncController.class);

    @FXML private Node deviceInfo;
    /**
     * Injected by FXMLLoader's nested-controller convention: the fx:id deviceInfo plus the
     * Controller suffix.
     */
    @FXML private DeviceInfoController deviceInfoController;


    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        super.initialize(location, resources);

        Log.trace("@@@ SYNC CONTROLLER INITIALIZE");

        // Uses the bundle passed to the FXML loader, whereas newTask takes its bundle from
        // DcToolContext.
        deviceInfoController.setToolTitle(resources.getString("sync_msg_title"));
        deviceInfoController.setToolDescription(resources.getString("sync_msg_description"));
    }


    @Nullable
    @Override
    protected DcTask<Boolean> newTask(int i)
    {
        if (i == 0)
        {
            DcToolContext context = DcToolContext.getInstance();
            ResourceBundle bundle = context.getLocalisedTextBundle();
            // The localised string handed to the task is its success status message.
            return new SyncClockTask(bundle.getString("task_status_msg_ok_dc_clock_sync"));
        }
        return null;
    }

}
