package com.bratator.heat;

/**
 * RF thermostats (hardware 0x80-0x8f) have the general parameters.
 */
public class AdvanceSettingRF extends AdvanceSettingGeneral {
}
