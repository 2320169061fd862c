package com.bratator.heat.DVconstant;

public class DVConstants {
    // File keys of the saved lists.
    public static final String DEVICE_KEY = "device_list";
    public static final String HISTORY_KEY = "history_list";
    // Keys of the JSON the SDK wrapper returns.
    public static final String CODE = "code";
    public static final String DATA = "data";
}
