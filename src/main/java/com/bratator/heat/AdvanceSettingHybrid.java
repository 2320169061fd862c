package com.bratator.heat;

/**
 * Hybrid / fan-coil thermostats: osv is shown as dhp, dly is added, so registers 2..7 are written.
 */
public class AdvanceSettingHybrid extends AdvanceSettingGeneral {
    public AdvanceSettingHybrid() {
        layout = R.layout.advance_setting_hybrid;
        regCount = 6;
    }
}
