/*
 * Builds JSON request strings for the WifiSdk calls and parses their JSON answers. Callers get
 * back DeviceInfo lists, plain strings, or a small JsonObject that carries the answer's code. Each
 * answer is parsed with JsonParser and read by field name, so an answer that lacks an expected
 * field throws. init has to start the SDK first, and MyApplication.onCreate does this.
 */
package com.bratator.heat.openSdkPackaging;

import android.content.Context;

import com.bratator.heat.DVconstant.DVConstants;
import com.bratator.heat.DeviceInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import wifisdk.WifiSdk;

/**
 * The app's glue over the LAN SDK. The SDK takes and gives JSON strings; this class turns its
 * answers into the app's types.
 */
public class openSdkPackaging {

    /**
     * The context is not used; this call only starts the SDK.
     */
    public static void init(Context context) {
        WifiSdk.start();
    }

    /**
     * A nonzero code gives an empty list, the same result as finding no devices. Password and
     * subdevice are not in the answer, so they stay null and 0, and the hardware value lands in
     * type.
     */
    public static ArrayList<DeviceInfo> probeList() {
        ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
        JsonObject out = JsonParser.parseString(WifiSdk.probe()).getAsJsonObject();
        if (out.get("code").getAsInt() != 0) {
            return list;
        }
        for (JsonElement e : out.getAsJsonArray("devices")) {
            JsonObject o = e.getAsJsonObject();
            DeviceInfo info = new DeviceInfo();
            info.setMac(o.get("mac").getAsString());
            info.setName(o.get("name").getAsString());
            info.setKey(o.get("key").getAsString());
            info.setLock(o.get("lock").getAsInt());
            info.setType(o.get("hardware").getAsInt());
            list.add(info);
        }
        return list;
    }

    /**
     * Only mac and key are sent; name, lock and type stay on the app side.
     */
    public static void addDevice(DeviceInfo info) {
        JsonObject in = new JsonObject();
        in.addProperty("mac", info.getMac());
        in.addProperty("key", info.getKey());
        WifiSdk.addDevice(in.toString());
    }

    /** {"code": int, "data": hex reply, only when code is 0} */
    public static JsonObject passThrough(String mac, String hex) {
        JsonObject in = new JsonObject();
        in.addProperty("mac", mac);
        in.addProperty("data", hex);
        JsonObject out = JsonParser.parseString(WifiSdk.send(in.toString())).getAsJsonObject();
        JsonObject ret = new JsonObject();
        // data is copied only on success, so callers must check code before reading it.
        int code = out.get("code").getAsInt();
        ret.addProperty(DVConstants.CODE, code);
        if (code == 0) {
            ret.addProperty(DVConstants.DATA, out.get("data").getAsString());
        }
        return ret;
    }

    /** "LOCAL", "OFFLINE" or "UNKNOWN" */
    public static String getDeviceState(String mac) {
        return JsonParser.parseString(WifiSdk.state(mac)).getAsJsonObject().get("state").getAsString();
    }

    public static String getDeviceFirmware(String mac) {
        return JsonParser.parseString(WifiSdk.firmware(mac)).getAsJsonObject().get("firmware").getAsString();
    }

    public static JsonObject ChangeNameOrLock(String mac, String name, int lock) {
        JsonObject in = new JsonObject();
        in.addProperty("mac", mac);
        in.addProperty("name", name);
        in.addProperty("lock", lock);
        // Only the answer's code comes back, because codeOf drops everything else.
        return codeOf(WifiSdk.setDevice(in.toString()));
    }

    /** Puts the thermostat waiting for configuration on this WiFi. */
    public static JsonObject configWifi(String ssid, String password) {
        JsonObject in = new JsonObject();
        in.addProperty("ssid", ssid);
        in.addProperty("password", password);
        return codeOf(WifiSdk.configWifi(in.toString()));
    }

    /**
     * Wraps just the code of an SDK answer, so every setter returns the same shape as a failed
     * passThrough.
     */
    private static JsonObject codeOf(String answer) {
        JsonObject ret = new JsonObject();
        ret.addProperty(DVConstants.CODE, JsonParser.parseString(answer).getAsJsonObject().get("code").getAsInt());
        return ret;
    }
}
