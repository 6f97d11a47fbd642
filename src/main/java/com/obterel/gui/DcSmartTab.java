/*
 * A main-window tab with the title and description that the device-info panel shows while it is
 * selected; both start from the factory's localised texts.
 */
package com.obterel.gui;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import net.falcioni.lib.javafx.SmartTab;

public class DcSmartTab extends SmartTab {
    private final String initialTitle;
    private final String initialDescription;
    final StringProperty toolTitle = new SimpleStringProperty("");
    final StringProperty toolDescription = new SimpleStringProperty("");

    DcSmartTab(String initialTitle, String initialDescription) {
        this.initialTitle = initialTitle == null ? "" : initialTitle;
        this.initialDescription = initialDescription == null ? "" : initialDescription;
        resetTool();
    }

    /** Shows the given texts; a null one goes back to the initial text. */
    void setTool(String title, String description) {
        toolTitle.set(title != null ? title : initialTitle);
        toolDescription.set(description != null ? description : initialDescription);
    }

    void resetTool() {
        setTool(null, null);
    }
}
