/*
 * Lists the supported dive computer and wireless transmitter models, each with a numeric ID,
 * display name, bootloader (null when none) and pin code index. A static map built from values()
 * when the enum loads serves the lookups: parse returns null for an unknown ID, parseOrFail throws
 * DcModelException instead, and parseTxOrFail adds the 0x2000 transmitter offset before calling
 * parseOrFail. toString gives the display name, and canUpdate is true only when a bootloader is
 * set.
 */
package com.obterel.dc;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dive computer models (CPU firmware model).
 * Each model is bound to its bootloader, if any.
 */
public enum DcModel {
    /**
     * IDs must be unique across constants, since the lookup map keeps one model per ID; the pin
     * code index, in contrast, repeats across models and families.
     */
    IX3M_GPS_PRO (0x21,"Ratio\u00AE iX3M GPS PRO",  DcBootloader.IX3M, 7),
    IX3M_GPS_EASY(0x22,"Ratio\u00AE iX3M GPS EASY", DcBootloader.IX3M, 3),
    IX3M_GPS_DEEP(0x23,"Ratio\u00AE iX3M GPS DEEP", DcBootloader.IX3M, 4),
    IX3M_GPS_TECH(0x24,"Ratio\u00AE iX3M GPS TECH+",DcBootloader.IX3M, 5),
    IX3M_GPS_REB (0x25,"Ratio\u00AE iX3M GPS REB",  DcBootloader.IX3M, 6),
    IX3M_GPS_FANCY(0x26,"Ratio\u00AE iX3M GPS FANCY",  DcBootloader.IX3M, 2),
    IX3M_PRO_FANCY (0x31,"Ratio\u00AE iX3M Pro FANCY",   DcBootloader.IX3M_PRO, 2),
    IX3M_PRO_EASY (0x32,"Ratio\u00AE iX3M Pro EASY",   DcBootloader.IX3M_PRO, 3),
    IX3M_PRO_PRO  (0x33,"Ratio\u00AE iX3M Pro PRO",    DcBootloader.IX3M_PRO, 4),
    IX3M_PRO_DEEP (0x34,"Ratio\u00AE iX3M Pro DEEP",   DcBootloader.IX3M_PRO, 5),
    IX3M_PRO_TECH (0x35,"Ratio\u00AE iX3M Pro TECH+",  DcBootloader.IX3M_PRO, 7),
    IX3M_PRO_REB  (0x36,"Ratio\u00AE iX3M Pro REB",    DcBootloader.IX3M_PRO, 9),
    IDIVE_FREE(0x40,"Ratio\u00AE iDive FREE",  DcBootloader.IDIVE, 1),
    IDIVE_FANCY(0x41,"Ratio\u00AE iDive FANCY", DcBootloader.IDIVE, 2),
    IDIVE_EASY(0x42,"Ratio\u00AE iDive EASY", DcBootloader.IDIVE, 3),
    IDIVE_PRO(0x43,"Ratio\u00AE iDive PRO",  DcBootloader.IDIVE, 4),
    IDIVE_DEEP(0x44,"Ratio\u00AE iDive DEEP", DcBootloader.IDIVE, 5),
    IDIVE_TECH(0x45,"Ratio\u00AE iDive TECH+",DcBootloader.IDIVE, 7),
    IDIVE_REB(0x46,"Ratio\u00AE iDive REB",  DcBootloader.IDIVE, 9),
    IDIVEHD_FREE(0x50,"Ratio\u00AE iDiveColor FREE",  DcBootloader.IDIVE_HD, 1),
    IDIVEHD_FANCY(0x51,"Ratio\u00AE iDiveColor FANCY", DcBootloader.IDIVE_HD, 2),
    IDIVEHD_EASY(0x52,"Ratio\u00AE iDiveColor EASY", DcBootloader.IDIVE_HD, 3),
    IDIVEHD_PRO(0x53,"Ratio\u00AE iDiveColor PRO",  DcBootloader.IDIVE_HD, 4),
    IDIVEHD_DEEP(0x54,"Ratio\u00AE iDiveColor DEEP", DcBootloader.IDIVE_HD, 5),
    IDIVEHD_TECH(0x55,"Ratio\u00AE iDiveColor TECH+",DcBootloader.IDIVE_HD, 7),
    IDIVEHD_REB(0x56,"Ratio\u00AE iDiveColor REB",  DcBootloader.IDIVE_HD, 9),
    IX3M_2021_GPS_FANCY(0x60,"Ratio\u00AE iX3M 2021 GPS FANCY", DcBootloader.IX3M_2021, 2),
    IX3M_2021_GPS_EASY (0x61,"Ratio\u00AE iX3M 2021 GPS EASY", DcBootloader.IX3M_2021, 3),
    IX3M_2021_GPS_PRO  (0x62,"Ratio\u00AE iX3M 2021 GPS PRO",  DcBootloader.IX3M_2021, 7),
    IX3M_2021_GPS_DEEP (0x63,"Ratio\u00AE iX3M 2021 GPS DEEP", DcBootloader.IX3M_2021, 4),
    IX3M_2021_GPS_TECH (0x64,"Ratio\u00AE iX3M 2021 GPS TECH+",DcBootloader.IX3M_2021, 5),
    IX3M_2021_GPS_REB  (0x65,"Ratio\u00AE iX3M 2021 GPS REB",  DcBootloader.IX3M_2021, 6),
    IX3M_2021_PRO_FANCY(0x70,"Ratio\u00AE iX3M 2021 PRO FANCY", DcBootloader.IX3M_2021_PRO, 2),
    IX3M_2021_PRO_EASY (0x71,"Ratio\u00AE iX3M 2021 PRO EASY", DcBootloader.IX3M_2021_PRO, 3),
    IX3M_2021_PRO_PRO  (0x72,"Ratio\u00AE iX3M 2021 PRO PRO",  DcBootloader.IX3M_2021_PRO, 4),
    IX3M_2021_PRO_DEEP (0x73,"Ratio\u00AE iX3M 2021 PRO DEEP", DcBootloader.IX3M_2021_PRO, 5),
    IX3M_2021_PRO_TECH (0x74,"Ratio\u00AE iX3M 2021 PRO TECH+",DcBootloader.IX3M_2021_PRO, 7),
    IX3M_2021_PRO_REB  (0x75,"Ratio\u00AE iX3M 2021 PRO REB",  DcBootloader.IX3M_2021_PRO, 9),
    /**
     * Constant names and display names can differ: IX3M_2_GPS_FANCY shows as GAUGE, and toString
     * returns this display name.
     */
    IX3M_2_GPS_FANCY(0x90,"Ratio\u00AE iX3M 2 GPS GAUGE",      DcBootloader.IX3M_2, 2),
    IX3M_2_GPS_EASY(0x91,"Ratio\u00AE iX3M 2 GPS EASY",       DcBootloader.IX3M_2, 3),
    IX3M_2_GPS_PRO(0x92,"Ratio\u00AE iX3M 2 GPS PRO",        DcBootloader.IX3M_2, 7),
    IX3M_2_GPS_DEEP(0x93,"Ratio\u00AE iX3M 2 GPS DEEP",       DcBootloader.IX3M_2, 4),
    IX3M_2_GPS_TECH(0x94,"Ratio\u00AE iX3M 2 GPS TECH+",      DcBootloader.IX3M_2, 5),
    IX3M_2_GPS_REB(0x95,"Ratio\u00AE iX3M 2 GPS REB",        DcBootloader.IX3M_2, 6),
    IX3M_2_GPS_ME(0x96,"Ratio\u00AE iX3M 2 GPS ME",         DcBootloader.IX3M_2, 8),
    /**
     * IDs from here on, 0x100 to 0x105, no longer fit in one byte; id is held as an int.
     */
    IX3M_2_PRO_FANCY(  0x100,"Ratio\u00AE iX3M 2 GAUGE",            DcBootloader.IX3M_2_PRO, 2),
    IX3M_2_PRO_EASY(  0x101,"Ratio\u00AE iX3M 2 EASY",             DcBootloader.IX3M_2_PRO, 3),
    IX3M_2_PRO_PRO(  0x102,"Ratio\u00AE iX3M 2 PRO",              DcBootloader.IX3M_2_PRO, 4),
    IX3M_2_PRO_DEEP(  0x103,"Ratio\u00AE iX3M 2 DEEP",             DcBootloader.IX3M_2_PRO, 5),
    IX3M_2_PRO_TECH(  0x104,"Ratio\u00AE iX3M 2 TECH+",            DcBootloader.IX3M_2_PRO, 7),
    IX3M_2_PRO_REB(  0x105,"Ratio\u00AE iX3M 2 REB",              DcBootloader.IX3M_2_PRO, 9),
    /**
     * SEAC_JACK and SEAC_GURU pass a null bootloader, so canUpdate is false for them.
     */
    SEAC_JACK(  0x1000,"Seac\u00AE Jack",                   null, 1),
    SEAC_GURU(  0x1002,"Seac\u00AE Guru",                   null, 3),
    /**
     * Transmitters sit 0x2000 above the ID that parseTxOrFail receives: 0x10 maps to WPT_V1 and
     * 0x20 to SEAC_WPT_V1.
     */
    WPT_V1(0x2010,"Ratio\u00AE Wireless TX",     DcBootloader.WPT, 0),
    SEAC_WPT_V1(0x2020,"Seac\u00AE Wireless TX",       DcBootloader.WPT, 0);


