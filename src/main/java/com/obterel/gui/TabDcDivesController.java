/*
 * Lets the user pick one dive from the range that DiveRangeLoadTask reports, then exports it with
 * a DiveExportToDesktopTask built from the current settings. Each accepted keystroke in the dive
 * field goes through handleDiveChanges, which validates the number and replaces the settings with
 * a narrowed range. updateControls and updateRangeLabel reflect a range back into the field and
 * the label. In MILITARY builds, an extra pane lets the user choose an XML file and import it.
 */
package com.obterel.gui;

import com.obterel.DcToolBuildConst;
import com.obterel.dc.DcDiveRange;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.DiveExportToDesktopTask;
import com.obterel.tasks.DiveRangeLoadTask;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TabDcDivesController extends DcTabController<DcDiveRange> {
    private static final Logger Log = LoggerFactory.getLogger(TabDcDivesController.class);
    static final DcSmartTabFactory.Tester INSTANCE_TESTER = DcSmartTabFactory.INSTANCE_FOR_RUNNING_DC;

    @FXML
    private TextField diveTextField;
    @FXML
    private Label diveRangeLabel;
    @FXML
    private TextField xmlFileTextField;
    @FXML
    private StackPane importPane;

    private ResourceBundle bundle;

    /**
     * The chooser is reused across selections, and xmlImportFile keeps the last chosen file until
     * another one replaces it.
     */
    FileChooser fileChooser =new FileChooser();
    File xmlImportFile;

    public TabDcDivesController() {
        super(DcDiveRange.class, null, Mode.RUN, DcToolContext.getInstance().getLocalisedTextBundle().getString("subpanel_button_export"));
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        if (resourceBundle != null) {
            bundle = resourceBundle;
        }
        if (parentTab != null) {
            DcFilterInteger integer = new DcFilterInteger();

            //If it's military...show import option
            importPane.setVisible(DcToolBuildConst.MILITARY);

            if (diveTextField != null) {
                // The formatter filters what can be typed, and the listener forwards every
                // accepted change to handleDiveChanges.
                diveTextField.setTextFormatter(new TextFormatter<>(integer));
                diveTextField.textProperty().addListener((observable, oldValue, newValue) -> handleDiveChanges(observable, oldValue, newValue));
            }
            // Update UI controls once
            updateControls(settings.get());
        }
    }

    @Override
    protected DcTask<DcDiveRange> newLoadTask() {
        return new DiveRangeLoadTask();
    }

    @Override
    protected DcTask<DcDiveRange> newSaveTask() {
        // The export task captures the connection, the descriptor and the current settings when it
        // is created.
        final DcToolContext context = DcToolContext.getInstance();
        return new DiveExportToDesktopTask(context.getLocalisedTextBundle(), context.getDcConnection(), context.getDcDescriptor(), settings.get());
    }

    @Override
    protected void resetSettings(Class<?> newTabClass) {
        settings.load((DcDiveRange) null);
        updateControls(settings.get());
        updateStatus(null, null);
    }

    @Override
    protected void updateControls(@Nullable DcDiveRange diveRange) {
        // A null or empty range disables the field and marks the settings invalid; otherwise the
        // settings are marked valid and the field is synced.
        if (diveRange == null || diveRange.isEmpty()) {
            settingsValidated.set(false);
            diveTextField.setDisable(true);
        } else {
            settingsValidated.set(true);
            diveTextField.setDisable(false);
            updateDiveTextField(diveRange);
        }
        updateRangeLabel(diveRange);
        Log.trace("updateControls(): settings = {}", diveRange);
    }

    private void updateDiveTextField(@NotNull DcDiveRange diveRange) {
        final String oldText = diveTextField.getText();
        final String newText = String.valueOf(diveRange.dive);
        // Writes only when the text differs, because a write re-enters handleDiveChanges through
        // the text listener.
        if (!newText.equals(oldText)) {
            diveTextField.setText(newText);
        }
    }

    private void handleDiveChanges(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        DcDiveRange diveRange = settings.get();
        // A blank entry or an absent range marks the settings invalid without parsing.
        if (diveRange == null || diveRange.isEmpty() || newValue.isBlank()) {
            settingsValidated.set(false);
            return;
        }
        final int diveNumber = Integer.parseInt(newValue);
        // Only numbers accepted by validateDive replace the settings, with a range narrowed to
        // that dive.
        if (diveRange.validateDive(diveNumber)) {
            final DcDiveRange newOptions = diveRange.newRangeForDive(diveNumber);
            Log.trace("handleDiveChanges(): settings = {}", newOptions);
            settings.set(newOptions);
            settingsValidated.set(true);
        } else {
            settingsValidated.set(false);
        }
    }

    private void updateRangeLabel(@Nullable DcDiveRange diveRange) {
        // A null range hides the label; an empty range shows the warning text and icon.
        if (diveRange == null) {
            diveRangeLabel.setVisible(false);
        } else if (diveRange.isEmpty()) {
            diveRangeLabel.setText(bundle.getString("form_tab_dc_dives_diverange_empty_label"));
            diveRangeLabel.setGraphic(DcImageLoader.getImageView("icon.warning"));
            diveRangeLabel.setVisible(true);
        } else {
            final Object[] args = {diveRange.start, diveRange.end};
            // Equal start and end select the single-dive text; for start 3 and end 7, the multiple
            // text is formatted with {0}=3 and {1}=7.
            final MessageFormat format = new MessageFormat(bundle.getString(diveRange.end == diveRange.start ? "form_tab_dc_dives_diverange_single_label" : "form_tab_dc_dives_diverange_multiple_label"));
            final String text = format.format(args);
            diveRangeLabel.setText(text);
            diveRangeLabel.setGraphic(null);
            diveRangeLabel.setVisible(true);
        }
    }

    @FXML
    private void handleSelectDive(ActionEvent actionEvent) {

        // The dialog has no owner window; cancelling returns null, which leaves the field and the
        // earlier file unchanged.
        final File chosen = fileChooser.showOpenDialog(null);
        if (chosen != null) {
            xmlImportFile = chosen;
            xmlFileTextField.setText(xmlImportFile.getAbsolutePath());

        }

    }

    @FXML
    private void handleImportDive(ActionEvent actionEvent) {

        // Does nothing until a file has been chosen through handleSelectDive.
        if (xmlImportFile != null) DiveExportToDesktopTask.importXMLFileToDestination(xmlImportFile);
    }
}
