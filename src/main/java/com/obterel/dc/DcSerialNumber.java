/*
 * Serial number of a device, shown as a zero-padded eight digit number.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;

public final class DcSerialNumber {
    private final long value;

    private DcSerialNumber(long value) {
        this.value = value;
    }

    @NotNull
    public static DcSerialNumber decode(long value) {
        return new DcSerialNumber(value);
    }

    @Override
    public String toString() {
        return String.format("%08d", value);
    }
}
