package com.obterel.gui;

/** DC radio tab: the channel on which the dive computer listens to its transmitter. */
public final class TabDcRadioController extends TabIntSettingController {
    static final DcSmartTabFactory.Tester INSTANCE_TESTER = DcSmartTabFactory.INSTANCE_FOR_RUNNING_DC;

    public TabDcRadioController() {
        super(c -> c.commands.getRadioChannel(), (c, v) -> c.commands.setRadioChannel(v), 0, 15);
    }
}