    public final int id;
    public final String commonName;
    public final DcBootloader bootloader;
    public final int pincodeIndex;

    /**
     * Filled once in the static block below, which runs after every constant exists; with a
     * duplicate ID the later constant would replace the earlier one.
     */
    private final static HashMap<Integer,DcModel> map = new HashMap<>();
    static {
        for (DcModel dcModel : DcModel.values()) {
            map.put(dcModel.id, dcModel);
        }
    }

    @Nullable
    public static DcModel parse(int id) {
        // The int is boxed for HashMap.get; an ID absent from the map gives null, not an
        // exception.
        return map.get(id);
    }

    @NotNull
    public static DcModel parseOrFail(int id) {
        DcModel r = map.get(id);
        if (r != null) return r;
        // The ID is printed in decimal, so 0x21 appears as 33.
        throw new DcModelException("Invalid equipment model ID = "+id);
    }

    /**
     * An unknown transmitter ID throws with the offset value in the message, for example 5 is
     * reported as 8197.
     */
    @NotNull
    public static DcModel parseTxOrFail(int id) {
        // wireless transmitter IDs are offset by 0x2000
        return parseOrFail(0x2000+id);
    }

    DcModel(int id, @NotNull String commonName, DcBootloader bootloader,  int pincodeIndex) {
        this.id = id;
        this.commonName = commonName;
        this.bootloader = bootloader;
        this.pincodeIndex = pincodeIndex;
    }

    @Override public String toString() {
        return commonName;
    }

    /**
     * Returns true if is able to update firmware.
     * @return true if supports bootloader
     */
    public boolean canUpdate() {
        return bootloader != null;
    }
}
