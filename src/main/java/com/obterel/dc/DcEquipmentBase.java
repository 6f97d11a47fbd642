/*
 * What a device reports about itself: model, firmware version, serial number and language.
 */
package com.obterel.dc;

import org.jetbrains.annotations.NotNull;

/**
 * DcConnection.getEquipmentInfo builds this from the four space-separated fields of the INFO
 * answer. Every field is final and set once in the constructor, so an instance can be kept after
 * its connection closes.
 */
public class DcEquipmentBase {
    @NotNull public final DcModel model;
    @NotNull public final DcVersion firmwareVersion;
    @NotNull public final DcSerialNumber serialNumber;
    @NotNull public final DcLanguage language;

    public DcEquipmentBase(@NotNull DcModel model, @NotNull DcVersion firmwareVersion,
                           @NotNull DcSerialNumber serialNumber, @NotNull DcLanguage language) {
        this.model = model;
        this.firmwareVersion = firmwareVersion;
        this.serialNumber = serialNumber;
        this.language = language;
    }
}
