/*
 * Firmware version, encoded by the device as the decimal number MmmBBBBB (major, minor, build):
 * 50109016 is 5.1.9016.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;

public final class DcVersion implements Comparable<DcVersion> {
    private final long code;

    private DcVersion(long code) {
        this.code = code;
    }

    /**
     * Surrounding whitespace is trimmed, so " 50109016 " parses as 50109016. Non-numeric text
     * throws NumberFormatException, which getEquipmentInfo catches as a RuntimeException.
     */
    @NotNull
    public static DcVersion decode(@NotNull String code) {
        return new DcVersion(Long.parseLong(code.trim()));
    }

    public long encode() {
        return code;
    }

    @Override
    public int compareTo(@NotNull DcVersion o) {
        // Ordering by the raw code ranks major above minor above build. For example, 50200000
        // (5.2.0) sorts after 50199999 (5.1.99999).
        return Long.compare(code, o.code);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DcVersion && ((DcVersion) o).code == code;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(code);
    }

    @Override
    public String toString() {
        // For 50109016: 50109016 / 10000000 = 5, 50109016 / 100000 % 100 = 1, and 50109016 %
        // 100000 = 9016, giving "5.1.9016". The build is not zero-padded, so 50100042 prints as
        // "5.1.42".
        return (code / 10000000) + "." + (code / 100000 % 100) + "." + (code % 100000);
    }
}
