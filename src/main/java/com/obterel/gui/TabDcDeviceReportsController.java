/*
 * Builds a diver activity summary for the dive computer that is currently connected, and can print
 * that summary to a PDF. handleGenerateAction looks up the device owner by serial number and reads
 * the date and depth filters from the form. It pushes those filters into the shared
 * DcReportFunctions singleton and copies the resulting counts, depths and dates into labels.
 * printPDFAction then reads those label texts back, so the PDF always mirrors the last generated
 * report. Depth fields accept only digits, enforced by text listeners set up in initialize.
 */
package com.obterel.gui;

import com.obterel.dc.DcDiveRange;
import com.obterel.jsondata.UsersJsonData;
import com.obterel.tasks.DcDesktopDatabase;
import com.obterel.tasks.DcOfflineContext;
import com.obterel.tasks.DcReportFunctions;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.DiveRangeLoadTask;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TabDcDeviceReportsController extends DcTabController<DcDiveRange> {
    private static final Logger Log = LoggerFactory.getLogger(TabDcDeviceReportsController.class);
    /**
     * Reuses the factory's tester for a running dive computer instead of defining its own;
     * TabDcDivesController does the same.
     */
    static final DcSmartTabFactory.Tester INSTANCE_TESTER = DcSmartTabFactory.INSTANCE_FOR_RUNNING_DC;

    @FXML
    DatePicker fromDatePicker,toDatePicker;

    @FXML
    TextField minDepthTextField,maxDepthTextField;

    @FXML
    Label totalDivesLabel, diverNameLabel, deviceNumberLabel,departmentLabel,diverBadgeLabel,maxDepthLabel,avgDepthLabel,firstDiveDateLabel,lastDiveDateLabel;

    @FXML
    Label scubaDivesLabel, ccrDivesLabel;

    private ResourceBundle bundle;

    public TabDcDeviceReportsController() {
        super(DcDiveRange.class, null, Mode.RUN, DcToolContext.getInstance().getLocalisedTextBundle().getString("subpanel_button_export"));
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        if (resourceBundle != null) {
            bundle = resourceBundle;
        }
        // The labels start empty and the depth listeners are installed only when parentTab is set,
        // so a PDF printed before any report shows blank values.
        if (parentTab != null) {
            totalDivesLabel.setText("");
            maxDepthLabel.setText("");
            avgDepthLabel.setText("");
            firstDiveDateLabel.setText("");
            lastDiveDateLabel.setText("");
            scubaDivesLabel.setText("");
            ccrDivesLabel.setText("");
            diverNameLabel.setText("");
            deviceNumberLabel.setText("");
            departmentLabel.setText("");
            diverBadgeLabel.setText("");
            minDepthTextField.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // Keeps only digits, so typing "12a3" becomes "123"; the corrective setText
                    // fires this listener again, but "123" matches \d* and the chain stops.
                    if (!newValue.matches("\\d*")) {
                        minDepthTextField.setText(newValue.replaceAll("[^\\d]", ""));
                    }
                }
            });
            maxDepthTextField.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    if (!newValue.matches("\\d*")) {
                        maxDepthTextField.setText(newValue.replaceAll("[^\\d]", ""));
                    }
                }
            });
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
        return null;
    }

    /**
     * Clears the settings to a null range, then refreshes the controls and the status from that
     * empty state.
     */
    @Override
    protected void resetSettings(Class<?> newTabClass) {
        settings.load((DcDiveRange) null);
        updateControls(settings.get());
        updateStatus(null, null);
    }

    @Override
    protected void updateControls(@Nullable DcDiveRange diveRange) {

    }

    private void handleDiveChanges(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        DcDiveRange diveRange = settings.get();
        // A missing or empty range, or a blank entry, marks the settings invalid without parsing
        // anything.
        if (diveRange == null || diveRange.isEmpty() || newValue.isBlank()) {
            settingsValidated.set(false);
            return;
        }
        final int diveNumber = Integer.parseInt(newValue);
        // Only a dive number accepted by validateDive replaces the settings, with a range narrowed
        // to that dive.
        if (diveRange.validateDive(diveNumber)) {
            final DcDiveRange newOptions = diveRange.newRangeForDive(diveNumber);
            Log.trace("handleDiveChanges(): settings = {}", newOptions);
            settings.set(newOptions);
            settingsValidated.set(true);
        } else {
            settingsValidated.set(false);
        }
    }

    /**
     * Fills every summary label from the current filters, using the device serial to find the
     * owner record in the desktop database.
     */
    @FXML
    public void handleGenerateAction(ActionEvent actionEvent) {
        Log.trace("INIZIO A SCRIVERE I DATI");

        final DcToolContext toolContext = DcToolContext.getInstance();
        DcOfflineContext.getInstance();
        final DcDesktopDatabase database = DcDesktopDatabase.getInstance();
        final DcReportFunctions reportFunctions = DcReportFunctions.getInstance();

        String deviceSN = toolContext.getDcDescriptor().serialNumber.toString();
        final UsersJsonData deviceOwner = database.getUserByDeviceSN(deviceSN);

        LocalDate localFromDate = fromDatePicker.getValue();
        // An empty From picker falls back to the epoch (new Date(0)); a chosen day becomes
        // midnight at its start in the system time zone.
        final Date fromDate = Date.from(localFromDate != null ? localFromDate.atStartOfDay(ZoneId.systemDefault()).toInstant() : new Date(0).toInstant());

        LocalDate localToDate = toDatePicker.getValue();
        // An empty To picker falls back to the current moment; a chosen day maps to midnight at
        // the end of that day, so its dives are counted.
        final Date toDate = Date.from(localToDate != null ? localToDate.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant() : new Date().toInstant());


        reportFunctions.setFromDate(fromDate);
        reportFunctions.setToDate(toDate);

        // Empty depth fields default to 0 and 500000; the listeners leave only digits, but a digit
        // string beyond int range makes parseInt throw NumberFormatException.
        final int minDepth = minDepthTextField.getText().length()>0 ? Integer.parseInt(minDepthTextField.getText()) : 0;
        final int maxDepth = maxDepthTextField.getText().length()>0 ? Integer.parseInt(maxDepthTextField.getText()) : 500000;

        // All four range filters are set on the singleton before any of the getters below are
        // read.
        reportFunctions.setMinDepth(minDepth);
        reportFunctions.setMaxDepth(maxDepth);

        // Raw TreeMap keyed by dive mode number; keys 0 and 2 are read below for the SCUBA and CCR
        // counts.
        final TreeMap diveMode = reportFunctions.getDiveMode();


        diverNameLabel.setText(deviceOwner.getName()+ " "+ deviceOwner.getSurname());
        deviceNumberLabel.setText(deviceSN);
        departmentLabel.setText(deviceOwner.getDepartment());
        diverBadgeLabel.setText(deviceOwner.getBadgeNumber());
        totalDivesLabel.setText(String.valueOf(reportFunctions.getNumberOfDives()));
        // Stored depths are divided by 100 for display, so a stored 1234 shows as "12.34".
        maxDepthLabel.setText(String.valueOf(reportFunctions.getMaxDepth()/100f));
        avgDepthLabel.setText(String.valueOf(reportFunctions.getAvgDepth()/100f));
        // A timestamp of zero or less shows "-"; otherwise the epoch milliseconds are printed with
        // Date.toString.
        firstDiveDateLabel.setText(reportFunctions.getFirstDive()>0?new Date(reportFunctions.getFirstDive()).toString():"-");
        lastDiveDateLabel.setText(reportFunctions.getLastDive()>0?new Date(reportFunctions.getLastDive()).toString():"-");
        // A missing mode key counts as 0; for a map {0=5}, the SCUBA label reads 5 and the CCR
        // label reads 0.
        scubaDivesLabel.setText(String.valueOf(diveMode.get(0)!=null ? (int) diveMode.get(0):0));
        ccrDivesLabel.setText(String.valueOf(diveMode.get(2)!=null ? (int) diveMode.get(2):0));
    }

    /**
     * Writes a one-page PDF whose values come from the label texts, not from a fresh query.
     */
    @FXML
    private void printPDFAction(ActionEvent actionEvent) {

        PDDocument document = new PDDocument();
        PDPage page = new PDPage();
        document.addPage(page);



// Crea un nuovo stream di contenuti
        PDPageContentStream contentStream = null;
        try {
            contentStream = new PDPageContentStream(document, page);

// Imposta il font e la dimensione del testo
            PDType1Font font = PDType1Font.HELVETICA_BOLD;
            float fontSize = 12f;
            float marginX = 10f;
            // Text starts 20 units below the top of the page box, and each newLine moves down by
            // the 14.5 leading.
            float marginY = page.getBBox().getHeight() - 20f;
            float leading = 14.5f;

// Scrivi il testo sul PDF
            contentStream.beginText();
            contentStream.setFont(font, fontSize);
            contentStream.setLeading(leading);
            contentStream.newLineAtOffset(marginX, marginY);
            contentStream.showText("## DIVER REPORT");
            contentStream.newLine();
            contentStream.newLine();
            contentStream.newLine();
            contentStream.newLine();
            contentStream.showText("##"+"Diver: "+this.diverNameLabel.getText());
            contentStream.newLine();
            contentStream.showText("##"+"Device: "+this.deviceNumberLabel.getText());
            contentStream.newLine();
            contentStream.showText("##"+"Badge Number: "+this.diverBadgeLabel.getText());
            contentStream.newLine();
            contentStream.showText("##"+"Department: "+this.departmentLabel.getText());
            contentStream.newLine();
            contentStream.newLine();
            contentStream.showText("##"+"Selected time interval: ");
            // Picks the interval wording from which pickers are empty: both empty prints "EVER",
            // an empty From prints "Any dive until", and an empty To prints "until TODAY".
            if (fromDatePicker.getValue()==null && toDatePicker.getValue()==null){ contentStream.showText("##"+"EVER ");}
            else {
                if (fromDatePicker.getValue()==null)
                { contentStream.newLine(); contentStream.showText("##"+"Any dive until: "+toDatePicker.getValue());}
                else {
                    if (toDatePicker.getValue()==null)
                    {contentStream.newLine(); contentStream.showText("##"+"Since: "+fromDatePicker.getValue()); contentStream.showText("    ");contentStream.showText("##"+"until TODAY");}
                    else{contentStream.newLine(); contentStream.showText("##"+"Since: "+fromDatePicker.getValue()); contentStream.showText("    ");contentStream.showText("##"+"until: "+toDatePicker.getValue());}
                }
            }
            contentStream.newLine();
            contentStream.newLine();
            contentStream.showText("##"+"Selected depth interval: ");
            // Uses the raw field text, not the 0/500000 defaults: only a minimum prints "to ANY
            // DEPTH", only a maximum prints "from 0m", and neither prints "ANY DEPTH".
            if (this.minDepthTextField.getText().length()>0 || this.maxDepthTextField.getText().length()>0){
                if (this.maxDepthTextField.getText().length()<=0)
                {contentStream.newLine(); contentStream.showText("##"+"from: "+this.minDepthTextField.getText()+"m"); contentStream.showText("    ");contentStream.showText("##"+"to ANY DEPTH");}
                else {
                    if (this.minDepthTextField.getText().length()<=0)
                    {contentStream.newLine(); contentStream.showText("##"+"from 0m"); contentStream.showText("    ");contentStream.showText("##"+"to: "+this.maxDepthTextField.getText()+"m");}
                    else{contentStream.newLine(); contentStream.showText("##"+"from: "+this.minDepthTextField.getText()+"m"); contentStream.showText("    ");contentStream.showText("##"+"to: "+this.maxDepthTextField.getText()+"m");}
                }
            }
            else{contentStream.showText("##"+"ANY DEPTH ");}
            contentStream.newLine();
            contentStream.newLine();
            contentStream.showText("##"+"Total dives: "+this.totalDivesLabel.getText());
            contentStream.newLine();
            contentStream.showText("##"+"Max Depth reached: "+this.maxDepthLabel.getText());
            contentStream.newLine();
            contentStream.showText("##"+"Average Depth: "+this.avgDepthLabel.getText());
            contentStream.newLine();
            contentStream.newLine();
            contentStream.showText("##"+"First dive in selected period: "+this.firstDiveDateLabel.getText());
            contentStream.newLine();
            contentStream.showText("##"+"Last dive in selected period: "+this.lastDiveDateLabel.getText());
            contentStream.newLine();
            contentStream.newLine();
            contentStream.showText("##"+"Number of SCUBA DIVES by selections: "+this.scubaDivesLabel.getText());
            contentStream.newLine();
            contentStream.showText("##"+"Number of CCR DIVES by selections: "+this.ccrDivesLabel.getText());
            contentStream.endText();

// Chiudi lo stream di contenuti
            contentStream.close();

// Salva il documento PDF
            document.save("ZZZPage.pdf");
            document.close();
        } catch (IOException e) {
            // An IOException is only printed to the error stream; it is not rethrown to the
            // caller.
            e.printStackTrace();
        }


    }
}
