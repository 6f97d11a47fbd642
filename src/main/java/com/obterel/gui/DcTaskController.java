/*
 * Base of the screens that run a list of tasks: when the view loads it runs newTask(0),
 * newTask(1), ... one after the other until one returns null or fails, showing their progress and
 * messages. All device tasks run on one background thread, so they never overlap.
 */
package com.obterel.gui;

import com.obterel.tasks.DcTask;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import net.falcioni.lib.javafx.SceneNavigator;

import org.jetbrains.annotations.Nullable;

public abstract class DcTaskController implements Initializable {

    private static final ExecutorService deviceThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "device");
        t.setDaemon(true);
        return t;
    });

    @FXML protected Label statusLabel;
    @FXML protected ProgressBar progressBar;

    /** Runs a task on the device thread. */
    static void execute(Task<?> task) {
        deviceThread.execute(task);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        runFrom(0);
    }

    private void runFrom(int i) {
        final DcTask<?> task = newTask(i);
        if (task == null) {
            tasksDone(true);
            return;
        }
        if (statusLabel != null) statusLabel.textProperty().bind(task.messageProperty());
        if (progressBar != null) progressBar.progressProperty().bind(task.progressProperty());
        task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, e -> {
            unbind();
            if (task.getValue() == null) tasksDone(false);
            else runFrom(i + 1);
        });
        task.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, e -> {
            unbind();
            if (statusLabel != null) statusLabel.setText(String.valueOf(task.getException().getMessage()));
            tasksDone(false);
        });
        execute(task);
    }

    private void unbind() {
        if (statusLabel != null) statusLabel.textProperty().unbind();
        if (progressBar != null) {
            progressBar.progressProperty().unbind();
            progressBar.setProgress(1);
        }
    }

    /** Called on the JavaFX thread when the tasks have ended; ok is false when one failed. */
    protected void tasksDone(boolean ok) {
    }

    @Nullable
    protected abstract DcTask<?> newTask(int i);

    @FXML
    protected void handleBack() {
        SceneNavigator.getInstance().back();
    }
}
