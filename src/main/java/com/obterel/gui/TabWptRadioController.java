package com.obterel.gui;

/** WPT radio tab: the channel on which the transmitter sends. */
public final class TabWptRadioController extends TabIntSettingController {
    static final DcSmartTabFactory.Tester INSTANCE_TESTER = DcSmartTabFactory.INSTANCE_FOR_RUNNING_TX;

    public TabWptRadioController() {
        super(c -> c.commands.getRadioChannel(), (c, v) -> c.commands.setRadioChannel(v), 0, 15);
    }
}
