package com.bratator.heat.modbus;

import android.app.Application;

import com.bratator.heat.DeviceInfo;
import com.bratator.heat.data.FileManager;
import com.bratator.heat.openSdkPackaging.openSdkPackaging;

import java.util.ArrayList;

public class MyApplication extends Application {
    public static ArrayList<DeviceInfo> DeviceList;
    public static DeviceInfo selectedDevice;
    public static String selectDeviceMac, selectDeviceName;
    // Last register block read from the selected device (the 51-byte reply fits).
    public static byte[] ret = new byte[64];

    @Override
    public void onCreate() {
        super.onCreate();
        FileManager.init(this);
        openSdkPackaging.init(this);
    }

    /**
     * Modbus CRC-16 (polynomial 0xA001, start 0xFFFF) over the first len bytes. The low byte goes
     * first on the wire.
     */
    public static int Modbus_CRC16(byte[] buf, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= buf[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc;
    }
}
