/*
 * Drives a chart tab for one dive computer: when the tab is selected it lists the dive XML files
 * in the device folder, fills the selector and plots the first dive. Picking another dive, or
 * reaching updateChart from the scan, resets all seven series, loads the file into
 * currentDiveData, builds a summary text and fills each series from the samples. Only the series
 * whose checkbox is ticked are added to the chart, and the setProperty handlers add or remove one
 * later. The plot-area mouse handlers read currentDiveData and the stopDataFollowingMouse flag, so
 * a click freezes the info label until the pointer re-enters. printReport writes a PDF with the
 * dive name and a snapshot of the chart, and saveModifications writes the location fields to the
 * dive XML and the desktop database.
 */
package com.obterel.gui;

import com.obterel.DcToolBuildConst;
import com.obterel.dc.DcDiveExportLegacyXml;
import com.obterel.dc.DcSerialNumber;
import com.obterel.jsondata.LocationsJsonData;
import com.obterel.tasks.DcDesktopDatabase;
import com.obterel.tasks.DcToolContext;
import com.obterel.util.DiveData;
import com.obterel.util.DiveSampleData;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

import javax.imageio.ImageIO;

import net.falcioni.lib.javafx.ParentTab;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TabDcChartViewController implements Initializable {
	private static final Logger Log = LoggerFactory.getLogger(TabDcChartViewController.class);

	/** Tester used to test if the tab must appear or not */
	static final DcSmartTabFactory.Tester	INSTANCE_TESTER = DcSmartTabFactory.INSTANCE_FOR_RUNNING_DC;

	//-------------------------------------------------------------

	private DcSerialNumber serialNumber;
	/**
	 * Folder in the user home named after the device serial number; dive files are listed and
	 * loaded from it, and saveModifications passes its path as a string.
	 */
	private File deviceFolder;
	
	//-------------------------------------------------------------

	@FXML
	private ComboBox<String> diveFileSelector;
	/**
	 * When FXML leaves this null, initialize builds a chart in code and installs the plot-area
	 * mouse handlers only on that chart.
	 */
	@FXML
	private LineChart<Number, Number> lineChart;
	/**
	 * Replaced together with yAxis when initialize builds the chart; updateChart installs a minute
	 * formatter on it on each load.
	 */
	@FXML
	private NumberAxis xAxis;
	@FXML
	private NumberAxis yAxis;
	@FXML
	private Button SaveButton;
	/**
	 * Checkboxes 0 to 6 match, in order, depth, temperature, battery, deco, CNS, deco time and
	 * TTS; updateChart adds a series only if its box is ticked, and setProperty0 to setProperty6
	 * toggle it afterwards.
	 */
	@FXML
	private CheckBox checkbox0;
	@FXML
	private CheckBox checkbox1;
	@FXML
	private CheckBox checkbox2;
	@FXML
	private CheckBox checkbox3;
	@FXML
	private CheckBox checkbox4;
	@FXML
	private CheckBox checkbox5;
	@FXML
	private CheckBox checkbox6;
	/**
	 * Shown only when the build constant MILITARY is true; its text boxes start empty and are read
	 * by saveModifications.
	 */
	@FXML
	private VBox locationInfoContainer;
	@FXML
	private Label showDataLabel;
	@FXML
	private StackPane chartPane;
	@FXML
	private VBox chartContainer;
	/**
	 * Receives the per-sample text while the mouse moves over the plot area.
	 */
	@FXML
	private Label infoLabel;
	/**
	 * Holds the dive summary built by updateChart and emptied by resetAll.
	 */
	@FXML
	private Label staticInfoLabel;
	@FXML
	private Label locationNameLabel;
	@FXML
	private Label locationPointLabel;
	@FXML
	private Label latitudeLabel;
	@FXML
	private Label longitudeLabel;
	@FXML
	private Label altitudeLabel;
	@FXML
	private Label noteLabel;
	@FXML
	private TextField latitudeTextBox;
	@FXML
	private TextField longitudeTextBox;
	@FXML
	private TextField altitudeTextBox;
	@FXML
	private TextField locationNameTextBox;
	@FXML
	private TextField locationPointTextBox;
	@FXML
	private TextField noteTextBox;

	//-------------------------------------------------------------

	/**
	 * This attribute is needed to control when we must update the data shown
	 * while moving the mouse on the chart and displaying info. If we enter the
	 * plot and then we select a fixed sample I set this flag to "true" to
	 * avoid overwriting the sample data when the mouse moves to a specific
	 * location in the plot area
	 */
	private boolean stopDataFollowingMouse = false;

	/** This object has all info about the dive */
	DiveData currentDiveData;

	/** This is the series that, if present in the chart, shows depth vs time */
	XYChart.Series<Number, Number>	depth = new XYChart.Series<>();

	/** This is the series that, if present in the chart, shows temperature vs time */
	XYChart.Series<Number, Number>	temperature = new XYChart.Series<>();

	/** This is the series that, if present in the chart, shows battery vs time */
	XYChart.Series<Number, Number>	battery = new XYChart.Series<>();

	/** This is the series that, if present in the chart, shows deco depth vs time */
	XYChart.Series<Number, Number>	deco = new XYChart.Series<>();

	/** This is the series that, if present in the chart, shows CNS vs time */
	XYChart.Series<Number, Number>	cns = new XYChart.Series<>();

	/** This is the series that, if present in the chart, shows DecoTime vs time */
	XYChart.Series<Number, Number>	decotime = new XYChart.Series<>();

	/** This is the series that, if present in the chart, shows TTS vs time */
	XYChart.Series<Number, Number>	tts = new XYChart.Series<>();

	/**
	 * This field relates the "nice" names displayed in the form with the
	 * names of dive files recovered from the DC folder.
	 */
	TreeMap<String, String>	divesFilesMap = new TreeMap<>();

	//-------------------------------------------------------------

	@ParentTab
	protected DcSmartTab parentTab;

	//-------------------------------------------------------------

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		/* Before to handle initialization operations get the parent tab */
		if (this.parentTab != null) {
			// The handler runs on both select and deselect of the tab; it scans the folder only
			// when the tab is selected.
			this.parentTab.setOnSelectionChanged(this::handleSelectionChangedAction);
		}

		/* Set internationalized labels depending on current locale */
		DcToolContext	toolContext = DcToolContext.getInstance();
		// Same bundle the mouse-move lambda captures, so sample info stays in the locale read
		// here.
		ResourceBundle	dictionary = toolContext.getLocalisedTextBundle();
		
		// Every visible label text comes from the localized bundle by key.
		this.showDataLabel.setText(dictionary.getString("form_tab_charts_choose_dive_label"));

		/* Make location info box visible or not depending on whether this is a military
		 * device or not
		 */
		this.locationInfoContainer.setVisible(DcToolBuildConst.MILITARY);

		// Checkbox captions use their own keys, separate from the series legend names set below.
		this.checkbox0.setText(dictionary.getString("chart_checkbox_depth"));
		this.checkbox1.setText(dictionary.getString("chart_checkbox_temperature"));
		this.checkbox2.setText(dictionary.getString("chart_checkbox_battery"));
		this.checkbox3.setText(dictionary.getString("chart_checkbox_deco"));
		this.checkbox4.setText(dictionary.getString("chart_checkbox_cns"));
		this.checkbox5.setText(dictionary.getString("chart_checkbox_decotime"));
		this.checkbox6.setText(dictionary.getString("chart_checkbox_tts"));
		
		this.locationNameLabel.setText(dictionary.getString("location_name_label"));
		this.locationPointLabel.setText(dictionary.getString("location_point_label"));
		this.latitudeLabel.setText(dictionary.getString("location_latitude_label"));
		this.longitudeLabel.setText(dictionary.getString("location_longitude_label"));
		this.altitudeLabel.setText(dictionary.getString("location_altitude_label"));
		this.noteLabel.setText(dictionary.getString("location_note_label"));
		
		// Location fields start empty; nothing here fills them from a dive.
		this.locationNameTextBox.setText("");
		this.locationPointTextBox.setText("");
		this.latitudeTextBox.setText("");
		this.longitudeTextBox.setText("");
		this.altitudeTextBox.setText("");
		this.noteTextBox.setText("");
		
		// Check if the line chart is initialized. If its not initialized do below.
		if (this.lineChart != null) {
			// With an injected chart, initialization ends here, so the legend names, mouse
			// handlers, serialNumber and deviceFolder are set only on the path that builds the
			// chart in code.
			return;
		}

		// Set names for titles of lines (it will be visible as chart legend).
		this.depth.setName(dictionary.getString("chart_depth"));
		// These names are lost when resetAll replaces the series objects, which is why updateChart
		// sets them again.
		this.temperature.setName(dictionary.getString("chart_temperature"));
		this.battery.setName(dictionary.getString("chart_battery"));
		this.deco.setName(dictionary.getString("chart_deco"));
		this.cns.setName(dictionary.getString("chart_cns"));
		this.decotime.setName(dictionary.getString("chart_decotime"));
		this.tts.setName(dictionary.getString("chart_tts"));

		// create a new LineChart instance and pass xAxis and yAxis as arguments
		this.xAxis = new NumberAxis();
		this.yAxis = new NumberAxis();
		// The new chart is bound to the axes just created, so xAxis maps mouse positions for this
		// chart.
		this.lineChart = new LineChart<>(xAxis, yAxis);
		// Without animation, data changes draw at once; printReport also turns it off before its
		// snapshot.
		this.lineChart.setAnimated(false);
		
		// add the chart to the chartContainer
		this.chartContainer.getChildren().add(lineChart);

		/* Get the area of the data of the chart to be able to set event handlers for that area */
		Node	node = lineChart.lookup(".chart-plot-background");

		// Handlers go on the plot background node, so mouse coordinates are relative to the data
		// area that xAxis maps.
		node.setOnMouseMoved(event -> {
			// if stopDataFollowingMouse is set to true, just return and do not print infos
			if (this.stopDataFollowingMouse) {
				// A click on the plot froze the displayed sample; only re-entering the area clears
				// the flag.
				return;
			}

			if (this.currentDiveData == null) {
				// Before any dive is loaded there is no sample to describe.
				return;
			}
			
			// The x value is runtime in seconds, rounded down to a multiple of 10 with one sample
			// per 10 s; e.g. 87.3 gives 80 and sample index 80/10-1 = 7.
			if (event.getEventType() == MouseEvent.MOUSE_MOVED) {
				/* By default the MouseEvent must be converted in a point of the dive samples
				 * that is "round" to 10 seconds that corresponds to 1 sample. 
				 */
				int	chosenTick = xAxis.getValueForDisplay(event.getX()).intValue() / 10 * 10;

				// limit the number for when user goes too far to left or right
				if (chosenTick < 10)
					chosenTick = 10;
				// Left of the first tick the value is clamped to 10, giving index 0; past the end,
				// Math.min caps the index at the last sample.
				this.infoLabel.setText(
						this.currentDiveData.
							getSampleInfoString(
									Math.min(
											chosenTick / 10 - 1,
											this.currentDiveData.GetSampleNumber() - 1),
									dictionary));
			}
		});

		// if the mouse is clicked on chart set stopDataFollowingMouse to true.
		node.setOnMouseClicked(event -> this.stopDataFollowingMouse = true);

		// if mouse entered area again change value of stopDataFollowingMouse to false
		node.setOnMouseEntered(event -> chartPaneMouseEntered());
		
		this.serialNumber = toolContext.getDcDescriptor().serialNumber;
		this.deviceFolder = new File(
				System.getProperty("user.home") + //$NON-NLS-1$
				"/Ratio-Computers/" + this.serialNumber.toString()); //$NON-NLS-1$
	}
	
	/**
	 * Change value of stopDataFollowingMouse to false when mouse entered the
	 * chart again.
	 */
	protected void chartPaneMouseEntered() {
		// Called on mouse enter so the info label follows the pointer again after a click froze
		// it.
		this.stopDataFollowingMouse = false;
	}

	/**
	 * Reset all series and remove them from chart and create new objects for
	 * each series.
	 */
	protected void resetAll() {
		// Remove series from the lineChart.
		if (this.lineChart.getData().contains(this.depth)) {
			// Each series is removed only if present, since the checkboxes decide which ones were
			// added.
			this.lineChart.getData().remove(this.depth);
		}
		
		if (this.lineChart.getData().contains(this.temperature)) {
			this.lineChart.getData().remove(this.temperature);
		}
		
		if (this.lineChart.getData().contains(this.battery)) {
			this.lineChart.getData().remove(this.battery);
		}
		
		if (this.lineChart.getData().contains(this.deco)) {
			this.lineChart.getData().remove(this.deco);
		}
		
		if (this.lineChart.getData().contains(this.cns)) {
			this.lineChart.getData().remove(this.cns);
		}
		
		if (this.lineChart.getData().contains(this.decotime)) {
			this.lineChart.getData().remove(this.decotime);
		}
		
		if (this.lineChart.getData().contains(this.tts)) {
			this.lineChart.getData().remove(this.tts);
		}

		// Clear data from series objects.
		this.depth.getData().clear();
		// Data is cleared before the objects are replaced, so the old series hold no points.
		this.temperature.getData().clear();
		this.battery.getData().clear();
		this.deco.getData().clear();
		this.cns.getData().clear();
		this.decotime.getData().clear();
		this.tts.getData().clear();

		// Reinitialize all series objects.
		this.depth = new XYChart.Series<>();
		// Fresh series objects carry no name, and updateChart must rename them before they show in
		// a legend.
		this.temperature = new XYChart.Series<>();
		this.battery = new XYChart.Series<>();
		this.deco = new XYChart.Series<>();
		this.cns = new XYChart.Series<>();
		this.decotime = new XYChart.Series<>();
		this.tts = new XYChart.Series<>();

		// Remove all data from lineChart.
		this.lineChart.getData().clear();
		
		// The summary is rebuilt by updateChart after this reset.
		this.staticInfoLabel.setText(""); //$NON-NLS-1$
	}

	/**
	 * Method to update chart data. Recovers data from the XML file of the
	 * selected dive in the device folder.
	 * 
	 * @param diveFileName
	 *            file to import data from when plotting data
	 */
	protected void updateChart(String diveFileName) {
		// Nothing assigns this after declaration, so the block guarded by its null test runs on
		// each call.
		DiveSampleData	previousSample = null;
		
		DcToolContext toolContext = DcToolContext.getInstance();
		/* Get active language locale and localized text resources */
		ResourceBundle	dictionary = toolContext.getLocalisedTextBundle();
		/*	Nothing to do if lineChart is not initialized */
		if (this.lineChart == null) {
			// Checked before any reset, so without a chart no state changes.
			return;
		}

		// Call resetAll() method to remove series from lineChart
		// and create series again.
		this.resetAll();
		
		// Show x axis tick labels in minutes.
		this.xAxis.setTickLabelFormatter(new StringConverter<Number>() {
			// Ticks are in seconds and are shown as whole minutes by integer division, e.g. 150
			// becomes "2".
			@Override
			public String toString(Number object) {
				return "" + (object.intValue() / 60); //$NON-NLS-1$
			}

			@Override
			public Number fromString(String string) {
				// Returns 0 for any text; only the display direction does work.
				return 0;
			}
		});

		String	infoStr = "";	//$NON-NLS-1$
		// The path joins deviceFolder and the file name with a slash; DiveData reads that
		// file, and the mouse handler then reads it through currentDiveData.
		this.currentDiveData = new DiveData(new File(this.deviceFolder + "/" + diveFileName)); //$NON-NLS-1$
				
		/* Check if dive is gauge dive to avoid displaying fields that have no interest */
		boolean	isGaugeRebreatherDive = this.currentDiveData.IsGaugeDive();

		/* Get info from last sample and from header */
		DiveSampleData	lastSample = this.currentDiveData.GetSample(this.currentDiveData.GetSampleNumber() - 1);
		// Runtime in minutes, rounded up to two decimals: 1234 s is 20.5666 min, times 100 is
		// 2056.66, ceil gives 2057, result 20.57.
		double	runTimeMin = Math.ceil(lastSample.runtimeS / 60f * 100f)/100d;
		
		// Header depths are divided by 100 before the " m" unit text is appended.
		infoStr = infoStr + dictionary.getString("chart_info_runtime") + runTimeMin +" min \n"; //$NON-NLS-1$ //$NON-NLS-2$
		infoStr = infoStr + dictionary.getString("chart_info_max_depth") + (this.currentDiveData.getHeaderData().depthMax / 100f) + " m\n"; //$NON-NLS-1$ //$NON-NLS-2$
		infoStr = infoStr + dictionary.getString("chart_info_avg_depth") + (this.currentDiveData.getHeaderData().avgDepth / 100f) + " m\n"; //$NON-NLS-1$ //$NON-NLS-2$
		
		// Mode 0 is shown as OC; any other value is shown as CCR.
		int	diveMode = lastSample.modeOCSCRCCRGauge;
		infoStr = infoStr + dictionary.getString("chart_info_mode") + (diveMode == 0 ? "OC \n" : "CCR\n");			 //$NON-NLS-1$				 		 //$NON-NLS-2$							//$NON-NLS-3$
		
		// Gauge dives skip the algorithm and parameter lines.
		if (!isGaugeRebreatherDive) {
			int	alg = lastSample.activeAlgorithm;
			
			// Algorithm 3 prints VPM, 0 prints BUL12, 1 prints BUL16B and any other value prints
			// BUL16C.
			infoStr = infoStr + dictionary.getString("chart_info_algorithm") + (alg == 3 ? "VPM\n" : ("BUL" + (alg == 0 ? "12\n" : ("16" + (alg == 1 ? "B\n" : "C\n"))))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			/* Now must display different info only for TECH/REB depending 
			 * on selected algorithm 
			 */
			String modelName = toolContext.getDcDescriptor().model.commonName;
			// Models whose common name contains TECH or REB show raw settings: R0 for VPM,
			// otherwise the GF low/high pair.
			if ((modelName.contains("TECH")) || (modelName.contains("REB"))) {
				infoStr = infoStr + (alg == 3 ? "R0: " + lastSample.vpmR0 : "GFL/GFH: " + lastSample.buhlGfLow + "/" + lastSample.buhlGfHigh); //$NON-NLS-1$
			} else {
				/* For other models just display a PS value */
				int	presetNumber = 0;
				// Other models show a preset index instead: VPM R0 values 50, 55, 60, 70 and 80
				// map to 0 to 4, and anything else to 5.
				if (alg == 3) {
					if (lastSample.vpmR0 == 50) {
						presetNumber = 0;
					} else if (lastSample.vpmR0 == 55) {
						presetNumber = 1;
					} else if (lastSample.vpmR0 == 60) {
						presetNumber = 2;
					} else if (lastSample.vpmR0 == 70) {
						presetNumber = 3;
					} else if (lastSample.vpmR0 == 80) {
						presetNumber = 4;
					} else {
						/* CUST */
						presetNumber = 5;
					}
				} else {
					/* Buhlmann */
					if ((lastSample.buhlGfLow == 93) && (lastSample.buhlGfHigh == 93)) {
						/* 93/93 */
						presetNumber = 0;
					} else if ((lastSample.buhlGfLow == 90) && (lastSample.buhlGfHigh == 90)) {
						/* 90/90 */
						presetNumber = 1;
					} else if ((lastSample.buhlGfLow == 80) && (lastSample.buhlGfHigh == 80)) {
						/* 80/80 */
						presetNumber = 2;
					} else if ((lastSample.buhlGfLow == 75) && (lastSample.buhlGfHigh == 75)) {
						/* 75/75 */
						presetNumber = 3;
					} else if ((lastSample.buhlGfLow == 50) && (lastSample.buhlGfHigh == 85)) {
						/* 50/85 */
						presetNumber = 4;
					} else {
						/* CUST */
						presetNumber = 5;
					}
				}
				// Same 0 to 5 scheme for Bühlmann: five fixed GF pairs, any other pair gives 5;
				// e.g. 50/85 prints "PS: 4".
				infoStr = infoStr + "PS: " + presetNumber; //$NON-NLS-1$
			}
		}
		
		// The summary is set before plotting, so it shows even if no checkbox is ticked.
		this.staticInfoLabel.setText(infoStr);
	
		if (previousSample == null) {
			// Every sample is visited; only those with reserved2 equal to 0 produce points.
			for (int sampleNumber = 0; sampleNumber < this.currentDiveData.GetSampleNumber(); sampleNumber++) {
				DiveSampleData	currSample = this.currentDiveData.GetSample(sampleNumber);
				
				/* I report only OC dive info for now */
				if (currSample.reserved2 == 0) {
					// Depth is negated so the profile goes down the chart, e.g. 253 gives -25.3;
					// temperature is divided by 10 and battery by 100, e.g. 412 gives 4.12.
					this.depth.getData().add(new XYChart.Data<Number, Number>(currSample.runtimeS, -((double)currSample.depthDm)/10));
					this.temperature.getData().add(new XYChart.Data<Number, Number>(currSample.runtimeS, ((double)currSample.temperatureDc)/10));
					this.battery.getData().add(new XYChart.Data<Number, Number>(currSample.runtimeS, ((double)currSample.vbatCV)/100));

					/* For gauge dives I just skip the items that I don't want to show */
					if (!isGaugeRebreatherDive) {
						// Deco, CNS, deco time and TTS are filled only for non-gauge dives; the
						// first stop depth is negated like the depth.
						this.deco.getData().add(new XYChart.Data<Number, Number>(currSample.runtimeS, -((double)currSample.firstStopDepth) / 10d));
						this.cns.getData().add(new XYChart.Data<Number, Number>(currSample.runtimeS, currSample.CNS));
						this.decotime.getData().add(new XYChart.Data<Number, Number>(currSample.runtimeS, currSample.firstStopTime / 60));
						// TTS is plotted only while a first stop exists with depth and time above
						// 0; otherwise the point is 0.
						if ((currSample.firstStopDepth > 0) && (currSample.firstStopTime > 0)) {
							this.tts.getData().add(new XYChart.Data<Number, Number>(currSample.runtimeS, currSample.NDLOrTTS / 60));
						} else {
							this.tts.getData().add(new XYChart.Data<Number, Number>(currSample.runtimeS, 0));
						}
					}
				} else if (currSample.reserved2 == 1) {
					/* Skip unimplemented modes */
				}
			}
			
			// Empty title, since the dive name is already in the selector.
			this.lineChart.setTitle(""); //$NON-NLS-1$
			// Set names for titles of plots/lines (it will be visible as chart legend).
			this.depth.setName(dictionary.getString("chart_depth")); //$NON-NLS-1$
			// Names are set again because resetAll created unnamed series.
			this.temperature.setName(dictionary.getString("chart_temperature")); //$NON-NLS-1$
			this.battery.setName(dictionary.getString("chart_battery")); //$NON-NLS-1$
			this.deco.setName(dictionary.getString("chart_deco")); //$NON-NLS-1$
			this.cns.setName(dictionary.getString("chart_cns")); //$NON-NLS-1$
			this.decotime.setName(dictionary.getString("chart_decotime")); //$NON-NLS-1$
			this.tts.setName(dictionary.getString("chart_tts")); //$NON-NLS-1$
			
			/* Hide deco related checkboxes if dive is a gauge dive */
			this.checkbox3.setVisible(!isGaugeRebreatherDive);
			// For gauge dives the four deco boxes are hidden; their series stay empty.
			this.checkbox4.setVisible(!isGaugeRebreatherDive);
			this.checkbox5.setVisible(!isGaugeRebreatherDive);
			this.checkbox6.setVisible(!isGaugeRebreatherDive);

			// Without symbols, one node per sample is not drawn.
			this.lineChart.setCreateSymbols(false);
			this.xAxis.setLabel(dictionary.getString("chart_runtime")); //$NON-NLS-1$
		}

		/* Make all selected checkboxes to add XYChart as needed */
		if (this.checkbox0.isSelected()) {
			// The tick state carried over from the previous dive decides which of the new series
			// are shown.
			this.lineChart.getData().add(this.depth);
		}

		if (this.checkbox1.isSelected()) {
			this.lineChart.getData().add(this.temperature);
		}

		if (this.checkbox2.isSelected()) {
			this.lineChart.getData().add(this.battery);
		}

		if (this.checkbox3.isSelected()) {
			this.lineChart.getData().add(this.deco);
		}

		if (this.checkbox4.isSelected()) {
			this.lineChart.getData().add(this.cns);
		}

		if (this.checkbox5.isSelected()) {
			this.lineChart.getData().add(this.decotime);
		}

		if (this.checkbox6.isSelected()) {
			this.lineChart.getData().add(this.tts);
		}
	}

	/**
	 * Rebuilds the dive list and plots the first dive each time the tab becomes selected.
	 */
	@SuppressWarnings("boxing")
	private void handleSelectionChangedAction(Event event) {
		DcToolContext	toolContext = DcToolContext.getInstance();
		ResourceBundle	dictionary = toolContext.getLocalisedTextBundle();
		
		/* Rebuild the map on each selection change */
		this.divesFilesMap = new TreeMap<>();

		// On deselect, only the map is emptied, so selectDiveFromList finds no file until the next
		// scan.
		if (this.parentTab.isSelected()) {
			// listFiles returns null when the folder is missing or cannot be read, and the scan
			// then adds nothing.
			File[]	files = this.deviceFolder.listFiles();
			ArrayList<String>	divesNamesList = new ArrayList<>();
			
			if (files != null) {		
				for (int i = 0; i < files.length; i++) {
					/* I get just the string */
					String	fileName = files[i].getName();
					// Only names containing ".xml" and "dive" are taken, where the first "-" after
					// "dive" lies past the character that follows it.
					if ((fileName.contains(".xml")) && //$NON-NLS-1$
							(fileName.contains("dive")) && //$NON-NLS-1$
							(fileName.indexOf("-", fileName.indexOf("dive")) > fileName.indexOf("dive") + 4)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						// The number is cut out: from "dive", up to the first "-", then "dive" and
						// one more character are dropped; "dive_7-a.xml" gives "7".
						String	shortName = fileName.substring(fileName.indexOf("dive")); //$NON-NLS-1$
						shortName = shortName.substring(0, shortName.indexOf("-")); //$NON-NLS-1$
						shortName = shortName.substring("dive".length() + 1); //$NON-NLS-1$
						/* Pad to 2 digits at least */
						if (shortName.length() == 1) {
							// Padding makes one-digit numbers sort before two-digit ones in the
							// TreeMap, e.g. "07" before "10".
							shortName = "0" + shortName; //$NON-NLS-1$
						}
					
						// The key is the localized prefix plus the number; a second file with the
						// same number replaces the first.
						this.divesFilesMap.put(dictionary.getString("chart_dive") + shortName, fileName); //$NON-NLS-1$
					}
				}
				// The key set is in sorted order, so element 0 is the lowest-numbered dive.
				divesNamesList.addAll(this.divesFilesMap.keySet());
			}
			
			if (divesNamesList.size() > 0) {
				this.diveFileSelector.setItems(FXCollections.observableArrayList(divesNamesList));
				// The selector shows the same first entry that is plotted below.
				this.diveFileSelector.getSelectionModel().selectFirst();
				
				/* Plot data for first dive found */
				this.updateChart(this.divesFilesMap.get(divesNamesList.get(0)));
			}
		}
	}

	/**
	 * Make checkbox0's value chart-able
	 * 
	 * @param event
	 */
	@FXML
	private void setProperty0(ActionEvent event) {
		// With an empty series, from a gauge dive or before any load, nothing changes; the tick
		// state is still read by the next updateChart.
		if (this.depth.getData().size() <= 0) {
			return;
		}
		// The contains checks keep the series from being added twice or removed when absent.
		if (this.checkbox0.isSelected()) {
			if (!this.lineChart.getData().contains(this.depth)) {
				this.lineChart.getData().add(this.depth);
			}
		} else {
			if (this.lineChart.getData().contains(this.depth)) {
				this.lineChart.getData().remove(this.depth);
			}
		}
	}

	/**
	 * Make the checkbox1 chart-able
	 * 
	 * @param event
	 */
	@FXML
	private void setProperty1(ActionEvent event) {
		// Same add or remove toggle as setProperty0, for the temperature series.
		if (this.temperature.getData().size() <= 0) {
			return;
		}
		if (this.checkbox1.isSelected()) {
			if (!this.lineChart.getData().contains(this.temperature)) {
				this.lineChart.getData().add(this.temperature);
			}
		} else {
			if (this.lineChart.getData().contains(this.temperature)) {
				this.lineChart.getData().remove(this.temperature);
			}
		}
	}

	/**
	 * Make the checkbox2 chart-able
	 * 
	 * @param event
	 */
	@FXML
	private void setProperty2(ActionEvent event) {
		// Same toggle for the battery series.
		if (this.battery.getData().size() <= 0) {
			return;
		}
		if (this.checkbox2.isSelected()) {
			if (!this.lineChart.getData().contains(this.battery)) {
				this.lineChart.getData().add(this.battery);
			}
		} else {
			if (this.lineChart.getData().contains(this.battery)) {
				this.lineChart.getData().remove(this.battery);
			}
		}
	}

	/**
	 * Make the checkbox3 chart-able
	 * 
	 * @param event
	 */
	@FXML
	private void setProperty3(ActionEvent event) {
		// Same toggle for the deco depth series; empty on gauge dives.
		if (this.deco.getData().size() <= 0) {
			return;
		}
		if (this.checkbox3.isSelected() == true) {
			if (!this.lineChart.getData().contains(this.deco)) {
				this.lineChart.getData().add(this.deco);
			}
		} else {
			if (this.lineChart.getData().contains(this.deco)) {
				this.lineChart.getData().remove(this.deco);
			}
		}
	}

	/**
	 * Make the checkbox4 chart-able
	 * 
	 * @param event
	 */
	@FXML
	private void setProperty4(ActionEvent event) {
		// Same toggle for the CNS series.
		if (this.cns.getData().size() <= 0) {
			return;
		}
		if (this.checkbox4.isSelected() == true) {
			if (!this.lineChart.getData().contains(this.cns)) {
				this.lineChart.getData().add(this.cns);
			}
		} else {
			if (this.lineChart.getData().contains(this.cns)) {
				this.lineChart.getData().remove(this.cns);
			}
		}
	}

	/**
	 * Make the checkbox5 chart-able
	 * 
	 * @param event
	 */
	@FXML
	private void setProperty5(ActionEvent event) {
		// Same toggle for the deco time series.
		if (this.decotime.getData().size() <= 0) {
			return;
		}
		if (this.checkbox5.isSelected() == true) {
			if (!this.lineChart.getData().contains(this.decotime)) {
				this.lineChart.getData().add(this.decotime);
			}
		} else {
			if (this.lineChart.getData().contains(this.decotime)) {
				this.lineChart.getData().remove(this.decotime);
			}
		}
	}

	/**
	 * Make the checkbox6 chart-able
	 * 
	 * @param event
	 */
	@FXML
	private void setProperty6(ActionEvent event) {
		// Same toggle for the TTS series.
		if (this.tts.getData().size() <= 0) {
			return;
		}
		if (this.checkbox6.isSelected() == true) {
			if (!this.lineChart.getData().contains(this.tts)) {
				this.lineChart.getData().add(this.tts);
			}
		} else {
			if (this.lineChart.getData().contains(this.tts)) {
				this.lineChart.getData().remove(this.tts);
			}
		}
	}

	/**
	 * Tries to generate a PDF file using the PDFBox library
	 * @param event
	 */
	@FXML
	private void printReport(ActionEvent event) {
		// One default-sized page holds both the title line and the chart image.
		PDDocument document = new PDDocument();
		PDPage pdPage = new PDPage();
		document.addPage(pdPage);

		try {
			PDPageContentStream contentStream = new PDPageContentStream(document, pdPage);
			PDType1Font bFont = PDType1Font.HELVETICA_BOLD;
			float x = 10;
			// Text starts 10 units from the left and 20 below the top of the page box.
			float y = pdPage.getBBox().getHeight() - 20;

			// Begin the Content stream
			contentStream.beginText();
			// Setting the font to the Content stream
			contentStream.setFont(bFont, 12);
			// Setting the position for the line
			contentStream.newLineAtOffset(x, y);
			// The title line is the selector's display text for the dive.
			String text = this.diveFileSelector.getValue();
			// Adding text in the form of string
			contentStream.showText(text);
			// Ending the content stream
			contentStream.endText();
			
			/* Now take a snapshot of the chart */
			SnapshotParameters	params = new SnapshotParameters();
		    // A white fill gives the snapshot an opaque background in the PNG.
		    params.setFill(Color.WHITE);
			this.lineChart.setAnimated(false);
			WritableImage chartSnapshot = this.lineChart.snapshot(params, null);

			/* Now print chart */
			File tempPngFile = new File("ZZZ.png"); //$NON-NLS-1$
			// The snapshot goes to a PNG named ZZZ.png in the working directory, so PDFBox can
			// load it from a file.
			ImageIO.write(SwingFXUtils.fromFXImage(chartSnapshot, null), "png", tempPngFile); //$NON-NLS-1$
			/* Get an image to write to the current page of document */
			PDImageXObject chartPNG = PDImageXObject.createFromFile("ZZZ.png", document); //$NON-NLS-1$
			
			// Full page width less a 10-unit margin on each side.
			float	adjustedWidth = (pdPage.getBBox().getWidth() - 20);
			/* Offset from bottom of drawing: the image's top sits 32 units below the page top */
			float	yChartPosition = pdPage.getBBox().getHeight() - 10 - 12 - 10 - (adjustedWidth * chartPNG.getHeight() / chartPNG.getWidth());
			
			// The height keeps the image aspect ratio: a 592-unit width with an 800x600 image
			// gives 444.
			contentStream.drawImage(chartPNG, 10, yChartPosition, adjustedWidth, adjustedWidth * chartPNG.getHeight() / chartPNG.getWidth());
			contentStream.close();
			// The PDF is written as ZZZPage.pdf in the working directory.
			document.save("ZZZPage.pdf");
			document.close();
			// The temporary PNG is deleted only after the document is saved.
			Files.delete(Paths.get("ZZZ.png")); //$NON-NLS-1$
		} catch (IOException e) {
			// IO errors are printed to standard error only.
			e.printStackTrace();
		}
	}
	
	/**
	 * Save modifications in location data for the selected dive back into the XML file 
	 * @param event
	 */
	@FXML
	private void saveModifications(ActionEvent event) {
		DcDesktopDatabase	database = DcDesktopDatabase.getInstance();
		// Each entry is a complete XML element; addExternalNotes receives them as ready-made
		// strings.
		ArrayList<String>	changedFields = new ArrayList<>();

		/* Add XML tags in another list to delegate to the method addExternalNotes() */
		changedFields.add("<locationName>" + escapeXml(this.locationNameTextBox.getText()) + "</locationName>"); //$NON-NLS-1$ //$NON-NLS-2$
		// Each value is escaped before it is placed between its tags.
		changedFields.add("<locationPoint>" + escapeXml(this.locationPointTextBox.getText()) + "</locationPoint>"); //$NON-NLS-1$ //$NON-NLS-2$
		changedFields.add("<latitude>" + escapeXml(this.latitudeTextBox.getText()) + "</latitude>"); //$NON-NLS-1$ //$NON-NLS-2$
		changedFields.add("<longitude>" + escapeXml(this.longitudeTextBox.getText()) + "</longitude>"); //$NON-NLS-1$ //$NON-NLS-2$
		changedFields.add("<altitude>" + escapeXml(this.altitudeTextBox.getText()) + "</altitude>"); //$NON-NLS-1$ //$NON-NLS-2$
		changedFields.add("<note>" + escapeXml(this.noteTextBox.getText()) + "</note>"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The dive's file is found from the selector's display text, as selectDiveFromList does.
		String	selectedDive = this.divesFilesMap.get(this.diveFileSelector.getValue());
		DcDiveExportLegacyXml.addExternalNotes(selectedDive, String.valueOf(this.deviceFolder), changedFields);
		
		/* Update location info in database */
		LocationsJsonData	location = database.getLocation(this.locationNameTextBox.getText(), this.locationPointTextBox.getText());
		
		// The location is fetched by name and point, then its coordinates are set from the text
		// boxes.
		location.setLatitude(this.latitudeTextBox.getText());
		location.setLongitude(this.longitudeTextBox.getText());
		location.setAltitude(this.altitudeTextBox.getText());

		/* Get the dive number from the selected dive name */
		// The number is cut from the dive's file name like the folder scan does: from "dive",
		// skipping it plus one character, up to the first "-"; "dive_7-a" gives "7".
		String	shortDive = selectedDive.substring(selectedDive.indexOf("dive")); //$NON-NLS-1$
		shortDive = shortDive.substring("dive".length() + 1, shortDive.indexOf("-")); //$NON-NLS-1$ //$NON-NLS-2$

		database.getDive(this.serialNumber.toString(), Integer.parseInt(shortDive));
		// Both the locations and the dives stores are persisted in one call.
		database.updateJsonDB(Arrays.asList(DcDesktopDatabase.DBPolicies.LOCATIONS, DcDesktopDatabase.DBPolicies.DIVES));
	}

	/**
	 * Escapes XML special characters of a user entered value
	 * @param text value to escape, may be null
	 * @return escaped value, or null if text is null
	 */
	private static String escapeXml(String text) {
		// A null input is returned as is.
		if (text == null) {
			return null;
		}
		// "&" is replaced first so the entities added next are not escaped again: "a<b&c" becomes
		// "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
	
	/**
	 * Update data for which chart is drawn when user changes selection of
	 * dive between available dives
	 * @param event
	 */
	@FXML
	private void selectDiveFromList(ActionEvent event) {
		/* Refresh chart */
		this.updateChart(this.divesFilesMap.get(this.diveFileSelector.getValue()));
	}
	
	//-------------------------------------------------------------
	//-------------------------------------------------------------
}
