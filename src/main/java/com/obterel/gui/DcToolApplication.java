/*
 * Drives the JavaFX lifecycle for the tool. init stores host services, switches the shared
 * DcToolContext to GUI mode, passes its localised bundle to SceneNavigator and registers the tab
 * factories; start shows the welcome scene and then schedules the update check; stop shuts the
 * context down. Two pieces of static state are shared with other GUI classes. hostServices lets
 * them open the default browser. The disallowQuit property lets them block the main window's close
 * request while it is true, which handleQuitEvent enforces by consuming the event. Because
 * hostServices is assigned in init, openDefaultBrowserTo does nothing if called before the
 * framework has run init.
 */
package com.obterel.gui;

import com.obterel.DcToolBuildConst;
import com.obterel.tasks.DcToolContext;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import net.falcioni.lib.javafx.SceneNavigator;
import net.falcioni.lib.javafx.SmartTab;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures the DcTool JavaFX Application.
 *
 * JavaFX is initialised, and all main menu tabs are registered, thanks to the
 * construction of an instance of DcSmartTabFactory for each one, and
 * registration done with SmartTab.
 */
public class DcToolApplication extends Application {

    private static final Logger Log = LoggerFactory.getLogger(DcToolApplication.class);

    // Used to actually open the default browser
    public static HostServices hostServices;

    // allows/disallows application quit
    private static SimpleBooleanProperty disallowQuit = new SimpleBooleanProperty(null, "disallowQuit", false);

    /**
     * Accessor to the whole disallowQuit property
     * @return A SimpleBooleanProperty
     */
    public static SimpleBooleanProperty disallowQuitProperty() {
        // Returning the property, not just its value, lets callers bind to it or add listeners.
        return disallowQuit;
    }

    /**
     * Sets the disallowQuit property. Set it to {@code true} every time the
     * application must inhibit the close.
     *
     * @param disallowed If the user should be prevented from quitting the application.
     */
    public static void setDisallowQuit(boolean disallowed) {
        // Nothing in this class resets the flag, so it stays in force until a caller sets it back
        // to false. It vetoes only the window's close request handled in start.
        disallowQuit.set(disallowed);
    }

    /**
     *  Returns the disallowQuit property.
     *  @return If the user should be prevented from quitting the application.
     */
    public static boolean isDisallowQuit() {
        return disallowQuit.get();
    }

    /**
     * Opens the default browser to
     * given page.
     *
     * @param url The url to open
     */
    public static void openDefaultBrowserTo(String url) {
        // Ignores the request while hostServices is still null, which is the case before init has
        // run.
        if (hostServices != null) {
            hostServices.showDocument(url);
        }
    }

