/*
 * Bootloaders of the dive computer (DC) and transmitter (TX) families; the ID is what the device
 * reports while its bootloader is active.
 */
package com.obterel.dc;

import org.jetbrains.annotations.Nullable;

public enum DcBootloader {
    IX3M(1, "Ratio\u00AE iX3M GPS", true),
    IX3M_PRO(2, "Ratio\u00AE iX3M Pro", true),
    IDIVE(3, "Ratio\u00AE iDive", true),
    IDIVE_HD(4, "Ratio\u00AE iDiveColor", true),
    IX3M_2021(5, "Ratio\u00AE iX3M 2021 GPS", true),
    IX3M_2021_PRO(6, "Ratio\u00AE iX3M 2021 PRO", true),
    IX3M_2(7, "Ratio\u00AE iX3M 2 GPS", true),
    IX3M_2_PRO(8, "Ratio\u00AE iX3M 2", true),
    WPT(16, "Ratio\u00AE Wireless TX", false);

    public final int id;
    public final String commonName;
    private final boolean diveComputer;

    DcBootloader(int id, String commonName, boolean diveComputer) {
        this.id = id;
        this.commonName = commonName;
        this.diveComputer = diveComputer;
    }

    public boolean isDiveComputer() {
        return diveComputer;
    }

    @Nullable
    public static DcBootloader parse(int id) {
        for (DcBootloader b : values()) if (b.id == id) return b;
        return null;
    }
}
