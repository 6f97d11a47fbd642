/*
 * The dives recorded on a device, numbered start to end, with the one chosen for export.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;

public final class DcDiveRange {
    public final int dive;
    public final int start;
    public final int end;

    public DcDiveRange(int dive, int start, int end) {
        this.dive = dive;
        this.start = start;
        this.end = end;
    }

    public boolean isEmpty() {
        return end < start;
    }

    public boolean validateDive(int n) {
        return n >= start && n <= end;
    }

    @NotNull
    public DcDiveRange newRangeForDive(int n) {
        return new DcDiveRange(n, start, end);
    }

    @Override
    public String toString() {
        return "dive " + dive + " of " + start + ".." + end;
    }
}
