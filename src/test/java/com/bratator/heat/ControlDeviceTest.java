/*
 * Drives the thermostat control screens under Robolectric against the simulated devices of
 * WifiSdk, checking both what the screens draw and which register bytes they write. Each test
 * saves one device as the app's list, taps its row and builds the screen that the tap started. It
 * then presses controls or drags the arc, and calls settle, which waits for the app's worker
 * threads and drains the main looper before anything is asserted. Device state is read back
 * through reg and changed behind the screen's back through write. Set temperatures are held in
 * half degrees: a raw 47 shows as "23.5".
 */
package com.bratator.heat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratator.heat.DVconstant.DVConstants;
import com.bratator.heat.data.FileManager;
import com.bratator.heat.modbus.MyApplication;
import com.bratator.heat.openSdkPackaging.openSdkPackaging;
import com.bratator.heat.view.DragListView;
import com.bratator.heat.view.SeekArc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

import wifisdk.WifiSdk;

/** The control screens, opened from the device list with the simulated thermostats. */
@RunWith(RobolectricTestRunner.class)
public class ControlDeviceTest {
    /**
     * The MACs that tapRow looks up in probeList; each test picks its kind of device by choosing
     * one of them.
     */
    static final String GENERAL = "A0B1C2D3E401", HYBRID = "A0B1C2D3E402", RF = "A0B1C2D3E403";

    @Before
    public void setUp() {
        // Runs AsyncTask background work inline on the calling thread, so a task's result is ready
        // by the time settle drains the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FLAG is static and outlives each test; left set, the list would take every touch as a
        // drag.
        DragListView.FLAG = false;
    }

    /** Saves the device as the app's list, starts the app, taps the row; returns the started intent. */
    static Intent tapRow(String mac) {
        // Only the probed devices with this MAC are kept, so the tapped device is row 0 of the
        // saved list.
        ArrayList<DeviceInfo> list = new ArrayList<>();
        for (DeviceInfo d : openSdkPackaging.probeList()) if (d.getMac().equals(mac)) list.add(d);
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, list);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ((DragListView) main.findViewById(R.id.device_list_view)).performItemClick(null, 0, 0);
        // getNextStartedActivity only hands back the intent; Robolectric does not create the
        // activity, so callers build it themselves with that intent.
        settle();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the screen the row starts, which must be a cls. */
    static <T extends Activity> T open(String mac, Class<T> cls) {
        Intent intent = tapRow(mac);
        // Fails early if the row's device kind opened a screen other than the one the test
        // expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return a;
    }

