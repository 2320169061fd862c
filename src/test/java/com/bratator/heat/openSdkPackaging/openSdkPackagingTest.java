/*
 * Tests openSdkPackaging's probe, pass-through, rename/lock and WiFi-configuration calls against
 * thermostats that WifiSdk simulates in memory. Each test checks the JSON "code" that comes back
 * and, for pass-through, the Modbus RTU bytes of the reply. frame builds a request with
 * MyApplication.Modbus_CRC16 appended, and reply decodes a reply's hex and checks its CRC. The
 * pass-through tests call probeList before sending.
 */
package com.bratator.heat.openSdkPackaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratator.heat.DeviceInfo;
import com.bratator.heat.modbus.MyApplication;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import wifisdk.WifiSdk;

/** The SDK wrapper as the app calls it; MyApplication has started the SDK for each test. */
@RunWith(RobolectricTestRunner.class)
public class openSdkPackagingTest {
    /**
     * WAITING is the thermostat that stays off the WiFi until configWifi, so a probe lists only
     * the other two.
     */
    static final String GENERAL = "A0B1C2D3E401", HYBRID = "A0B1C2D3E402", WAITING = "A0B1C2D3E403";
    /**
     * Reads all 23 registers of slave 1 from address 0 (count 0x17), with its CRC already
     * appended.
     */
    static final String READ = "01030000001705c4";

    /**
     * Returns null when the MAC is absent, which configWifiPutsTheWaitingDeviceOnTheLan relies on
     * before configuration.
     */
    static DeviceInfo find(ArrayList<DeviceInfo> list, String mac) {
        for (DeviceInfo d : list) if (d.getMac().equals(mac)) return d;
        return null;
    }

    /**
     * The two extra bytes start as zero and are left out of the CRC, which covers only the first
     * b.length bytes. For example, frame(1, 3, 0, 10, 0, 2) yields 8 bytes.
     */
    static String frame(int... b) {
        byte[] f = new byte[b.length + 2];
        for (int i = 0; i < b.length; i++) f[i] = (byte) b[i];
        int crc = MyApplication.Modbus_CRC16(f, b.length);
        // Low byte first, as Modbus RTU sends the CRC.
        f[b.length] = (byte) crc;
        f[b.length + 1] = (byte) (crc >> 8);
        return toHex(f);
    }

    /** The reply's bytes; its CRC (low byte first) must check. */
    static byte[] reply(JsonObject out) {
        // An error reply has no "data", so the code is checked before the hex is read.
        assertEquals(0, out.get("code").getAsInt());
        String hex = out.get("data").getAsString();
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        int crc = MyApplication.Modbus_CRC16(r, r.length - 2);
        // Rebuilds the 16-bit CRC from the last byte (high) and the one before it (low).
        assertEquals(crc, (r[r.length - 1] & 0xFF) << 8 | (r[r.length - 2] & 0xFF));
        return r;
    }

    @Test
    public void probeGivesTheDevicesAndKeepsNameAndLock() {
        ArrayList<DeviceInfo> list = openSdkPackaging.probeList();
        assertEquals(2, list.size());
        DeviceInfo d = find(list, GENERAL);
        assertEquals("Living room", d.getName());
        assertEquals("5a1f03c2e9b4d871", d.getKey());
        assertEquals(0, d.getLock());
        assertEquals("LOCAL", openSdkPackaging.getDeviceState(GENERAL));
        assertEquals("V1.2", openSdkPackaging.getDeviceFirmware(GENERAL));
        assertEquals("UNKNOWN", openSdkPackaging.getDeviceState(WAITING));

        assertEquals(0, openSdkPackaging.ChangeNameOrLock(GENERAL, "Hall", 1).get("code").getAsInt());
        d = find(openSdkPackaging.probeList(), GENERAL);
        assertEquals("Hall", d.getName());
        assertEquals(1, d.getLock());
    }

