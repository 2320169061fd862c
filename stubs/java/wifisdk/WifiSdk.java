// Stand-in for the vendor's LAN SDK, simulating thermostats in memory (the SDK and the devices
// can't be had here). Requests and answers are JSON strings, as with the SDK. The thermostats come
// from wifisdk/devices.json on the class path and are reloaded on every start(). Each answer is
// computed from the request: the frame is parsed as Modbus RTU for slave 1 over 23 registers.
// Writes (06, 0x10) leave what the thermostat measures and reports itself as it was: the room
// temperature (register 1 high byte) and register 0 low byte's bits 4 (valve), 5 (rtd_open) and
// 6 (temp_manual).
package wifisdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class WifiSdk {
    private static final int REGISTERS = 23;
    /** Register 0 low byte's bits 4 (valve), 5 (rtd_open) and 6 (temp_manual), set by the thermostat. */
    private static final int OWN_FLAGS = 0x70;
    private static final int UNKNOWN = -1, BAD_REQUEST = -2, OFFLINE = -3, RESET = -7, TIME_OUT = -100;

    private static class Device {
        String mac, name, key;
        int lock;
        boolean onWifi, offline;
        byte[] regs = new byte[REGISTERS * 2];
    }

    private static final Map<String, Device> devices = new LinkedHashMap<>();
    /** MAC -> key the SDK was given (by a probe or addDevice). */
    private static final Map<String, String> known = new HashMap<>();
    private static final Random random = new Random();

    public static synchronized void start() {
        devices.clear();
        known.clear();
        try (Reader in = new InputStreamReader(
                WifiSdk.class.getClassLoader().getResourceAsStream("wifisdk/devices.json"), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("devices")) {
                JsonObject o = e.getAsJsonObject();
                Device d = new Device();
                d.mac = o.get("mac").getAsString();
                d.name = o.get("name").getAsString();
                d.key = o.get("key").getAsString();
                d.lock = o.get("lock").getAsInt();
                d.onWifi = o.get("onWifi").getAsBoolean();
                String hex = o.get("registers").getAsString().replace(" ", "")
                        + o.get("hardware").getAsString() + o.get("software").getAsString();
                for (int i = 0; i < d.regs.length; i++) {
                    d.regs[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                }
                devices.put(d.mac, d);
            }
        } catch (Exception e) {
            throw new IllegalStateException("wifisdk/devices.json", e);
        }
    }

    /** {"code":0,"devices":[{"mac","name","key","lock","hardware"}]}: the devices on the WiFi now. */
    public static synchronized String probe() {
        JsonArray list = new JsonArray();
        for (Device d : devices.values()) {
            if (!d.onWifi || d.offline) continue;
            known.put(d.mac, d.key);
            JsonObject o = new JsonObject();
            o.addProperty("mac", d.mac);
            o.addProperty("name", d.name);
            o.addProperty("key", d.key);
            o.addProperty("lock", d.lock);
            o.addProperty("hardware", d.regs[44] & 0xFF);
            list.add(o);
        }
        JsonObject out = code(0);
        out.add("devices", list);
        return out.toString();
    }

    /** {"mac","key"} -> {"code"} */
    public static synchronized String addDevice(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        known.put(o.get("mac").getAsString(), o.get("key").isJsonNull() ? null : o.get("key").getAsString());
        return code(0).toString();
    }

    /** {"mac","data": hex frame} -> {"code","data": hex reply when code is 0} */
    public static synchronized String send(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        String mac = o.get("mac").getAsString();
        int c = check(mac);
        if (c != 0) return code(c).toString();
        byte[] frame;
        try {
            String hex = o.get("data").getAsString();
            if (hex.length() % 2 != 0) return code(BAD_REQUEST).toString();
            frame = new byte[hex.length() / 2];
            for (int i = 0; i < frame.length; i++) {
                frame[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            }
        } catch (RuntimeException e) {
            return code(BAD_REQUEST).toString();
        }
        byte[] reply = answer(devices.get(mac), frame);
        if (reply == null) return code(TIME_OUT).toString();
        StringBuilder sb = new StringBuilder();
        for (byte b : reply) sb.append(String.format("%02x", b & 0xFF));
        JsonObject out = code(0);
        out.addProperty("data", sb.toString());
        return out.toString();
    }

    /** {"state": "LOCAL" | "OFFLINE" | "UNKNOWN"} */
    public static synchronized String state(String mac) {
        String s = !known.containsKey(mac) ? "UNKNOWN" : reachable(mac) ? "LOCAL" : "OFFLINE";
        JsonObject out = new JsonObject();
        out.addProperty("state", s);
        return out.toString();
    }

    /** {"firmware": "V1.2" from software byte 0x12, "" for a device the SDK can't reach} */
    public static synchronized String firmware(String mac) {
        JsonObject out = new JsonObject();
        int sw = known.containsKey(mac) && reachable(mac) ? devices.get(mac).regs[45] & 0xFF : -1;
        out.addProperty("firmware", sw < 0 ? "" : "V" + (sw >> 4) + "." + (sw & 0x0F));
        return out.toString();
    }

    /** {"mac","name","lock"} -> {"code"} */
    public static synchronized String setDevice(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        String mac = o.get("mac").getAsString();
        int c = check(mac);
        if (c == 0) {
            Device d = devices.get(mac);
            d.name = o.get("name").getAsString();
            d.lock = o.get("lock").getAsInt();
        }
        return code(c).toString();
    }

    /** {"ssid","password"} -> {"code"}: the thermostats waiting for configuration join the WiFi. */
    public static synchronized String configWifi(String json) {
        int c = TIME_OUT;
        for (Device d : devices.values()) {
            if (!d.onWifi && !d.offline) {
                d.onWifi = true;
                c = 0;
            }
        }
        return code(c).toString();
    }

    // Test hooks

    public static synchronized void setOffline(String mac, boolean offline) {
        devices.get(mac).offline = offline;
    }

    /** The thermostat's own state changes: register 0 low byte's bits 4 to 6 become these. */
    public static synchronized void setFlags(String mac, int flags) {
        Device d = devices.get(mac);
        d.regs[1] = (byte) (d.regs[1] & ~OWN_FLAGS | flags & OWN_FLAGS);
    }

    /** The device is reset: it gets a new key, so the key the SDK holds no longer matches. */
    public static synchronized void reset(String mac) {
        devices.get(mac).key = Long.toHexString(random.nextLong() | 1L << 60);
    }

    /** The 51-byte reply a read of all 23 registers gives now. */
    public static synchronized byte[] readReply(String mac) {
        return answer(devices.get(mac), withCrc(new byte[]{1, 3, 0, 0, 0, REGISTERS, 0, 0}));
    }

    private static boolean reachable(String mac) {
        Device d = devices.get(mac);
        return d != null && d.onWifi && !d.offline;
    }

    private static int check(String mac) {
        if (!known.containsKey(mac)) return UNKNOWN;
        if (!reachable(mac)) return OFFLINE;
        if (!devices.get(mac).key.equals(known.get(mac))) return RESET;
        return 0;
    }

    /** The device's Modbus reply to a frame, or null when it gives none. */
    private static byte[] answer(Device d, byte[] f) {
        int n = f.length;
        if (n < 4 || crc(f, n - 2) != ((f[n - 2] & 0xFF) | (f[n - 1] & 0xFF) << 8)) return null;
        if (f[0] != 1) return null;
        int fn = f[1] & 0xFF;
        if (fn != 0x03 && fn != 0x06 && fn != 0x10) return error(fn, 1);
        if (fn == 0x10 ? n < 9 : n != 8) return error(fn, 3);
        int start = word(f, 2), count = fn == 0x06 ? 1 : word(f, 4);
        if (count < 1 || (fn == 0x10 && (n != 9 + count * 2 || (f[6] & 0xFF) != count * 2))) return error(fn, 3);
        if (start + count > REGISTERS) return error(fn, 2);
        if (fn == 0x03) {
            byte[] r = new byte[5 + count * 2];
            r[0] = 1;
            r[1] = 3;
            r[2] = (byte) (count * 2);
            System.arraycopy(d.regs, start * 2, r, 3, count * 2);
            return withCrc(r);
        }
        byte flags = d.regs[1], room = d.regs[2];
        if (fn == 0x06) {
            d.regs[start * 2] = f[4];
            d.regs[start * 2 + 1] = f[5];
        } else {
            System.arraycopy(f, 7, d.regs, start * 2, count * 2);
        }
        // What the thermostat measures and reports itself stays as it was.
        d.regs[1] = (byte) (d.regs[1] & ~OWN_FLAGS | flags & OWN_FLAGS);
        d.regs[2] = room;
        return withCrc(Arrays.copyOf(f, 8));
    }

    private static byte[] error(int fn, int exception) {
        return withCrc(new byte[]{1, (byte) (fn | 0x80), (byte) exception, 0, 0});
    }

    private static int word(byte[] f, int i) {
        return (f[i] & 0xFF) << 8 | (f[i + 1] & 0xFF);
    }

    /** Fills the last two bytes with the CRC, low byte first. */
    private static byte[] withCrc(byte[] r) {
        int c = crc(r, r.length - 2);
        r[r.length - 2] = (byte) c;
        r[r.length - 1] = (byte) (c >> 8);
        return r;
    }

    private static int crc(byte[] buf, int len) {
        int c = 0xFFFF;
        for (int i = 0; i < len; i++) {
            c ^= buf[i] & 0xFF;
            for (int j = 0; j < 8; j++) c = (c & 1) != 0 ? (c >> 1) ^ 0xA001 : c >> 1;
        }
        return c;
    }

    private static JsonObject code(int c) {
        JsonObject o = new JsonObject();
        o.addProperty("code", c);
        return o;
    }
}
