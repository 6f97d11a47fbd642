/*
 * Base of every job that talks to the device: a JavaFX Task that reports its state through the
 * localised text bundle.
 */
package com.obterel.tasks;

import com.obterel.dc.DcResult;

import java.text.MessageFormat;

import javafx.concurrent.Task;

import org.jetbrains.annotations.Nullable;

public abstract class DcTask<T> extends Task<T> {

    /** What the task does to the device. */
    public enum Kind { READ, WRITE, UNKNOWN }

    private final Kind kind;

    protected DcTask(Kind kind) {
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    protected boolean shouldStop() {
        return isCancelled();
    }

    /** Reports a failed command: the device's error code, or a lost link when result is null. */
    protected void updateMessageForError(@Nullable DcResult result) {
        var bundle = DcToolContext.getInstance().getLocalisedTextBundle();
        updateMessage(result == null ? bundle.getString("task_status_msg_err_dc_not_connected")
                : new MessageFormat(bundle.getString("task_status_msg_err_dc_error")).format(new Object[] {result.getErrorCode()}));
    }
}
