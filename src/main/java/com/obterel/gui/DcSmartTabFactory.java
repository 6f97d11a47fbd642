/*
 * Describes one main-window tab: its group, view, tester, icon and localised texts.
 */
package com.obterel.gui;

import com.obterel.dc.DcBootloader;
import com.obterel.tasks.DcToolContext;

import java.util.ResourceBundle;

import javafx.scene.image.ImageView;

import net.falcioni.lib.javafx.SmartTab;

/**
 * The constructor fixes the group, the FXML and the tester. The with-methods set the optional
 * image and bundle keys and return this for chaining. newTab reads those values again each time it
 * is called.
 */
public final class DcSmartTabFactory implements SmartTab.Factory {

    /** Decides whether the tab fits the connected device. */
    public interface Tester {
        boolean shouldAdd();
    }

    /** A running dive computer, identified by its descriptor. */
    static final Tester INSTANCE_FOR_RUNNING_DC = () -> {
        DcToolContext c = DcToolContext.getInstance();
        // Without a descriptor neither tester passes. With one, a model whose bootloader is WPT
        // counts as a transmitter and any other model as a dive computer, so the two testers never
        // both pass.
        return c.hasDcDescriptor() && c.getDcDescriptor().model.bootloader != DcBootloader.WPT;
    };

    /** A running transmitter. */
    static final Tester INSTANCE_FOR_RUNNING_TX = () -> {
        DcToolContext c = DcToolContext.getInstance();
        return c.hasDcDescriptor() && c.getDcDescriptor().model.bootloader == DcBootloader.WPT;
    };

    private final String group;
    private final String fxml;
    private final Tester tester;
    private String image, textKey, titleKey, descriptionKey;

    public DcSmartTabFactory(String group, String fxml) {
        // With no tester given, the tab is always added.
        this(group, fxml, () -> true);
    }

    public DcSmartTabFactory(String group, String fxml, Tester tester) {
        this.group = group;
        this.fxml = fxml;
        this.tester = tester;
    }

    public DcSmartTabFactory withImage(String path) { image = path; return this; }
    public DcSmartTabFactory withLocalisedText(String key) { textKey = key; return this; }
    public DcSmartTabFactory withLocalisedInitialTitle(String key) { titleKey = key; return this; }
    public DcSmartTabFactory withLocalisedInitialDescription(String key) { descriptionKey = key; return this; }

    @Override public String getGroup() { return group; }
    @Override public String getFxml() { return fxml; }
    /**
     * The tester runs on every call, so the answer follows the context's current descriptor.
     */
    @Override public boolean shouldAdd() { return tester.shouldAdd(); }

    @Override
    public SmartTab newTab() {
        ResourceBundle b = DcToolContext.getInstance().getLocalisedTextBundle();
        // A key left unset passes null, which DcSmartTab turns into an empty text. A set key that
        // is missing from the bundle makes ResourceBundle.getString throw
        // MissingResourceException.
        DcSmartTab tab = new DcSmartTab(titleKey == null ? null : b.getString(titleKey),
                descriptionKey == null ? null : b.getString(descriptionKey));
        if (textKey != null) tab.setText(b.getString(textKey));
        // Class.getResource resolves a path without a leading "/" relative to this class's
        // package.
        if (image != null) tab.setGraphic(new ImageView(getClass().getResource(image).toExternalForm()));
        // Tabs are made not closable, so the user cannot remove them from the main window.
        tab.setClosable(false);
        return tab;
    }
}
