package com.obterel.gui;

/** WPT LED tab: the brightness of the transmitter's LED, 0 (off) to 100. */
public final class TabWptLedController extends TabIntSettingController {
    static final DcSmartTabFactory.Tester INSTANCE_TESTER = DcSmartTabFactory.INSTANCE_FOR_RUNNING_TX;

    public TabWptLedController() {
        super(c -> c.commands.getLedBrightness(), (c, v) -> c.commands.setLedBrightness(v), 0, 100);
    }
}
