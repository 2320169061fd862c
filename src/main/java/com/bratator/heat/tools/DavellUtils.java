/*
 * Shared helpers for the screens. They load the saved device and history lists through
 * FileManager, map SDK states, hardware bytes and error codes to drawables or strings, open the
 * matching control screen, and filter double taps. The click filter keeps its time per instance,
 * so each screen that creates one has its own.
 */
package com.bratator.heat.tools;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.bratator.heat.ControlDeviceGeneral;
import com.bratator.heat.ControlDeviceHybrid;
import com.bratator.heat.DVconstant.DVConstants;
import com.bratator.heat.DeviceInfo;
import com.bratator.heat.R;
import com.bratator.heat.data.FileManager;

import java.util.ArrayList;

public class DavellUtils {
    private static final int MIN_CLICK_DELAY_TIME = 1000;
    private Context mContext;
    // Far enough back that the first click always passes.
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    public DavellUtils(Context context) {
        mContext = context;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DeviceInfo> getDeviceList() {
        // An empty new list stands for both a missing file and a failed read, so callers can add
        // to the result without a null check.
        Object list = FileManager.readObjectFromFile(DVConstants.DEVICE_KEY);
        return list == null ? new ArrayList<DeviceInfo>() : (ArrayList<DeviceInfo>) list;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DeviceInfo> getHistoryList() {
        Object list = FileManager.readObjectFromFile(DVConstants.HISTORY_KEY);
        return list == null ? new ArrayList<DeviceInfo>() : (ArrayList<DeviceInfo>) list;
    }

    /**
     * Takes the strings getDeviceState returns. Any other value, null included, gives the init
     * drawable.
     */
    public int getStateDrawable(String state) {
        if ("LOCAL".equals(state)) {
            return R.drawable.s_local;
        } else if ("OFFLINE".equals(state)) {
            return R.drawable.s_offline;
        }
        return R.drawable.s_init;
    }

    /**
     * Type icon for the hardware byte (reg22 high byte); 0 = no icon.
     */
    public int getType(byte hardByte) {
        // Only the high nibble counts, and masking with 0xF0 also drops the sign bits of a
        // negative byte. For example, 0x85 gives 0x80 (floor heating), 0x43 gives 0x40, and 0x20
        // gives 0.
        int hard = hardByte & 0xF0;
        if (hard == 0x00 || hard == 0x80) {
            return R.drawable.type_floor_heating;
        } else if (hard == 0x40) {
            return R.drawable.type_hot_floor_heating;
        }
        return 0;
    }

    /**
     * Opens the control screen that fits the hardware byte: 0x40-0x4f hybrid, else general.
     */
    public void SwitchUI(byte hardByte) {
        Intent intent = new Intent();
        // Uses the same high-nibble test as getType: 0x4A opens the hybrid screen, while 0x85 or
        // 0x00 opens the general one.
        if ((hardByte & 0xF0) == 0x40) {
            intent.setClass(mContext, ControlDeviceHybrid.class);
        } else {
            intent.setClass(mContext, ControlDeviceGeneral.class);
        }
        mContext.startActivity(intent);
    }

    /**
     * Turns a nonzero SDK code into a message. 0 and any unlisted code fall through to the
     * query-failure text.
     */
    public String SwitchErrorCode(int code) {
        switch (code) {
            case -1:
                return mContext.getString(R.string.probe_list_code_error_1);
            case -2:
                return mContext.getString(R.string.probe_list_code_error_2);
            case -3:
                return mContext.getString(R.string.new_off_line);
            case -4:
                return mContext.getString(R.string.probe_list_code_error_4);
            case -5:
                return mContext.getString(R.string.probe_list_code_error_5);
            case -6:
                return mContext.getString(R.string.probe_list_code_error_6);
            case -7:
                return mContext.getString(R.string.reset);
            case -100:
                return mContext.getString(R.string.time_out);
            default:
                return mContext.getString(R.string.control_device_query_fail);
        }
    }

    /**
     * False for a click less than a second after the last one that passed.
     */
    public boolean isNotFastClick() {
        long now = SystemClock.elapsedRealtime();
        // Example: if a click was accepted at 5000 ms, a tap at 5600 is refused and leaves
        // lastClickTime at 5000, so a tap at 6000 passes.
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            return true;
        }
        return false;
    }
}
