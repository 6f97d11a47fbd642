/*
 * Runs the GUI's background tasks and a few tab controllers directly, without showing a window.
 * Every test except the update-notice one starts the Python device process with the dives of
 * dives.json and connects the shared DcToolContext to it. It then runs a DcTask on the test thread
 * and compares the result with what the process logs. The JavaFX toolkit is started once so that
 * controls and FXML can be created, with some work moved onto the FX thread. The context is a
 * singleton, so its connection, descriptor and updates descriptor carry over from test to test.
 * Tests that write files point user.home at a JUnit temporary folder and restore it in finally.
 */
package com.obterel.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcDiveExportLegacyXml;
import com.obterel.dc.DcDiveRange;
import com.obterel.http.RatioSwUpdates;
import com.obterel.tasks.DcDesktopDatabase;
import com.obterel.tasks.DcReportFunctions;
import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;
import com.obterel.tasks.DiveExportToDesktopTask;
import com.obterel.tasks.DiveRangeLoadTask;
import com.obterel.tasks.FindDiveComputerTask;
import com.obterel.tasks.FirmwareUpgradeTask;
import com.obterel.tasks.SetDiveComputerOwnerNameTask;
import com.obterel.tasks.SyncClockTask;
import com.obterel.util.DiveData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import net.falcioni.lib.javafx.SceneNavigator;
import net.falcioni.lib.javafx.SmartTab;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the tasks that the GUI's tabs and screens start, against the device stand-in (stubs/device). */
class GuiJobsTest {
    /**
     * One instance shared by all tests, so whatever a test sets on it stays set for the next test.
     */
    private static final DcToolContext context = DcToolContext.getInstance();
    private Process standin;
    private BufferedReader log;

