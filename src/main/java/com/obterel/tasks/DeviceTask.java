/*
 * A task that sends one command to the connected device and, on ACK, returns the answer's payload
 * with the given success message. The tab, sync and upgrade jobs are built on it.
 */
package com.obterel.tasks;

import com.obterel.dc.DcConnection;
import com.obterel.dc.DcResult;
import com.obterel.dc.DcResultCode;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class DeviceTask<T> extends DcTask<T> {
    private final Function<DcConnection, DcResult> command;
    private final String okMessage;

    public DeviceTask(Kind kind, Function<DcConnection, DcResult> command, @Nullable String okMessage) {
        super(kind);
        this.command = command;
        this.okMessage = okMessage;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected T call() {
        final DcToolContext context = DcToolContext.getInstance();
        updateMessage(context.getLocalisedTextBundle().getString("task_status_msg_connect_to_dc"));
        updateProgress(-1L, -1L);
        if (shouldStop() || !context.hasDcConnection()) return null;
        try (DcConnection connection = context.getDcConnection()) {
            DcResult result = connection.open() ? command.apply(connection) : null;
            if (result == null || result.getCode() != DcResultCode.ACK) {
                updateMessageForError(result);
                return null;
            }
            if (okMessage != null) updateMessage(okMessage);
            updateProgress(1L, 1L);
            return (T) result.getPayload();
        }
    }
}