    @Test
    public void readsAndWritesTheRegisters() {
        openSdkPackaging.probeList();
        byte[] r = reply(openSdkPackaging.passThrough(GENERAL, READ));
        // 51 bytes = address, function and byte count (3) + 23 registers × 2 (46) + CRC (2). r[6]
        // is register 1's low byte, the set temperature.
        assertEquals(51, r.length);
        assertEquals(46, r[2]);
        assertEquals(45, r[6]);
        // r[47] is register 22's high byte, the hardware byte: 0x01 here, 0x41 for HYBRID.
        assertEquals(0x01, r[47]);
        assertEquals(0x41, reply(openSdkPackaging.passThrough(HYBRID, READ))[47]);

        // 06 writes set temp 50 and echoes the request; the next read has it
        String write = frame(1, 6, 0, 1, r[5] & 0xFF, 50);
        // Register 1's high byte is written back with its current value, so only the low byte
        // changes.
        assertEquals(write, openSdkPackaging.passThrough(GENERAL, write).get("data").getAsString());
        assertEquals(50, reply(openSdkPackaging.passThrough(GENERAL, READ))[6]);

        // 0x10 writes the first two switch times; the reply is address, function, start, count
        r = reply(openSdkPackaging.passThrough(GENERAL, frame(1, 0x10, 0, 10, 0, 2, 4, 7, 15, 9, 45)));
        // Start 10 and count 2 carry values 0x070f and 0x092d. The reply keeps the request's first
        // 6 bytes and adds a new CRC.
        assertEquals(frame(1, 0x10, 0, 10, 0, 2), toHex(r));
        r = reply(openSdkPackaging.passThrough(GENERAL, frame(1, 3, 0, 10, 0, 2)));
        assertEquals(frame(1, 3, 4, 7, 15, 9, 45), toHex(r));

        // another function, or registers past 22, give an exception reply
        assertEquals(frame(1, 0x84, 1), toHex(reply(openSdkPackaging.passThrough(GENERAL, frame(1, 4, 0, 0, 0, 1)))));
        assertEquals(frame(1, 0x83, 2), toHex(reply(openSdkPackaging.passThrough(GENERAL, frame(1, 3, 0, 20, 0, 4)))));
    }

    @Test
    public void errorCodes() {
        openSdkPackaging.probeList();
        // The last CRC byte is changed from c4 to c5, so the device does not answer and the call
        // times out with -100.
        assertEquals(-100, openSdkPackaging.passThrough(GENERAL, "01030000001705c5").get("code").getAsInt());
        int unknown = openSdkPackaging.passThrough("000000000000", READ).get("code").getAsInt();
        assertTrue(unknown < 0 && unknown != -3 && unknown != -7 && unknown != -100);

        WifiSdk.setOffline(GENERAL, true);
        JsonObject out = openSdkPackaging.passThrough(GENERAL, READ);
        assertEquals(-3, out.get("code").getAsInt());
        assertFalse(out.has("data"));
        assertEquals("OFFLINE", openSdkPackaging.getDeviceState(GENERAL));
        assertEquals(-3, openSdkPackaging.ChangeNameOrLock(GENERAL, "x", 0).get("code").getAsInt());

        // A reset gives the device a new key, so sending gives -7 until a new probe picks up that
        // key.
        WifiSdk.reset(HYBRID);
        assertEquals(-7, openSdkPackaging.passThrough(HYBRID, READ).get("code").getAsInt());
        openSdkPackaging.probeList();
        assertEquals(0, openSdkPackaging.passThrough(HYBRID, READ).get("code").getAsInt());
    }

    @Test
    public void configWifiPutsTheWaitingDeviceOnTheLan() {
        assertEquals(null, find(openSdkPackaging.probeList(), WAITING));
        assertEquals(0, openSdkPackaging.configWifi("home", "secret").get("code").getAsInt());
        DeviceInfo d = find(openSdkPackaging.probeList(), WAITING);
        assertEquals("Bedroom", d.getName());
        // The cast is needed because Java's byte is signed, so 0x81 is stored as -127.
        assertEquals((byte) 0x81, reply(openSdkPackaging.passThrough(WAITING, READ))[47]);
    }

    /**
     * Lowercase hex, two digits per byte, so the strings compare equal to the "data" that replies
     * carry.
     */
    static String toHex(byte[] r) {
        StringBuilder s = new StringBuilder();
        for (byte x : r) s.append(String.format("%02x", x & 0xFF));
        return s.toString();
    }
}