    @BeforeAll
    static void toolkit() {
        try {
            // startup throws IllegalStateException when the toolkit is already running in this
            // JVM, and that case is ignored on purpose.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        // Set before configure so that the locale is in place when the context is set up for GUI
        // mode.
        System.setProperty("forceLocale", "en-US"); // as a developer's run may set it
        context.configure(DcToolContext.Mode.GUI);
    }

    /** Starts the stand-in and connects the context to it, as WelcomeController does. */
    private DcConnection connect(String... args) throws Exception {
        // Every connection loads the same two dives from dives.json, which the export and report
        // tests depend on.
        List<String> cmd = new ArrayList<>(List.of("python3", "stubs/device/dc_standin.py", "--dives", "stubs/device/dives.json"));
        cmd.addAll(List.of(args));
        standin = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        log = new BufferedReader(new InputStreamReader(standin.getInputStream()));
        // The process prints its port name as its first output line.
        DcConnection c = new DcConnection(log.readLine());
        assertTrue(c.open());
        // The connection is closed again right after the equipment info is read, and this closed
        // object is what the context then holds for the tasks.
        try (c) {
            context.setDcDescriptor(c.getEquipmentInfo(null));
        }
        context.setDcConnection(c);
        return c;
    }

    @AfterEach
    void stop() {
        if (standin != null) standin.destroy();
    }

    private String logged(String key) throws Exception {
        // Works the same way as in CliJobsTest: it blocks until a line starting with key and a
        // space appears, or returns null when the output ends.
        for (String l; (l = log.readLine()) != null; )
            if (l.startsWith(key + " ")) return l.substring(key.length() + 1);
        return null;
    }

    private static <T> T run(DcTask<T> task) throws Exception {
        // run executes the task on the calling thread, so get reads a result that is already
        // finished.
        task.run();
        return task.get();
    }

    @Test
    void ownerTabWritesTheNameAndItsFilterStopsAtTheLimit() throws Exception {
        connect();
        assertEquals("Jane Doe", run(new SetDiveComputerOwnerNameTask("Jane Doe")));
        assertEquals("Jane Doe", logged("owner"));

        // The filter is built with a limit of 10, so a 12-character text is rejected and leaves
        // the field empty, while a text of exactly 10 characters is kept.
        TextField field = new TextField();
        field.setTextFormatter(new TextFormatter<>(new DcFilterOwnerName(10)));
        field.setText("JohnSmithDoe");
        assertEquals("", field.getText());
        field.setText("JohnSmithD");
        assertEquals("JohnSmithD", field.getText());
    }

    @Test
    void syncScreenSetsTheClock() throws Exception {
        connect();
        long before = System.currentTimeMillis() / 1000;
        assertTrue(run(new SyncClockTask("ok")));
        assertTrue(Long.parseLong(logged("clock")) >= before);
    }

    @Test
    void welcomeScreenFindsTheDevice() throws Exception {
        DcConnection c = connect();
        // dcPorts limits the search to the process's port, and the check that the result is not
        // the same object shows that the task put a new connection into the context.
        System.setProperty("dcPorts", c.getPortName());
        try {
            assertTrue(run(new FindDiveComputerTask()));
            assertNotSame(c, context.getDcConnection());
        } finally {
            System.clearProperty("dcPorts");
        }
    }

    @Test
    void radioTabOnlyForADiveComputerReadsAndSaves() throws Exception {
        // The radio value the process starts with is the value the load task must return.
        connect("--radio", "3");
        // Whether a tab is offered depends on the device described in the context, so these checks
        // must come after connect.
        assertTrue(TabDcRadioController.INSTANCE_TESTER.shouldAdd());
        assertFalse(TabWptLedController.INSTANCE_TESTER.shouldAdd());
        TabDcRadioController tab = new TabDcRadioController();
        assertEquals(3, run(tab.newLoadTask()));
        // The save task writes the property's current value and returns it, and the process logs
        // that value under "radio".
        tab.settings.set(7);
        assertEquals(7, run(tab.newSaveTask()));
        assertEquals("7", logged("radio"));
    }

    @Test
    void wptTabsOnlyForATransmitterReadAndSave() throws Exception {
        // With these options the dive-computer radio tab is no longer offered and the WPT tabs
        // are.
        connect("--model", "0x2010", "--bootloader-id", "16", "--led", "50", "--radio", "2");
        assertFalse(TabDcRadioController.INSTANCE_TESTER.shouldAdd());
        assertTrue(TabWptRadioController.INSTANCE_TESTER.shouldAdd());
        TabWptLedController led = new TabWptLedController();
        assertEquals(50, run(led.newLoadTask()));
        led.settings.set(80);
        assertEquals(80, run(led.newSaveTask()));
        assertEquals("80", logged("led"));
        assertEquals(2, run(new TabWptRadioController().newLoadTask()));
    }

    @Test
    void upgradeTabInstallsTheFirmware() throws Exception {
        connect("--firmware", "50109016");
        // The task returns the new version as 5.2.0, while the process logs the raw value
        // 50200000.
        String url = Path.of("stubs/updates/ix3m-gps-pro-5.2.0.fw").toUri().toString();
        assertEquals("5.2.0", run(new FirmwareUpgradeTask(url)).firmwareVersion.toString());
        assertEquals("50200000", logged("firmware"));
    }

    @Test
    void divesTabExportsTwoDivesThatTheChartViewReads(@TempDir Path home) throws Exception {
        // The export writes under user.home, so it is redirected to the temporary folder and
        // restored in finally.
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            DcConnection c = connect();
            var bundle = context.getLocalisedTextBundle();
            for (int dive = 1; dive <= 2; dive++)
                assertNotNull(run(new DiveExportToDesktopTask(bundle, c, context.getDcDescriptor(), new DcDiveRange(dive, 1, 2))));
            List<File> files;
            try (var s = Files.walk(home)) {
                // File sorts by its path string, and the checks below take the first file as dive
                // 1 and the second as dive 2.
                files = s.map(Path::toFile).filter(f -> f.getName().endsWith(".xml")).sorted().toList();
            }
            assertEquals(2, files.size());
            DiveExportToDesktopTask.importXMLFileToDestination(new File("dive.xml")); // no serial in the name: nothing to do
            // The range is loaded after the exports, and it must accept dive 2 but not dive 3,
            // since the device holds two dives.
            DcDiveRange range = run(new DiveRangeLoadTask());
            assertTrue(range.validateDive(2));
            assertFalse(range.validateDive(3));
            DiveData first = new DiveData(files.get(0)), second = new DiveData(files.get(1));
            // dives.json: dive 1 reaches 18.1 m, starts 2024-05-01T10:00Z (seconds from 2008), 9 samples
            assertEquals(1810, first.getHeaderData().depthMax);
            // Since 18.1 m is stored as 1810, the report depth filters below, given in whole
            // metres, compare against these values divided by 100.
            assertEquals(515412000L, first.getHeaderData().UTCStartingTimeS);
            assertEquals(9, first.GetSampleNumber());
            assertEquals(3120, second.getHeaderData().depthMax);
            assertEquals(2, second.getHeaderData().diveMode);
            assertEquals(7, second.GetSampleNumber());
        } finally {
            System.setProperty("user.home", realHome);
        }
    }

    private static String dive(int id, long since2008, int max, int avg, int mode) {
        // Builds one record of the desktop dives.txt list; the start time goes in as a string
        // under "date", and the location is empty.
        return String.format("{\"dive_id\":%d,\"device_id\":\"777\",\"date\":\"%d\",\"runtime\":90,"
                + "\"max_depth\":%d,\"avg_depth\":%d,\"dive_mode\":%d,\"location_id\":\"\"}", id, since2008, max, avg, mode);
    }

