/*
 * Edits the owner name stored on the dive computer; the tab appears only when the device features
 * report owner-name support. Every edit of the owner field is pushed into the settings, and the
 * save task sends that string with SetDiveComputerOwnerNameTask. In MILITARY builds, a diver-info
 * pane is shown and filled from the desktop database record matched by device serial. Saving
 * writes the edited fields back to that record before returning the task.
 */
package com.obterel.gui;

import com.obterel.DcToolBuildConst;
import com.obterel.jsondata.UsersJsonData;
import com.obterel.tasks.DcDesktopDatabase;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.SetDiveComputerOwnerNameTask;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TabDcOwnerController extends DcTabController<String> {
    private static final Logger Log = LoggerFactory.getLogger(TabDcOwnerController.class);
    static final Tester INSTANCE_TESTER = new Tester();
    /**
     * Passed to DcFilterOwnerName as the length limit for the owner field.
     */
    private static final byte MAX_FILTER_OWNER_LENGTH = 10;
    @FXML
    private TextField ownerTextField;

    @FXML
    private GridPane diverInfoPane;
    @FXML
    private TextField diverNameTextField,diverSurnameTextField,diverDepartmentTextField,diverBadgeTextField,diverInfoTextField;

    public TabDcOwnerController() {
        super(String.class, "", Mode.UPDATE, null);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        if (parentTab != null) {
            DcFilterOwnerName filterName = new DcFilterOwnerName(MAX_FILTER_OWNER_LENGTH);
            if (ownerTextField != null) {
                ownerTextField.setTextFormatter(new TextFormatter<>(filterName));
                ownerTextField.textProperty().addListener((observable, oldValue, newValue) -> handleOwnerChanges(observable, oldValue, newValue));
            }
            // Update UI controls once
            updateControls(settings.get());
        }
    }

    @Override
    protected DcTask<String> newLoadTask() {
        return null;
    }

    @Override
    protected DcTask<String> newSaveTask() {

            // The database write happens here, when the task is created, before the returned task
            // runs.
            if (DcToolBuildConst.MILITARY) {

                DcDesktopDatabase database = DcDesktopDatabase.getInstance();
                DcToolContext context =DcToolContext.getInstance();
                final UsersJsonData deviceOwner = DcDesktopDatabase.getInstance().getUserByDeviceSN(context.getDcDescriptor().serialNumber.toString());

                // If no record matches the serial, the writes are skipped, but the owner-name task
                // is still returned.
                if (deviceOwner!=null) {
                    deviceOwner.setName(diverNameTextField.getText());
                    deviceOwner.setSurname(diverSurnameTextField.getText());
                    deviceOwner.setDepartment(diverDepartmentTextField.getText());
                    deviceOwner.setBadgeNumber(diverBadgeTextField.getText());
                    deviceOwner.setInfo(diverInfoTextField.getText());
                    deviceOwner.setDeviceName(ownerTextField.getText());

                    database.updateJsonDB(DcDesktopDatabase.DBPolicies.USERS);
                }
            }


        return new SetDiveComputerOwnerNameTask(settings.get());
    }

    @Override
    protected void resetSettings(Class<?> newTabClass) {
        // Reset uses an empty string rather than null, so updateControls still syncs the field.
        settings.load("");
        updateControls(settings.get());
        updateStatus(null, null);
    }

    @Override
    protected void updateControls(@Nullable String ownerName) {
        // A null name leaves the owner field as it is.
        if (ownerName != null) {
            updateOwnerTextField(ownerName);

        }
        Log.trace("OWNERCONTROLLER tab is selected? {}",parentTab.isSelected());

        diverInfoPane.setVisible(DcToolBuildConst.MILITARY);

        // In MILITARY builds, the owner field is then overwritten with the stored device name;
        // that fires handleOwnerChanges, so the settings follow the database value.
        if (DcToolBuildConst.MILITARY)
        {
            Log.trace("ZIO CANE SONO QUI");

            UsersJsonData deviceOwner = DcDesktopDatabase.getInstance().getUserByDeviceSN(DcToolContext.getInstance().getDcDescriptor().serialNumber.toString());
            if (deviceOwner!=null) {
                Log.trace("USER NON NULLO E AGGIORNO I CAMPI TEXTFIELD");
                //Load fields
                diverNameTextField.setText(deviceOwner.getName());
                diverSurnameTextField.setText(deviceOwner.getSurname());
                diverDepartmentTextField.setText(deviceOwner.getDepartment());
                diverBadgeTextField.setText(deviceOwner.getBadgeNumber());
                diverInfoTextField.setText(deviceOwner.getInfo());
                ownerTextField.setText(deviceOwner.getDeviceName());
            }
        }

    }

    private void updateOwnerTextField(@NotNull String ownerName) {
        // Writes only on a difference, because each write re-enters handleOwnerChanges through the
        // listener.
        if (!ownerName.equals(ownerTextField.getText())) {
            ownerTextField.setText(ownerName);
        }
    }

    private void handleOwnerChanges(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        Log.trace("handleOwnerChanges(): settings = {}", newValue);
        // Each edit replaces the settings directly, with no validation step, and refreshes the
        // status.
        settings.set(newValue);
        updateStatus(null, null);
    }

    static final class Tester implements DcSmartTabFactory.Tester {
        private Tester() {}

        @Override
        public boolean shouldAdd() {
            // The tab is added only if the connected device supports the set-owner-name command.
            return DcToolContext.getInstance().getFeatures().supportsSetOwnerNameCmd;
        }
    }
}
