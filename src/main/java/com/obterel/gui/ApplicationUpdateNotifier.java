/*
 * Decides once, when constructed, whether a newer release of the application exists, and offers it
 * to the user in a dialog when run. The constructor reads the update descriptor from the shared
 * DcToolContext, parses the built version and the advertised version, and records whether the
 * advertised one is higher. run goes through shouldNotify, which needs both versions and an
 * available update, before askToUpdate shows the dialog. Choosing either button clears
 * notifyUpdate so later runs stay silent, and accepting also opens the download page and quits the
 * application.
 */
package com.obterel.gui;

import com.obterel.DcToolBuildConst;
import com.obterel.http.RatioSwUpdates;
import com.obterel.tasks.DcToolContext;

import de.skuzzle.semantic.Version;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import net.falcioni.lib.javafx.SceneNavigator;

import org.slf4j.LoggerFactory;

public class ApplicationUpdateNotifier implements Runnable {

    /**
     * Both stay null when the context has no descriptor or its software info is null; mayUpdate
     * checks this before askToUpdate dereferences them.
     */
    private Version currentVersion, latestVersion;
    private String latestUrl;
    private boolean updateAvailable, notifyUpdate;

    public ApplicationUpdateNotifier() {

        // In production builds, this should never be true.
        boolean forceUpdate = Boolean.getBoolean("forceApplicationUpdate");
        if (forceUpdate) {
            LoggerFactory.getLogger(ApplicationUpdateNotifier.class)
                .warn("Application always allow updates. Remove forceApplicationUpdate=true from production builds.");
        }

        // Fetch update descriptor data
        DcToolContext context = DcToolContext.getInstance();
        if (context.hasUpdateDescriptor()) {
            final RatioSwUpdates.Info info = context.getUpdatesDescriptor().software.getInfo();
            if (info != null) {
                currentVersion = Version.parseVersion(DcToolBuildConst.VERSION);
                latestVersion = Version.parseVersion(info.version);
                latestUrl = info.url;
                // Comparison follows semantic version order, so a current 1.2.0 against a latest
                // 1.10.0 is negative and counts as an update; forceUpdate makes this true even
                // when the versions are equal or the current one is newer.
                updateAvailable = forceUpdate || currentVersion.compareTo(latestVersion) < 0;
                // Notification is armed only when descriptor info was found; otherwise the field
                // stays false and shouldNotify returns false.
                notifyUpdate = true;
            }
        }
    }

    /**
     * Is versioning data available and an update possible?
     * @return A boolean
     */
    public boolean mayUpdate() {
        return (currentVersion != null) && (latestVersion != null) && updateAvailable;
    }

    /**
     * Should notify update available?
     * @return A boolean
     */
    public boolean shouldNotify() {
        return mayUpdate() && notifyUpdate;
    }

    /**
     * Show dialog and ask user to update
     */
    public void askToUpdate() {

        // no updates in military builds
        if (DcToolBuildConst.MILITARY) {
            // Returning here leaves notifyUpdate set, so shouldNotify keeps reporting true in
            // these builds.
            return;
        }

        ResourceBundle localisedTextBundle = DcToolContext.getInstance().getLocalisedTextBundle();
        SceneNavigator navigator = SceneNavigator.getInstance();

        // The localised pattern receives the latest version as argument 0 and the current version
        // as argument 1.
        MessageFormat messageForm = new MessageFormat(localisedTextBundle.getString("notifier_dialog_text_new_app_available"));
        Object[] messageArguments = new Object[2];
        messageArguments[0] = latestVersion.toString();
        messageArguments[1] = currentVersion.toString();
        String messageText = messageForm.format(messageArguments);

        Alert dialog = new Alert(Alert.AlertType.INFORMATION, messageText,
            new ButtonType(localisedTextBundle.getString("notifier_dialog_button_later"), ButtonBar.ButtonData.CANCEL_CLOSE),
            new ButtonType(localisedTextBundle.getString("notifier_dialog_button_now"),   ButtonBar.ButtonData.OK_DONE));

        dialog.setTitle(localisedTextBundle.getString("notifier_dialog_title_app"));
        dialog.setHeaderText(localisedTextBundle.getString("notifier_dialog_header_app"));
        dialog.initOwner(navigator.getCurrentWindow());

        // showAndWait blocks until the dialog closes. An empty result leaves notifyUpdate set, so
        // a later run asks again.
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            notifyUpdate = false;
            if (result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                DcToolApplication.openDefaultBrowserTo(latestUrl);
                SceneNavigator.getInstance().quit();
            }
        }
    }

    @Override
    public void run() {
        // This method does not check the build flag itself; askToUpdate returns early in military
        // builds.
        if (shouldNotify()) {
            askToUpdate();
        }
    }
}
