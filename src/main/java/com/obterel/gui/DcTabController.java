/*
 * Base of the main-window tabs that edit a setting of the device. Selecting the tab resets the
 * settings and loads them with newLoadTask; the save (or run) button sends them with newSaveTask
 * and is enabled while settingsValidated holds. The status line shows the tasks' messages.
 */
package com.obterel.gui;

import com.obterel.tasks.DcTask;
import com.obterel.tasks.DcToolContext;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import net.falcioni.lib.javafx.ParentTab;

import org.jetbrains.annotations.Nullable;

public abstract class DcTabController<T> implements Initializable {

    /** UPDATE: the button saves the edited settings; RUN: it runs a job on them. */
    public enum Mode { UPDATE, RUN }

    /** The tab's settings: the value loaded from the device and the edited one. */
    protected static final class Settings<T> {
        private T loaded, current;

        public void load(T value) {
            loaded = value;
            current = value;
        }

        public void set(T value) {
            current = value;
        }

        public T get() {
            return current;
        }

        public T getLoaded() {
            return loaded;
        }
    }

    protected final Settings<T> settings = new Settings<>();
    protected final BooleanProperty settingsValidated = new SimpleBooleanProperty(true);
    private final Mode mode;
    private final String runText;

    @ParentTab
    protected DcSmartTab parentTab;

    @FXML protected Button saveButton;
    @FXML protected Label statusLabel;

    protected DcTabController(Class<T> type, T initial, Mode mode, @Nullable String runText) {
        this.mode = mode;
        this.runText = runText;
        settings.load(initial);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        if (parentTab == null) return;
        if (saveButton != null) {
            saveButton.setText(mode == Mode.RUN && runText != null ? runText
                    : DcToolContext.getInstance().getLocalisedTextBundle().getString("subpanel_button_save"));
            saveButton.disableProperty().bind(settingsValidated.not());
            saveButton.setOnAction(e -> save());
        }
        parentTab.setOnSelectionChanged(e -> {
            if (parentTab.isSelected()) {
                resetSettings(getClass());
                load();
            }
        });
    }

    private void load() {
        final DcTask<T> task = newLoadTask();
        if (task == null) return;
        task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, e -> {
            if (task.getValue() != null) {
                settings.load(task.getValue());
                updateControls(task.getValue());
                updateStatus(null, null);
            } else {
                updateStatus(task.getMessage(), "icon.code.ko");
            }
        });
        run(task);
    }

    /** Sends the settings with the save task. */
    void save() {
        final DcTask<T> task = newSaveTask();
        if (task == null) return;
        task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, e -> {
            if (task.getValue() != null && mode == Mode.UPDATE) settings.load(task.getValue());
            updateStatus(task.getMessage(), task.getValue() != null ? "icon.code.ok" : "icon.code.ko");
        });
        run(task);
    }

    private void run(DcTask<T> task) {
        task.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, e ->
                updateStatus(String.valueOf(task.getException().getMessage()), "icon.code.ko"));
        task.messageProperty().addListener((o, old, text) -> updateStatus(text, null));
        DcTaskController.execute(task);
    }

    /** Shows a status text with an icon from DcImageLoader; null clears it. */
    protected void updateStatus(@Nullable String text, @Nullable String icon) {
        if (statusLabel != null) {
            statusLabel.setText(text == null ? "" : text);
            statusLabel.setGraphic(DcImageLoader.getImageView(icon));
        }
    }

    @Nullable protected abstract DcTask<T> newLoadTask();
    @Nullable protected abstract DcTask<T> newSaveTask();
    protected abstract void resetSettings(Class<?> newTabClass);
    protected abstract void updateControls(@Nullable T settings);
}
