/*
 * Shows facts about the connected dive computer (model, firmware version and language, serial
 * number, port, picture) and an optional tool title and description in a shared info panel. The
 * panel is refreshed by update() at FXML initialisation and again on every DeviceChangedEvent from
 * the default EventBus. Data comes from the DcToolContext singleton when a connection exists, or
 * from the saved DcOfflineContext in builds with the MILITARY flag. Any injected label or image
 * may be absent from a layout, so every write is guarded by a null check. Tool text is either set
 * once or bound to a property; the two styles must not be mixed while a binding is active.
 */
package com.obterel.gui;

import com.obterel.DcToolBuildConst;
import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcLanguage;
import com.obterel.eventbus.DeviceChangedEvent;
import com.obterel.tasks.DcOfflineContext;
import com.obterel.tasks.DcToolContext;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import net.falcioni.lib.javafx.EventBus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DeviceInfoController implements Initializable
{

    @FXML private ImageView dcImage;
    @FXML private Label dcModel;
    @FXML private Label dcVersion;
    @FXML private Label dcSerial;
    @FXML private Label dcPort;
    @FXML private Label toolTitle;
    @FXML private Label toolDescription;


    // Refreshes the shown info whenever the device changes.
    public DeviceInfoController()
    {
        // Registered before FXML injection, so an early event runs update() against null fields,
        // which the null guards tolerate.
        EventBus.getDefault().register(event -> update(), DeviceChangedEvent.class);
    }


    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        update();
    }


    /**
     * An empty or null title hides the label but leaves its previous text in place. Throws while
     * bindToolTitle is active, because JavaFX rejects setText on a bound property; call
     * unbindToolTitle first.
     */
    void setToolTitle(@Nullable String s)
    {
        if (toolTitle != null)
        {
            if (s == null || s.isEmpty())
            {
                toolTitle.setVisible(false);
            }
            else
            {
                toolTitle.setText(s);
                toolTitle.setVisible(true);
            }
        }
    }


    void setToolDescription(@Nullable String s)
    {
        if (toolDescription != null)
        {
            if (s == null || s.isEmpty())
            {
                toolDescription.setVisible(false);
            }
            else
            {
                toolDescription.setText(s);
                toolDescription.setVisible(true);
            }
        }
    }


    /**
     * Visibility follows the property: an empty string hides the label, any other text shows it.
     */
    void bindToolTitle(@NotNull StringProperty stringProperty)
    {
        if (toolTitle != null)
        {
            toolTitle.textProperty().bind(stringProperty);
            toolTitle.visibleProperty().bind(stringProperty.isNotEmpty());
        }
    }


    /**
     * Releases both bindings; the label keeps the last text and visibility it had.
     */
    void unbindToolTitle()
    {
        if (toolTitle != null)
        {
            toolTitle.textProperty().unbind();
            toolTitle.visibleProperty().unbind();
        }
    }


    void bindToolDescription(@NotNull StringProperty stringProperty)
    {
        if (toolDescription != null)
        {
            toolDescription.textProperty().bind(stringProperty);
            toolDescription.visibleProperty().bind(stringProperty.isNotEmpty());
        }
    }

    void unbindToolDescription()
    {
        if (toolDescription != null)
        {
            toolDescription.textProperty().unbind();
            toolDescription.visibleProperty().unbind();
        }
    }

    /**
     * Runs on construction-time events and in initialize, so it must be safe to call repeatedly;
     * it overwrites every present field each time.
     */
    void update()
    {
        DcToolContext context = DcToolContext.getInstance();

        if (context.hasDcConnection())
        {
            // Connected.
            ResourceBundle bundle = context.getLocalisedTextBundle();
            String versionFormat, serialFormat, portFormat;

            String model;
            String ver;
            String lang;
            String serial;
            // Read before the branches because hasDcConnection() guarantees a connection even when
            // no descriptor or bootloader was identified.
            String port = context.getDcConnection().getPortName();
            Image image;

            if (context.hasDcDescriptor())
            {
                DcEquipmentBase dcDescriptor = context.getDcDescriptor();
                model = dcDescriptor.model.commonName;
                ver = dcDescriptor.firmwareVersion.toString();
                // A null language selects the version pattern without a language part below.
                lang = dcDescriptor.language == DcLanguage.Unknown ? null : dcDescriptor.language.languageName;
                serial = dcDescriptor.serialNumber.toString();
                image = DcImageLoader.getImageForModel(dcDescriptor.model);
            }
            else if (context.hasDcBootloader())
            {
                // Bootloader.
                DcBootloader bootloader = context.getDcBootloader();
                model = bootloader.commonName;
                // A bootloader cannot report firmware or serial, so both show the localised
                // unreadable text while model and picture come from the bootloader.
                ver = bundle.getString("subpanel_dc_info_unreadable");
                lang = null;
                serial = bundle.getString("subpanel_dc_info_unreadable");
                image = DcImageLoader.getImageForBootloader(bootloader);
            }
            else
            {
                // Unknown.
                model = bundle.getString("subpanel_dc_info_unreadable");
                ver = bundle.getString("subpanel_dc_info_unreadable");
                lang = null;
                serial = bundle.getString("subpanel_dc_info_unreadable");
                image = DcImageLoader.getImage("dc");
            }

            // [MODEL] [DC IMAGE]
            if (dcModel != null)
                dcModel.setText(model);

            if (dcVersion != null)
            {
                // Version [VERSION] ([LANGUAGE])
                // Version [VERSION]
                versionFormat = bundle.getString(lang != null ? "subpanel_dc_info_firmware_ver_lang" : "subpanel_dc_info_firmware_ver");
                // Both arguments are always passed; MessageFormat ignores an argument the chosen
                // pattern does not reference, so a null lang with the plain pattern yields just
                // the version.
                dcVersion.setText(new MessageFormat(versionFormat).format(new Object[] {ver, lang}));
            }

            if (dcSerial != null)
            {
                // Serial Number [SERIAL]
                serialFormat = bundle.getString("subpanel_dc_info_serial_nr");
                dcSerial.setText(new MessageFormat(serialFormat).format(new Object[] {serial}));
            }

            if (dcPort != null)
            {
                // Connected on port [PORT]
                portFormat = bundle.getString("subpanel_dc_info_conn_port");
                dcPort.setText(new MessageFormat(portFormat).format(new Object[] {port}));
            }

            if (dcImage != null)
                dcImage.setImage(image);
        }
        else
        {
            // Not connected.
            if (DcToolBuildConst.MILITARY)
            {
                // Show saved info.
                updateOffline();
            }
            else
            {
                // Dashes and a cleared image mark the disconnected state in builds without saved
                // info.
                if (dcModel != null)
                    dcModel.setText("-");
                if (dcVersion != null)
                    dcVersion.setText("-");
                if (dcSerial != null)
                    dcSerial.setText("-");
                if (dcPort != null)
                    dcPort.setText("-");
                if (dcImage != null)
                    dcImage.setImage(null);
            }
        }
    }

    /**
     * Does nothing when no offline context exists, leaving the panel showing whatever it last
     * displayed. The tool bundle is still taken from DcToolContext.
     */
    void updateOffline()
    {
        DcOfflineContext context = DcOfflineContext.getInstance();
        if (context != null)
        {
            DcToolContext toolContext = DcToolContext.getInstance();

            ResourceBundle bundle = toolContext.getLocalisedTextBundle();
            String versionFormat, serialFormat;

            DcEquipmentBase dcDescriptor = context.getDcDescriptor("");
            String lang = dcDescriptor.language == DcLanguage.Unknown ? null : dcDescriptor.language.languageName;

            // [MODEL] [DC IMAGE]
            if (dcModel != null)
                dcModel.setText(dcDescriptor.model.commonName);

            if (dcVersion != null)
            {
                // Version [VERSION] ([LANGUAGE])
                // Version [VERSION]
                versionFormat = bundle.getString(lang != null ? "subpanel_dc_info_firmware_ver_lang" : "subpanel_dc_info_firmware_ver");
                // Same two-argument pattern choice as in update(), using the saved descriptor.
                dcVersion.setText(new MessageFormat(versionFormat).format(new Object[] {dcDescriptor.firmwareVersion.toString(), lang}));
            }

            if (dcSerial != null)
            {
                // Serial Number [SERIAL]
                serialFormat = bundle.getString("subpanel_dc_info_serial_nr");
                dcSerial.setText(new MessageFormat(serialFormat).format(new Object[] {dcDescriptor.serialNumber.toString()}));
            }

            // Not connected
            if (dcPort != null)
                dcPort.setText(bundle.getString("subpanel_dc_info_not_connected"));

            if (dcImage != null)
                dcImage.setImage(DcImageLoader.getImageForModel(dcDescriptor.model));
        }
    }

}
