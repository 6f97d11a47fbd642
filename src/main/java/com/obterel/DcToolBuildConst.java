/*
 * Holds the edition names and version strings chosen at compile time: NAME and VERSION take the
 * military values when MILITARY is true, else the tester values when BUILD_FOR_TESTERS is true,
 * else the defaults.
 */
package com.obterel;

/**
 * Containing constants to be used by customizing a building
 */
public class DcToolBuildConst {
    /**
     * Military Edition flag
     */
    public final static Boolean MILITARY = false;
    public final static String  NAME_VMILITARY = "Ratio Toolbox Military Edition ";
    public final static String  VERSION_VMILITARY = "1.0.0";
    /**
     * Tester Box Edition flag
     */
    public final static Boolean BUILD_FOR_TESTERS = false;
    public final static String  NAME_DEF  = "Ratio-Toolbox ";
    public final static String  VERSION_DEF = "1.8.8";
    public final static String  NAME_VTEST = "Ratio-Tester Box ";
    public final static String  VERSION_VTEST = "1.8.8";

    /**
     * Final build constants
     */
    public final static String  NAME    = MILITARY ? NAME_VMILITARY :
            (BUILD_FOR_TESTERS ? NAME_VTEST : NAME_DEF);
    /**
     * With both flags false as set here, VERSION resolves to VERSION_DEF, "1.8.8".
     */
    public final static String  VERSION = MILITARY ? VERSION_VMILITARY :
            (BUILD_FOR_TESTERS ? VERSION_VTEST : VERSION_DEF);
}