    /** Waits for the screens' worker threads (and the ones they start), then runs what they posted. */
    static void settle() {
        try {
            // The loop ends only after three passes in a row find no live worker. A pass that
            // finds one joins it and resets quiet to 0, so threads started by posted work are
            // waited for as well.
            for (int quiet = 0; quiet < 3; Thread.sleep(2)) {
                quiet++;
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    // Matches on the thread's own class, so only Thread subclasses declared under
                    // com.bratator.heat count; a plain java.lang.Thread running a Runnable is not
                    // waited for.
                    if (t.isAlive() && t.getClass().getName().startsWith("com.bratator.heat")) {
                        t.join(10000);
                        quiet = 0;
                    }
                }
                // Runs what the joined threads posted to the UI thread, and that work may start
                // new threads for the next pass to catch.
                shadowOf(getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int image(Activity a, int id) {
        // Compares by the resource id the drawable was loaded from, which is why the assertions
        // name R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int reg(String mac, int index) {
        // Indexes the bytes of the device's stored reply, masked to 0..255. Register n's high and
        // low bytes sit at 3+2n and 4+2n: write(GENERAL, 1, 0x29, ...) shows up as 0x29 at index
        // 5.
        return WifiSdk.readReply(mac)[index] & 0xFF;
    }

    /** Writes one register of the device behind the screen's back (06 frame, CRC low byte first). */
    static void write(String mac, int register, int high, int low) {
        // A Modbus function 6 frame (write a single register) to slave address 1, with the
        // register address's high byte always 0, so only registers 0..255 can be reached.
        byte[] f = {1, 6, 0, (byte) register, (byte) high, (byte) low, 0, 0};
        // The CRC covers the first six bytes; its low byte goes first, as Modbus RTU requires.
        int crc = MyApplication.Modbus_CRC16(f, 6);
        f[6] = (byte) crc;
        f[7] = (byte) (crc >> 8);
        StringBuilder hex = new StringBuilder();
        // Sent as lowercase hex with two digits per byte, 16 characters in all.
        for (byte b : f) hex.append(String.format("%02x", b & 0xFF));
        openSdkPackaging.probeList();
        // A code of 0 is taken as success; anything else fails the test at once.
        assertEquals(0, openSdkPackaging.passThrough(mac, hex.toString()).get("code").getAsInt());
    }

    /** Clicks the item with this text on the action sheet shown last. */
    static void sheet(String item) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Searches the dialog's whole view tree for a TextView whose text is exactly item.
        View v = find(d.getWindow().getDecorView(), item);
        assertNotNull(item, v);
        v.performClick();
        // Picking an item must also dismiss the sheet.
        assertFalse(d.isShowing());
        settle();
    }

    private static View find(View v, String text) {
        // Depth-first; the first match wins, so a repeated label resolves to the earlier one.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Drags on the arc from the thumb at progress `from` to the point of progress `to`. */
    static void drag(SeekArc arc, int from, int to) {
        long t = SystemClock.uptimeMillis();
        float[] a = point(arc, from), b = point(arc, to);
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
        // The move goes to the midpoint of the chord, which lies on the bisecting angle, so the
        // progress passes through the value halfway between before the up lands on to.
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, b[0], b[1], 0));
        settle();
    }

    private static float[] point(SeekArc arc, int progress) {
        assertTrue(arc.getWidth() > 0);
        // Mirrors SeekArc's 135-degree start and 270-degree sweep with a max of 60. Progress 30
        // gives 270 degrees, straight up. The radius of width/3 does not matter, because SeekArc
        // maps a touch by its angle alone.
        double deg = Math.toRadians(135 + 270.0 * progress / 60), r = arc.getWidth() / 3.0;
        return new float[]{(float) (arc.getWidth() / 2 + r * Math.cos(deg)), (float) (arc.getHeight() / 2 + r * Math.sin(deg))};
    }

    @Test
    public void openDrawsTheGeneralDeviceAsItIsNow() {
        Intent intent = tapRow(GENERAL);
        // Register 1's low byte holds the set temperature in half degrees: 47 reads as "23.5" once
        // the screen's own query lands.
        write(GENERAL, 1, 0x29, 47); // changed after the row's query: the screen's own query shows it
        Activity a;
        synchronized (WifiSdk.class) { // the thermostat is slow to answer: the screen opens on the cached registers
            a = Robolectric.buildActivity(ControlDeviceGeneral.class, intent).setup().get();
            // The row's query saw the earlier raw 45, so "22.5" is what the screen can show before
            // its own query has been answered.
            assertEquals("22.5", text(a, R.id.txt_set_temp));
        }
        settle();
        assertEquals("Living room", text(a, R.id.title));
        assertEquals("23.5", text(a, R.id.txt_set_temp));
        assertEquals("8:30", text(a, R.id.txt_time));
        assertEquals(a.getString(R.string.week_mon), text(a, R.id.txt_week));
        assertEquals(a.getString(R.string.control_device_hand), text(a, R.id.txt_mode));
        assertEquals(R.drawable.btn_power, image(a, R.id.img_power));
        assertEquals(R.drawable.off, image(a, R.id.img_lock));
        assertEquals(R.drawable.cool_valid, image(a, R.id.img_fre));
        // Arc progress is the raw value minus 10: 47 gives 37. Across this class, 44 gives 34, 40
        // gives 30 and 51 gives 41.
        assertEquals(37, ((SeekArc) a.findViewById(R.id.myArcView)).getProgress());
        assertEquals(470, ((ImageView) a.findViewById(R.id.time_schedule)).getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
    }

    @Test
    public void openDrawsTheHybridDeviceAndGreysOutWhenItCannotBeRead() {
        Intent intent = tapRow(HYBRID);
        write(HYBRID, 1, 0, 45);
        ControlDeviceHybrid h;
        synchronized (WifiSdk.class) { // slow to answer: the cached registers show meanwhile
            h = Robolectric.buildActivity(ControlDeviceHybrid.class, intent).setup().get();
            assertEquals("22.0", text(h, R.id.txt_set_temp));
        }
        settle();
        assertEquals("22.5", text(h, R.id.txt_set_temp));
        assertEquals(R.drawable.type_hot, image(h, R.id.img_type));
        assertEquals(R.drawable.wind_auto, image(h, R.id.img_speed));
        // The hybrid screen uses the same scale: a raw 45 gives progress 35.
        assertEquals(35, ((SeekArc) h.findViewById(R.id.myArcView)).getProgress());

        // An offline device makes the refresh fail: the set-temperature text turns to the offline
        // string, the mode, type and arc are disabled, and the failure toast appears.
        WifiSdk.setOffline(HYBRID, true);
        click(h, R.id.refresh);
        assertEquals(h.getString(R.string.new_off_line), text(h, R.id.txt_set_temp));
        assertFalse(h.findViewById(R.id.ll_mode).isEnabled());
        assertFalse(h.findViewById(R.id.ll_type).isEnabled());
        assertFalse(h.findViewById(R.id.myArcView).isEnabled());
        assertEquals(h.getString(R.string.control_device_refresh_fail), ShadowToast.getTextOfLatestToast());

        // a device reset between the tap and the screen: its first query answers -7
        intent = tapRow(GENERAL);
        WifiSdk.reset(GENERAL);
        ControlDeviceGeneral g = Robolectric.buildActivity(ControlDeviceGeneral.class, intent).setup().get();
        settle();
        assertEquals(g.getString(R.string.reset), text(g, R.id.txt_set_temp));
        // After a reset the frost control stays disabled while power can still be pressed.
        assertFalse(g.findViewById(R.id.ll_fre).isEnabled());
        assertTrue(g.findViewById(R.id.ll_power).isEnabled());
    }

    @Test
    public void powerSwitchesTheDeviceAndTheScreen() {
        WifiSdk.setFlags(GENERAL, 0x70); // valve, rtd_open and temp_manual: the thermostat's own
        ControlDeviceGeneral a = open(GENERAL, ControlDeviceGeneral.class);
        click(a, R.id.ll_power);
        // Power is bit 0 of register 0's low byte. Off clears it and keeps the other flags, so
        // 0x70 stays 0x70, and on sets it to give 0x71.
        assertEquals(0x70, reg(GENERAL, 4));
        assertEquals(R.drawable.power2_off, image(a, R.id.img_power));
        // While powered off the set-temperature text shows the "close" string and the plus button
        // is disabled.
        assertEquals(a.getString(R.string.close), text(a, R.id.txt_set_temp));
        assertFalse(a.findViewById(R.id.img_temp_add).isEnabled());
        click(a, R.id.ll_power);
        assertEquals(0x71, reg(GENERAL, 4));
        assertEquals(R.drawable.btn_power, image(a, R.id.img_power));
        assertEquals("22.5", text(a, R.id.txt_set_temp));
    }

    @Test
    public void modeTogglesManualAndAuto() {
        ControlDeviceGeneral a = open(GENERAL, ControlDeviceGeneral.class);
        click(a, R.id.ll_mode);
        // Mode goes in register 2's high byte: auto gives 0x11 here and manual 0x10. The low byte
        // is written as 0.
        assertEquals(0x11, reg(GENERAL, 7));
        assertEquals(0, reg(GENERAL, 8));
        assertEquals(a.getString(R.string.control_device_auto), text(a, R.id.txt_mode));
        assertEquals(R.drawable.auto3, image(a, R.id.img_mode));
        click(a, R.id.ll_mode);
        assertEquals(0x10, reg(GENERAL, 7));
        assertEquals(a.getString(R.string.control_device_hand), text(a, R.id.txt_mode));
    }

    @Test
    public void plusMinusAndTheArcSetTheTemperature() {
        ControlDeviceGeneral a = open(GENERAL, ControlDeviceGeneral.class);
        SeekArc arc = a.findViewById(R.id.myArcView);
        click(a, R.id.img_temp_add);
        // Each press moves the raw value by one, that is half a degree: 45 becomes 46 and shows
        // "23.0".
        assertEquals(46, reg(GENERAL, 6));
        assertEquals("23.0", text(a, R.id.txt_set_temp));
        click(a, R.id.img_temp_sub);
        click(a, R.id.img_temp_sub);
        assertEquals(44, reg(GENERAL, 6));
        assertEquals("22.0", text(a, R.id.txt_set_temp));
        assertEquals(34, arc.getProgress());

        // Dragging from 34 to 30 writes the raw value 30 + 10 = 40, shown as "20.0".
        drag(arc, 34, 30);
        assertEquals(30, arc.getProgress());
        assertEquals(40, reg(GENERAL, 6));
        assertEquals("20.0", text(a, R.id.txt_set_temp));
        // past the end of the arc the value stops at the upper limit, svh 35
        drag(arc, 30, 66);
        assertEquals(70, reg(GENERAL, 6));

        // a disabled arc ignores touch
        arc.setEnabled(false);
        drag(arc, 60, 10);
        // The disabled arc's onTouchEvent returns false, so both the progress and the register
        // keep their values from the last drag.
        assertEquals(60, arc.getProgress());
        assertEquals(70, reg(GENERAL, 6));
        assertEquals(0x29, reg(GENERAL, 5)); // the room temperature is the thermostat's own
    }

    @Test
    public void lockAndFrostKeepTheOtherHalfOfTheirRegister() {
        ControlDeviceGeneral a = open(GENERAL, ControlDeviceGeneral.class);
        click(a, R.id.ll_lock);
        // Lock is register 0's high byte. The low byte keeps the power bit, 1, because no other
        // flags are set.
        assertEquals(1, reg(GENERAL, 3));
        assertEquals(1, reg(GENERAL, 4));
        assertEquals(R.drawable.on, image(a, R.id.img_lock));
        // Register 6 is written before the refresh; after frost is pressed its low byte is back at
        // 2 and its high byte is 1.
        write(GENERAL, 6, 0, 2);
        click(a, R.id.refresh);
        click(a, R.id.ll_fre);
        assertEquals(1, reg(GENERAL, 15));
        assertEquals(2, reg(GENERAL, 16));
        assertEquals(R.drawable.cool_valid2, image(a, R.id.img_fre));
        // power resends the lock
        click(a, R.id.ll_power);
        // Powering off writes register 0 whole: the lock byte stays 1 and only the power bit
        // drops.
        assertEquals(1, reg(GENERAL, 3));
        assertEquals(0, reg(GENERAL, 4));
        click(a, R.id.ll_lock);
        assertEquals(0, reg(GENERAL, 3));
        assertEquals(R.drawable.off, image(a, R.id.img_lock));
    }

    @Test
    public void clockSyncWritesThePhoneTimeAndWeekdayMondayFirst() {
        ControlDeviceGeneral a = open(GENERAL, ControlDeviceGeneral.class);
        // the phone's clock: the screen reads the time from android's clock and the weekday from Calendar
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Calendar before = Calendar.getInstance();
        click(a, R.id.ll_time);
        byte[] r = WifiSdk.readReply(GENERAL);
        // Calendar counts SUNDAY as 1, so Monday (2) maps to 1 and Sunday to 7; for example, a
        // Wednesday (4) gives 3.
        int dow = before.get(Calendar.DAY_OF_WEEK), week = dow == Calendar.SUNDAY ? 7 : dow - 1;
        int minutes = r[19] * 60 + r[20], now = before.get(Calendar.HOUR_OF_DAY) * 60 + before.get(Calendar.MINUTE);
        // Allows the minute to roll over between reading the clock and the click, with midnight
        // wrapping: 23:59 may be written as 0:00.
        assertTrue(minutes == now || minutes == (now + 1) % 1440);
        assertEquals(week, r[22]);
        int[] days = {R.string.week_mon, R.string.week_tue, R.string.week_wed, R.string.week_thu, R.string.week_fri,
                R.string.week_sat, R.string.week_sun};
        assertEquals(a.getString(days[week - 1]), text(a, R.id.txt_week));
        assertEquals(a.getString(R.string.control_device_time_suc), ShadowToast.getTextOfLatestToast());
        // Minutes under 10 are padded and hours are not: 9 and 8 show as "9:08".
        assertEquals(r[19] + ":" + (r[20] < 10 ? "0" : "") + r[20], text(a, R.id.txt_time));
    }

    @Test
    public void refreshRedrawsWhatTheDeviceHoldsNow() {
        ControlDeviceGeneral a = open(GENERAL, ControlDeviceGeneral.class);
        // Set 51 gives "25.5" and progress 41. Register 9's low byte, 7, gives Sunday, and
        // register 8's two bytes, 7 and 5, give "7:05".
        write(GENERAL, 1, 0x29, 51);
        write(GENERAL, 9, 0, 7);
        write(GENERAL, 8, 7, 5);
        click(a, R.id.refresh);
        assertEquals("25.5", text(a, R.id.txt_set_temp));
        assertEquals("7:05", text(a, R.id.txt_time));
        assertEquals(a.getString(R.string.week_sun), text(a, R.id.txt_week));
        assertEquals(41, ((SeekArc) a.findViewById(R.id.myArcView)).getProgress());
    }

    @Test
    public void typeAndFanSpeedComeFromTheActionSheet() {
        ControlDeviceHybrid h = open(HYBRID, ControlDeviceHybrid.class);
        click(h, R.id.ll_type);
        sheet(h.getString(R.string.wind_disc_cooling_mode));
        // Type and speed share register 7's low byte at reply index 18. The type changes the high
        // half, for example 0x24 for cooling and 0x44 for floor heating.
        assertEquals(0x24, reg(HYBRID, 18));
        assertEquals(R.drawable.type_cold, image(h, R.id.img_type));
        click(h, R.id.ll_type);
        sheet(h.getString(R.string.floor_heating_type));
        assertEquals(0x44, reg(HYBRID, 18));
        // Floor heating hides the speed control; the wind-disk-with-floor-heating type shows it
        // again.
        assertEquals(View.GONE, h.findViewById(R.id.ll_speed).getVisibility());
        click(h, R.id.ll_type);
        sheet(h.getString(R.string.heating_mode_of_wind_disk_floor_heating));
        assertEquals(View.VISIBLE, h.findViewById(R.id.ll_speed).getVisibility());

        click(h, R.id.ll_speed);
        sheet(h.getString(R.string.low_speed));
        // Speed changes the low half: low gives 0x51 and high gives 0x53 under the same type.
        assertEquals(0x51, reg(HYBRID, 18));
        assertEquals(R.drawable.wind_low, image(h, R.id.img_speed));
        click(h, R.id.ll_speed);
        sheet(h.getString(R.string.high_speed));
        assertEquals(0x53, reg(HYBRID, 18));
        assertEquals(R.drawable.wind_high, image(h, R.id.img_speed));
        // the advanced settings resend the speed just chosen
        h.findViewById(R.id.ll_setting).performLongClick();
        Activity adv = Robolectric.buildActivity(AdvanceSettingHybrid.class, shadowOf(h).getNextStartedActivity()).setup().get();
        ((EditText) adv.findViewById(R.id.et_dly)).setText("7");
        click(adv, R.id.finish);
        // The delay typed in the advanced screen lands in register 7's high byte, while its low
        // byte keeps the speed just chosen.
        assertEquals(7, reg(HYBRID, 17));
        assertEquals(0x53, reg(HYBRID, 18));
    }

    @Test
    public void longPressOpensTheScheduleAndTheSettingsOfTheHardware() {
        ControlDeviceGeneral g = open(GENERAL, ControlDeviceGeneral.class);
        g.findViewById(R.id.time_schedule).performLongClick();
        assertEquals(TimeScheduleSettingActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        g.findViewById(R.id.ll_setting).performLongClick();
        assertEquals(AdvanceSettingGeneral.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
        // a hardware byte of no known kind only gets a toast
        write(GENERAL, 22, 0x20, 0x12);
        click(g, R.id.refresh);
        g.findViewById(R.id.ll_setting).performLongClick();
        // No screen is started; only the toast appears.
        assertEquals(null, shadowOf(g).getNextStartedActivity());
        assertEquals("unknown error", ShadowToast.getTextOfLatestToast());

        ControlDeviceHybrid h = open(HYBRID, ControlDeviceHybrid.class);
        h.findViewById(R.id.time_schedule).performLongClick();
        assertEquals(TimeScheduleSettingActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        h.findViewById(R.id.ll_setting).performLongClick();
        assertEquals(AdvanceSettingHybrid.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());

        openSdkPackaging.configWifi("Home", "secret");
        // The RF device opens the same general control screen, but its settings long press leads
        // to the RF settings screen.
        ControlDeviceGeneral rf = open(RF, ControlDeviceGeneral.class);
        rf.findViewById(R.id.ll_setting).performLongClick();
        assertEquals(AdvanceSettingRF.class.getName(), shadowOf(rf).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedWriteGivesItsToastAndChangesNothing() {
        ControlDeviceGeneral g = open(GENERAL, ControlDeviceGeneral.class);
        WifiSdk.setOffline(GENERAL, true);
        // Each control is paired by index with the failure toast it must show when its write
        // cannot reach the device.
        int[] ids = {R.id.ll_power, R.id.ll_mode, R.id.img_temp_add, R.id.ll_lock, R.id.ll_fre, R.id.ll_time};
        int[] texts = {R.string.control_device_poweron_fail, R.string.control_device_mode_fail, R.string.control_device_sv_fail,
                R.string.control_device_lock_fail, R.string.control_device_fre_fail, R.string.control_device_time_fail};
        for (int i = 0; i < ids.length; i++) {
            click(g, ids[i]);
            assertEquals(g.getString(texts[i]), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(R.drawable.btn_power, image(g, R.id.img_power));
        assertEquals(R.drawable.off, image(g, R.id.img_lock));
        WifiSdk.setOffline(GENERAL, false);
        // The plus press never landed: register 1 still holds the raw 45 it was opened with.
        assertEquals(45, reg(GENERAL, 6));

        ControlDeviceHybrid h = open(HYBRID, ControlDeviceHybrid.class);
        WifiSdk.setOffline(HYBRID, true);
        click(h, R.id.ll_type);
        sheet(h.getString(R.string.wind_disc_cooling_mode));
        assertEquals(h.getString(R.string.control_device_type_fail), ShadowToast.getTextOfLatestToast());
        click(h, R.id.ll_speed);
        sheet(h.getString(R.string.low_speed));
        assertEquals(h.getString(R.string.control_device_speed_fail), ShadowToast.getTextOfLatestToast());
        // The speed icon stays at the auto icon the device started with.
        assertEquals(R.drawable.wind_auto, image(h, R.id.img_speed));
    }

    // The rules the screens rest on

    @Test
    public void limitsOutOfRangeShowTheReminderAndWidenTheArc() {
        // Raw 80 is 40.0 degrees, above the upper limit of 35, so opening shows the reminder
        // dialog built from those numbers.
        write(GENERAL, 1, 0x29, 80);
        ControlDeviceGeneral g = open(GENERAL, ControlDeviceGeneral.class);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(g.getString(R.string.remind_sv) + "40.0" + g.getString(R.string.remind_sv_svherror) + "35"
                + g.getString(R.string.remind_sv_degree) + g.getString(R.string.remind_reset), shadowOf(d).getMessage().toString());
        SeekArc arc = g.findViewById(R.id.myArcView);
        // Progress 80 - 10 = 70 lies past the usual 60, so the arc now reaches the out-of-range
        // value, and plus still steps to 81, or "40.5".
        assertEquals(70, arc.getProgress());
        click(g, R.id.img_temp_add);
        assertEquals(81, reg(GENERAL, 6));
        assertEquals("40.5", text(g, R.id.txt_set_temp));

        // Register 4 holds the limits as upper 3 and lower 5, an upper limit below the lower one.
        // The set value of 8, or 4.0, breaks both, so the message lists all three faults.
        write(HYBRID, 4, 3, 5);
        write(HYBRID, 1, 0x2B, 8);
        ControlDeviceHybrid h = open(HYBRID, ControlDeviceHybrid.class);
        assertEquals(h.getString(R.string.remind_sv) + "4.0" + h.getString(R.string.remind_sv_svlerror) + "5"
                + h.getString(R.string.remind_sv_degree) + h.getString(R.string.remind_sv) + "4.0"
                + h.getString(R.string.remind_sv_svherror) + "3" + h.getString(R.string.remind_sv_degree)
                + h.getString(R.string.remind_svh_error) + "3" + h.getString(R.string.remind_svh_svlerror) + "5"
                + h.getString(R.string.remind_sv_degree) + h.getString(R.string.remind_reset),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A set value below the arc's range pins the progress at 0.
        assertEquals(0, ((SeekArc) h.findViewById(R.id.myArcView)).getProgress());
    }

    @Test
    public void modeReturnsToTheSavedWeekModeAndKeepsSen() {
        // Flag 0x40 together with register 2 at 0x21, 2 makes the screen show the auto_temp mode.
        // Pressing mode writes 0x22 and keeps the low byte 2.
        WifiSdk.setFlags(GENERAL, 0x40);
        write(GENERAL, 2, 0x21, 2);
        ControlDeviceGeneral g = open(GENERAL, ControlDeviceGeneral.class);
        assertEquals(g.getString(R.string.control_device_auto_temp), text(g, R.id.txt_mode));
        click(g, R.id.ll_mode);
        assertEquals(0x22, reg(GENERAL, 7));
        assertEquals(2, reg(GENERAL, 8));

        ControlDeviceHybrid h = open(HYBRID, ControlDeviceHybrid.class);
        click(h, R.id.ll_mode);
        // On the hybrid screen auto is 0x22 and manual 0x20.
        assertEquals(0x22, reg(HYBRID, 7));
        assertEquals(h.getString(R.string.control_device_auto), text(h, R.id.txt_mode));
        click(h, R.id.ll_mode);
        assertEquals(0x20, reg(HYBRID, 7));
        assertEquals(h.getString(R.string.control_device_hand), text(h, R.id.txt_mode));
    }

    @Test
    public void hybridRegisterZeroFramesResendTheFlagsAndTheLock() {
        // Register 0's low byte starts at 0x0F. Power off clears only bit 0 to give 0x0E, lock
        // sets the high byte without touching it, and power on gives 0x0F back while the lock
        // stays set.
        write(HYBRID, 0, 0, 0x0F);
        ControlDeviceHybrid h = open(HYBRID, ControlDeviceHybrid.class);
        click(h, R.id.ll_power);
        assertEquals(0, reg(HYBRID, 3));
        assertEquals(0x0E, reg(HYBRID, 4));
        assertEquals(h.getString(R.string.close), text(h, R.id.txt_set_temp));
        click(h, R.id.ll_lock);
        assertEquals(1, reg(HYBRID, 3));
        assertEquals(0x0E, reg(HYBRID, 4));
        assertEquals(R.drawable.on, image(h, R.id.img_lock));
        click(h, R.id.ll_power);
        assertEquals(1, reg(HYBRID, 3));
        assertEquals(0x0F, reg(HYBRID, 4));
    }
}