    @Test
    void reportsCountTheDesktopDivesAndTheChartSavesALocation(@TempDir Path home) throws Exception {
        connect("--serial", "777");
        // The folder name is serial 777 padded to eight digits; it is created before user.home is
        // switched, as only the path is needed.
        Path folder = Files.createDirectories(home.resolve("Ratio-Computers/00000777"));
        // the two dives of stubs/device/dives.json as a MILITARY export stores them
        Files.writeString(folder.resolve("dives.txt"), "{\"dives\":[" + dive(1, 515412000L, 1810, 994, 0) + ","
                + dive(2, 515518200L, 3120, 1955, 2) + "]}");
        String realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            DcReportFunctions report = DcReportFunctions.getInstance();
            report.setFromDate(new Date(1704067200000L)); // 2024-01-01
            report.setToDate(new Date(1735689600000L));   // 2025-01-01
            report.setMinDepth(0);
            report.setMaxDepth(40);
            // With 0 to 40 m both dives count, since 18.1 m and 31.2 m are in range.
            assertEquals(2, report.getNumberOfDives());
            assertEquals(3120, report.getMaxDepth());
            // The average uses integer division: (994 + 1955) / 2 = 2949 / 2 = 1474.
            assertEquals((994 + 1955) / 2, report.getAvgDepth());
            // The map counts dives per mode: mode 0 once and mode 2 once.
            assertEquals(Map.of(0, 1, 2, 1), report.getDiveMode());

            // Between 10 and 20 m only the 18.1 m dive is left.
            report.setMinDepth(10);
            report.setMaxDepth(20);
            assertEquals(1, report.getNumberOfDives());
            assertEquals(1810, report.getMaxDepth());

            report.setMaxDepth(40);
            // The minimum of 10 m still holds, and the new start date leaves out dive 1, so first
            // and last dive are both dive 2's start, in milliseconds.
            report.setFromDate(new Date(1714608000000L)); // 2024-05-02
            assertEquals(1, report.getNumberOfDives());
            assertEquals(1714663800000L, report.getFirstDive());
            assertEquals(1714663800000L, report.getLastDive());
            // No dive reaches 40 m, so first and last dive both report -1.
            report.setMinDepth(40);
            report.setMaxDepth(50);
            assertEquals(-1, report.getFirstDive());
            assertEquals(-1, report.getLastDive());

            // the chart tab saves a location into dive 2's export and into the database
            var bundle = context.getLocalisedTextBundle();
            // Exports dive 2 into the redirected home so that the chart tab has an XML file to
            // annotate.
            run(new DiveExportToDesktopTask(bundle, context.getDcConnection(), context.getDcDescriptor(), new DcDiveRange(2, 1, 2)));
            SceneNavigator.getInstance().setResourceBundle(bundle);
            // Both factories share the group "chart", so addTabs builds both of them in
            // registration order: the chart view at index 0 and the reports tab at index 1.
            SmartTab.registerFactories(new DcSmartTabFactory("chart", "/gui/tab-dc-chartview.fxml", TabDcChartViewController.INSTANCE_TESTER),
                    new DcSmartTabFactory("chart", "/gui/tab-dc-reports.fxml", TabDcDeviceReportsController.INSTANCE_TESTER));
            DcDesktopDatabase.getInstance().addDevice(context.getDcDescriptor()); // as a MILITARY build's welcome screen does
            Files.writeString(folder.resolve("zzz.xml"), "old"); // left by a failed save
            Files.writeString(folder.resolve("dive_copy.xml"), ""); // no "-" after the number: not listed
            // The future carries the result or the failure back from the FX thread; without it, an
            // assertion error thrown in runLater would never reach the test.
            CompletableFuture<Void> saved = new CompletableFuture<>();
            // The FXML tabs and their controls are created and driven on the JavaFX application
            // thread.
            Platform.runLater(() -> {
                try {
                    List<SmartTab> tabs = SmartTab.addTabs("chart", new TabPane());
                    Node tab = tabs.get(0).getContent();
                    ((TextField) tab.lookup("#locationNameTextBox")).setText("Reef");
                    ((TextField) tab.lookup("#noteTextBox")).setText("a<b");
                    ((Button) tab.lookup("#SaveButton")).fire();
                    // The PDF button writes ZZZPage.pdf into the working directory, and the checks
                    // below read that file and then delete it.
                    button(tab, "PDF").fire();
                    Node reports = tabs.get(1).getContent();
                    ((DatePicker) reports.lookup("#fromDatePicker")).setValue(LocalDate.of(2024, 5, 2));
                    ((DatePicker) reports.lookup("#toDatePicker")).setValue(LocalDate.of(2024, 5, 2));
                    button(reports, "Generate").fire();
                    assertEquals("1", ((Label) reports.lookup("#totalDivesLabel")).getText()); // dive 2, that day at 15:30
                    saved.complete(null);
                } catch (Throwable e) {
                    saved.completeExceptionally(e);
                }
            });
            // Waits at most 30 seconds; a timeout throws TimeoutException, and a failure on the FX
            // thread comes back as an ExecutionException.
            saved.get(30, TimeUnit.SECONDS);
            try (var s = Files.list(folder)) {
                // The saved notes must go into the export whose name contains "-dive_", and the
                // "<" typed into the note must be stored escaped.
                String xml = Files.readString(s.filter(f -> f.toString().contains("-dive_")).findFirst().orElseThrow());
                assertTrue(xml.startsWith("<?xml"));
                assertTrue(xml.contains("<externalNotes>\n<locationName>Reef</locationName>"));
                assertTrue(xml.contains("<note>a&lt;b</note>"));
            }
            // Saving a location also adds it to the shared locations.txt one level above the
            // device folders.
            assertTrue(Files.readString(home.resolve("Ratio-Computers/locations.txt")).contains("\"location_name\":\"Reef\""));
            try (PDDocument pdf = PDDocument.load(new File("ZZZPage.pdf"))) {
                PDFStreamParser parser = new PDFStreamParser(pdf.getPage(0));
                parser.parse();
                List<Object> ops = parser.getTokens();
                // The operands before the first "cm" are a b c d e f, so cm - 1 is f, the vertical
                // offset, and cm - 3 is d, the height; their sum is the top edge of the image.
                int cm = ops.indexOf(Operator.getOperator("cm"));
                // the chart image's top stays under the title line, 20 below the page top
                assertTrue(((COSNumber) ops.get(cm - 1)).floatValue() + ((COSNumber) ops.get(cm - 3)).floatValue() < 772);
            }
            Files.delete(Path.of("ZZZPage.pdf"));

            // an export that stopped after its header gets no notes and stays as it is
            Path cut = Files.writeString(folder.resolve("cut-dive_3-x.xml"), "<?xml version=\"1.0\"?>\n<diveSegment>\n");
            DcDiveExportLegacyXml.addExternalNotes(cut.getFileName().toString(), folder.toString(), new ArrayList<>(List.of("<note>n</note>")));
            assertEquals("<?xml version=\"1.0\"?>\n<diveSegment>\n", Files.readString(cut));

            // a new user's home, with no Ratio-Computers folder yet
            System.setProperty("user.home", home.resolve("new").toString());
            // The home has no Ratio-Computers folder yet, and the update must create the folder of
            // the connected device's serial with an empty dive list.
            new DcDesktopDatabase().updateJsonDB(DcDesktopDatabase.DBPolicies.ALL);
            assertEquals("{\"dives\":[]}", Files.readString(home.resolve("new/Ratio-Computers/00000777/dives.txt")));
            Path devices = home.resolve("new/Ratio-Computers/devices.txt");
            // 2200000000 is above Integer.MAX_VALUE (2147483647), so the check below also shows
            // that the DEVICES update keeps this value whole when it rewrites the file.
            Files.writeString(devices, "{\"devices\":[{\"_id\":1,\"model\":148,\"firmware\":2200000000,"
                    + "\"serial_number\":\"00000777\",\"user_id\":1,\"dives\":[]}]}");
            new DcDesktopDatabase().updateJsonDB(DcDesktopDatabase.DBPolicies.DEVICES);
            assertTrue(Files.readString(devices).contains("\"firmware\":2200000000"), Files.readString(devices));
        } finally {
            System.setProperty("user.home", realHome);
        }
    }

    private static Button button(Node tab, String text) {
        // Finds the first node with the button style class whose text matches exactly, and throws
        // NoSuchElementException if there is none.
        return (Button) tab.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText())).findFirst().orElseThrow();
    }

    @Test
    void updateNoticeOnlyForANewerApplication() throws Exception {
        context.setUpdatesDescriptor(RatioSwUpdates.load(Path.of("stubs/updates/updates.json").toUri().toString()));
        assertTrue(new ApplicationUpdateNotifier().shouldNotify()); // 1.9.0 against 1.8.8
        Path same = Files.createTempFile("updates", ".json");
        Files.writeString(same, "{\"software\": {\"version\": \"1.8.8\", \"url\": \"x\"}}");
        // A descriptor with the same version as the application must give no notice, so only a
        // strictly newer version notifies.
        context.setUpdatesDescriptor(RatioSwUpdates.load(same.toUri().toString()));
        assertFalse(new ApplicationUpdateNotifier().shouldNotify());
        Files.delete(same);
    }
}
