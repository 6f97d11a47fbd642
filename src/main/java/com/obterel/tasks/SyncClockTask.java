/*
 * Sets the device clock to the computer's time.
 */
package com.obterel.tasks;

public class SyncClockTask extends DeviceTask<Boolean> {
    public SyncClockTask(String okMessage) {
        super(Kind.WRITE, c -> c.commands.setClock(System.currentTimeMillis() / 1000L), okMessage);
    }

    @Override
    protected Boolean call() {
        return super.call() != null;
    }
}
