/*
 * Singleton holding what the running tool knows: its mode, locale and texts, the connection to the
 * device with its descriptor or active bootloader, and the update descriptor. Changes to the
 * device are posted as DeviceChangedEvent.
 */
package com.obterel.tasks;

import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcConnection;
import com.obterel.dc.DcEquipmentBase;
import com.obterel.eventbus.DeviceChangedEvent;
import com.obterel.http.RatioSwUpdates;

import java.util.Locale;
import java.util.ResourceBundle;

import net.falcioni.lib.javafx.EventBus;

import org.jetbrains.annotations.NotNull;

public final class DcToolContext {

    public enum Mode { CLI, GUI }

    /** What the connected device can do. */
    public static final class Features {
        public final boolean supportsSetOwnerNameCmd;

        Features(boolean supportsSetOwnerNameCmd) {
            this.supportsSetOwnerNameCmd = supportsSetOwnerNameCmd;
        }
    }

    /**
     * The single instance is built when the class is first used, so the locale and bundle are
     * fixed from then on.
     */
    private static final DcToolContext singleton = new DcToolContext();

    /**
     * The mode is CLI until configure(GUI) is called, and changed() posts events only in GUI mode.
     */
    private Mode mode = Mode.CLI;
    private final ResourceBundle localisedTextBundle;
    private DcConnection dcConnection;
    private DcEquipmentBase dcDescriptor;
    private DcBootloader dcBootloader;
    private RatioSwUpdates updatesDescriptor;

    @NotNull
    public static DcToolContext getInstance() {
        return singleton;
    }

    private DcToolContext() {
        // A language tag in forceLocale, such as "en-US", replaces the JVM default locale for all
        // texts.
        String tag = System.getProperty("forceLocale");
        // Under ResourceBundle's rules, a missing bundle throws MissingResourceException here;
        // because this runs during class initialisation, it surfaces as an
        // ExceptionInInitializerError on first use.
        localisedTextBundle = ResourceBundle.getBundle("LocalisedTextBundle",
                tag != null ? Locale.forLanguageTag(tag) : Locale.getDefault());
    }

    public void configure(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public ResourceBundle getLocalisedTextBundle() {
        return localisedTextBundle;
    }

    /**
     * A new Features is built on each call from the current descriptor. It is false when no
     * descriptor is set, for example while a bootloader is active.
     */
    public Features getFeatures() {
        return new Features(dcDescriptor != null && dcDescriptor.model.bootloader != null
                && dcDescriptor.model.bootloader.isDiveComputer());
    }

    public boolean hasDcConnection() { return dcConnection != null; }
    public DcConnection getDcConnection() { return dcConnection; }
    public void setDcConnection(DcConnection c) { dcConnection = c; changed(); }

    public boolean hasDcDescriptor() { return dcDescriptor != null; }
    public DcEquipmentBase getDcDescriptor() { return dcDescriptor; }
    /**
     * The descriptor and the bootloader exclude each other: setting one clears the other. After an
     * upgrade, setDcDescriptor(device) therefore removes the bootloader state.
     */
    public void setDcDescriptor(DcEquipmentBase d) { dcDescriptor = d; dcBootloader = null; changed(); }

    public boolean hasDcBootloader() { return dcBootloader != null; }
    public DcBootloader getDcBootloader() { return dcBootloader; }
    public void setDcBootloader(DcBootloader b) { dcBootloader = b; dcDescriptor = null; changed(); }

    public boolean hasUpdateDescriptor() { return updatesDescriptor != null; }
    public RatioSwUpdates getUpdatesDescriptor() { return updatesDescriptor; }
    /**
     * Unlike the device setters, storing the update descriptor posts no DeviceChangedEvent.
     */
    public void setUpdatesDescriptor(RatioSwUpdates u) { updatesDescriptor = u; }

    private void changed() {
        if (mode == Mode.GUI) EventBus.getDefault().post(new DeviceChangedEvent());
    }

    /** Releases the device. */
    public void exit() {
        // Only the connection is closed; the fields keep their values.
        if (dcConnection != null) dcConnection.close();
    }
}