    @Override
    public void init() throws Exception {
        super.init();

        // DcToolContext
        hostServices = getHostServices();
        // The context is switched to GUI mode before its localised bundle is read on the next line
        // and before start shows any scene.
        DcToolContext instance = DcToolContext.getInstance();
        instance.configure(DcToolContext.Mode.GUI);
        // SceneNavigator receives the bundle during init, so it is in place before start calls
        // showFirst.
        SceneNavigator.getInstance().setResourceBundle(instance.getLocalisedTextBundle());

        // tabs for the standard main menu
        // fxml, controller with tester, components and captions for each tab as argument
        SmartTab.registerFactories(
            new DcSmartTabFactory("home", "/gui/tab-main.fxml")
                .withImage("/gui/images/tab-icons/home-18px.png")
                .withLocalisedText("tab_main_text")
                .withLocalisedInitialDescription("home_msg_description")
            ,
            new DcSmartTabFactory("home", "/gui/tab-dc-owner.fxml", TabDcOwnerController.INSTANCE_TESTER)
                .withImage("/gui/images/tab-icons/dc-owner-18px.png")
                .withLocalisedText("tab_dc_owner_text")
                .withLocalisedInitialTitle("tab_dc_owner_info_title")
                .withLocalisedInitialDescription("tab_dc_owner_info_description")
            ,
            new DcSmartTabFactory("home", "/gui/tab-dc-upgrade.fxml", TabDcUpgradeController.INSTANCE_TESTER)
                .withImage("/gui/images/tab-icons/dc-upgrade-18px.png")
                .withLocalisedText("tab_dc_upgrade_text")
                .withLocalisedInitialTitle("tab_dc_upgrade_info_title")
                .withLocalisedInitialDescription("tab_dc_upgrade_info_description")
            ,
            new DcSmartTabFactory("home", "/gui/tab-dc-radio.fxml", TabDcRadioController.INSTANCE_TESTER)
                .withImage("/gui/images/tab-icons/dc-radio-18px.png")
                .withLocalisedText("tab_dc_radio_text")
                .withLocalisedInitialTitle("tab_dc_radio_info_title")
                .withLocalisedInitialDescription("tab_dc_radio_info_description")
            ,
            new DcSmartTabFactory("home", "/gui/tab-dc-dives.fxml", TabDcDivesController.INSTANCE_TESTER)
                .withImage("/gui/images/tab-icons/dc-dives-18px.png")
                .withLocalisedText("tab_dc_dives_text")
                .withLocalisedInitialTitle("tab_dc_dives_info_title")
                .withLocalisedInitialDescription("tab_dc_dives_info_description")
            ,
            new DcSmartTabFactory("home", "/gui/tab-wpt-radio.fxml", TabWptRadioController.INSTANCE_TESTER)
                .withImage("/gui/images/tab-icons/wpt-radio-18px.png")
                .withLocalisedText("tab_wpt_radio_text")
                .withLocalisedInitialTitle("tab_wpt_radio_info_title")
                .withLocalisedInitialDescription("tab_wpt_radio_info_description")
            ,
            new DcSmartTabFactory("home", "/gui/tab-wpt-led.fxml", TabWptLedController.INSTANCE_TESTER)
                .withImage("/gui/images/tab-icons/wpt-led-18px.png")
                .withLocalisedText("tab_wpt_led_text")
                .withLocalisedInitialTitle("tab_wpt_led_info_title")
                .withLocalisedInitialDescription("tab_wpt_led_info_description")
            ,
            new DcSmartTabFactory("home", "/gui/tab-dc-chartview.fxml", TabDcChartViewController.INSTANCE_TESTER)
                .withImage("/gui/images/tab-icons/dc-chart-18px.png")
                .withLocalisedText("tab_dc_chartview_text")
                .withLocalisedInitialTitle("tab_dc_chartview_info_title")
                .withLocalisedInitialDescription("tab_dc_chartview_info_description")
        );

        // more tabs for military brands
        if (DcToolBuildConst.MILITARY) {
            // These factories are registered in a second call, after the standard set, and only
            // when the build constant is set.
            SmartTab.registerFactories(
                new DcSmartTabFactory("home", "/gui/tab-dc-reports.fxml", TabDcDeviceReportsController.INSTANCE_TESTER)
                    .withImage("/gui/images/tab-icons/dc-reports-18px.png")
                    .withLocalisedText("tab_dc_reports_text")
                    .withLocalisedInitialTitle("tab_dc_reports_info_title")
                    .withLocalisedInitialDescription("tab_dc_reports_info_description")
            );
        }
    }

    @Override
    public void start(Stage stage) throws Exception {
        // main stage config
        stage.setTitle(DcToolBuildConst.NAME + DcToolBuildConst.VERSION);
        // Every close request on the main window goes through handleQuitEvent, which can veto it.
        stage.setOnCloseRequest(ev -> this.handleQuitEvent(ev));

        Log.debug("Application will open main window");
        // The returned panel's controller is cast to WelcomeController below, so the first scene
        // must use that controller. Platform.runLater queues runCheckUpdates for a later pass of
        // the JavaFX thread, after start has returned.
        SceneNavigator.Panel panel = SceneNavigator.getInstance().showFirst(WelcomeController.class, stage);

        // minimal size for this screen, based on the size of the first shown scene
        stage.setMinWidth(stage.getWidth());
        // Width and height are read only after showFirst has sized the stage, so the window cannot
        // be shrunk below the first scene's size.
        stage.setMinHeight(stage.getHeight());

        // trigger update, after everything is initialised
        Platform.runLater(((WelcomeController)panel.controller)::runCheckUpdates);
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        // The context is shut down after the superclass stop hook.
        DcToolContext.getInstance().exit();
    }

    private void handleQuitEvent(WindowEvent event) {

        // Consuming the event keeps the window open. When quitting is allowed, the event is left
        // alone and the window closes normally.
        if (isDisallowQuit()) {
            Log.debug("Quit prevented: application will not quit");
            event.consume();
        } else {
            Log.debug("Quit allowed: application will quit");
        }
    }
}
