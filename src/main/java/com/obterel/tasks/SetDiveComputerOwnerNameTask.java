/*
 * Writes the owner name to the dive computer and returns the name written.
 */
package com.obterel.tasks;

import com.obterel.dc.DcConnection;

import org.jetbrains.annotations.NotNull;

public class SetDiveComputerOwnerNameTask extends DeviceTask<String> {
    private final String name;

    public SetDiveComputerOwnerNameTask(@NotNull String name) {
        super(Kind.WRITE, (DcConnection c) -> c.commands.setOwnerName(name),
                DcToolContext.getInstance().getLocalisedTextBundle().getString("task_status_msg_ok_saved"));
        this.name = name;
    }

    @Override
    protected String call() {
        return super.call() != null ? name : null;
    }
}
