/*
 * Checks the fixed rules the device list relies on, without starting MainActivity: the Modbus
 * CRC16 of request frames, the texts and icons DavellUtils gives error codes and states, the
 * screen and icon a hardware byte selects, and the round trip of saved device and history lists
 * through FileManager. DavellUtils gets a bare Robolectric Activity, so any screen it starts is
 * read back from that activity's shadow.
 */
package com.bratator.heat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bratator.heat.DVconstant.DVConstants;
import com.bratator.heat.data.FileManager;
import com.bratator.heat.modbus.MyApplication;
import com.bratator.heat.tools.DavellUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rules the device list rests on: CRC, error texts, hardware byte, saved lists. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListRulesTest {

    /**
     * Turns a hex string, two digits per byte, into bytes and returns the CRC over all of them;
     * with an odd length the last digit is dropped, since the array holds length / 2 bytes.
     */
    private static int crc(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return MyApplication.Modbus_CRC16(b, b.length);
    }

    @Test
    public void crc16MatchesKnownModbusFrames() {
        assertEquals(0xC405, crc("010300000017"));    // on the wire 05 C4, the app's read frame
        assertEquals(0xCDC5, crc("01030000000A"));    // C5 CD
        assertEquals(0x8776, crc("1103006B0003"));    // 76 87, the Modbus specification's example
        assertEquals(0, crc("01030000001705C4"));     // a frame with its own CRC leaves 0
        // The buffer already ends in its CRC bytes, so passing 6 as the length must leave them out
        // and give the same value as the bare six-byte frame.
        byte[] frame = {1, 3, 0, 0, 0, 0x17, 5, (byte) 0xC4};
        assertEquals(0xC405, MyApplication.Modbus_CRC16(frame, 6));   // only the first len bytes
    }

    @Test
    public void errorCodesAndStatesGiveTheirTextsAndIcons() {
        Activity a = Robolectric.buildActivity(Activity.class).get();
        DavellUtils u = new DavellUtils(a);
        // Codes -1 to -7 and -100 each map to their own text, with -3 giving the offline text the
        // main list's alert also shows, while -8 and 1 both give the generic query-failure text.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, -100, -8, 1};
        int[] texts = {R.string.probe_list_code_error_1, R.string.probe_list_code_error_2, R.string.new_off_line,
                R.string.probe_list_code_error_4, R.string.probe_list_code_error_5, R.string.probe_list_code_error_6,
                R.string.reset, R.string.time_out, R.string.control_device_query_fail, R.string.control_device_query_fail};
        for (int i = 0; i < codes.length; i++) assertEquals(a.getString(texts[i]), u.SwitchErrorCode(codes[i]));
        // State names map to icons, and "UNKNOWN" gets the init icon.
        assertEquals(R.drawable.s_local, u.getStateDrawable("LOCAL"));
        assertEquals(R.drawable.s_offline, u.getStateDrawable("OFFLINE"));
        assertEquals(R.drawable.s_init, u.getStateDrawable("UNKNOWN"));
    }

    @Test
    public void hardwareByteChoosesTheScreenAndTheTypeIcon() {
        Activity a = Robolectric.buildActivity(Activity.class).get();
        DavellUtils u = new DavellUtils(a);
        // Each byte pairs by index with the expected screen and icon: 0x41 and 0x4F choose the
        // hybrid screen and the hot-floor icon, while 0x20 and 0xC1 still open the general screen
        // but get icon 0.
        byte[] hard = {0x00, 0x01, 0x0f, 0x41, 0x4f, (byte) 0x81, (byte) 0x8f, 0x20, (byte) 0xC1};
        boolean[] hybrid = {false, false, false, true, true, false, false, false, false};
        int floor = R.drawable.type_floor_heating, hot = R.drawable.type_hot_floor_heating;
        int[] icon = {floor, floor, floor, hot, hot, floor, floor, 0, 0};
        for (int i = 0; i < hard.length; i++) {
            // SwitchUI starts the chosen screen on the activity given to DavellUtils;
            // getNextStartedActivity takes that intent away, so each pass sees only its own start.
            u.SwitchUI(hard[i]);
            Class<?> screen = hybrid[i] ? ControlDeviceHybrid.class : ControlDeviceGeneral.class;
            assertEquals(screen.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertEquals(icon[i], u.getType(hard[i]));
        }
    }

    @Test
    public void savedListsComeBackAsSaved() {
        DavellUtils u = new DavellUtils(Robolectric.buildActivity(Activity.class).get());
        // With nothing saved the getters return empty lists, even though the raw read gives null.
        assertTrue(u.getDeviceList().isEmpty());
        assertTrue(u.getHistoryList().isEmpty());
        assertNull(FileManager.readObjectFromFile(DVConstants.DEVICE_KEY));
        ArrayList<DeviceInfo> list = new ArrayList<>();
        for (String mac : new String[]{"A0B1C2D3E401", "A0B1C2D3E402"}) {
            DeviceInfo d = new DeviceInfo();
            d.setMac(mac);
            d.setName("Room " + mac.charAt(11));
            d.setKey("k" + mac);
            d.setLock(1);
            d.setType(0x41);
            list.add(d);
        }
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, list);
        // Shrinking the list after the first write and still expecting two saved devices shows the
        // file keeps what was written, not what the list object holds later.
        list.remove(0);
        FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, list);
        ArrayList<DeviceInfo> devices = u.getDeviceList(), history = u.getHistoryList();
        assertEquals(2, devices.size());
        assertEquals(1, history.size());
        // Index 1 is the second mac, so this checks that both the order and every field come back.
        DeviceInfo d = devices.get(1);
        assertEquals("A0B1C2D3E402", d.getMac());
        assertEquals("Room 2", d.getName());
        assertEquals("kA0B1C2D3E402", d.getKey());
        assertEquals(1, d.getLock());
        assertEquals(0x41, d.getType());
        assertEquals("A0B1C2D3E402", history.get(0).getMac());
    }
}
