/*
 * Walks the app's other screens the way a user reaches them: each test starts MainActivity over a
 * chosen subset of the probed devices, clicks a button or row, and builds the started screen from
 * the intent on the shadow. AsyncTask work runs on the calling thread and each idle moves the
 * clock two seconds, so queries and delayed posts finish before each check. The tests then check
 * toasts, dialogs, the probe list, and the bytes the device and MyApplication.ret hold after an
 * advanced-settings write.
 */
package com.bratator.heat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.bratator.heat.DVconstant.DVConstants;
import com.bratator.heat.Voice.SelectAreaActivity;
import com.bratator.heat.data.FileManager;
import com.bratator.heat.modbus.MyApplication;
import com.bratator.heat.openSdkPackaging.openSdkPackaging;
import com.bratator.heat.probe_device.ProbeDeviceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import wifisdk.WifiSdk;

/** Probe, WiFi config, voice areas and the advanced settings, opened the way the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * RF is probed only after configWifi, as the config test shows.
     */
    private static final String GENERAL = "A0B1C2D3E401", HYBRID = "A0B1C2D3E402", RF = "A0B1C2D3E403";
    /**
     * Kept so a test can pause and resume the main screen around another one.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void inline() {
        // AsyncTask background work runs on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** MainActivity started with the probed devices among macs saved as its list. */
    private MainActivity startMain(String... macs) {
        // Keeps the order of probeList, not of macs; with no macs an empty list is saved.
        ArrayList<DeviceInfo> list = new ArrayList<>();
        for (DeviceInfo d : openSdkPackaging.probeList()) {
            if (Arrays.asList(macs).contains(d.getMac())) list.add(d);
        }
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, list);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    private static void idle() {
        // Moving the clock two seconds also runs anything posted with a delay up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // A NullPointerException follows here if no screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building with the intent hands its extras to the new screen.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    private static int rows(MainActivity activity) {
        return ((ListView) activity.findViewById(R.id.device_list_view)).getAdapter().getCount();
    }

    private static void tap(ListView list, String mac) {
        for (int i = 0; i < list.getCount(); i++) {
            if (mac.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("device_mac"))) {
                // A null view is enough here, with the position also used as row id; a mac that
                // isn't listed fails the test.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(mac + " not listed");
    }

    private static boolean probed(String mac) {
        for (DeviceInfo d : openSdkPackaging.probeList()) {
            if (d.getMac().equals(mac)) return true;
        }
        return false;
    }

    @Test
    public void probeAddsDeviceToMainListOnce() {
        MainActivity activity = startMain(GENERAL);
        activity.findViewById(R.id.ll_probe).performClick();
        // Paused as a covering screen would pause it; the later resume makes it show the list the
        // probe screen saved.
        main.pause();
        ProbeDeviceActivity probe = next(activity, ProbeDeviceActivity.class);
        ListView list = probe.findViewById(R.id.probe_list_view);
        // HYBRID is new and gets added, GENERAL is already listed and is refused, so the main list
        // ends with two rows.
        tap(list, HYBRID);
        assertEquals(probe.getString(R.string.probe_device_added), ShadowToast.getTextOfLatestToast());
        tap(list, GENERAL);
        assertEquals(probe.getString(R.string.probe_device_exist), ShadowToast.getTextOfLatestToast());
        probe.finish();
        main.resume();
        idle();
        assertEquals(2, rows(activity));
    }

    @Test
    public void configRefusesEmptyNameThenPutsThermostatOnWifi() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.ll_config).performClick();
        ConfigDeviceActivity config = next(activity, ConfigDeviceActivity.class);
        // With the SSID empty the start is refused and nothing new is probed.
        config.findViewById(R.id.btn_start).performClick();
        assertEquals(config.getString(R.string.config_ssid_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(probed(RF));
        ((EditText) config.findViewById(R.id.et_ssid)).setText("Home");
        ((EditText) config.findViewById(R.id.et_password)).setText("secret");
        config.findViewById(R.id.btn_start).performClick();
        assertEquals(config.getString(R.string.config_success), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.ll_probe).performClick();
        // The probe list now holds RF, or tap throws.
        tap(next(activity, ProbeDeviceActivity.class).findViewById(R.id.probe_list_view), RF);
    }

    @Test
    public void areaShowsItsGuide() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.ll_voice).performClick();
        SelectAreaActivity voice = next(activity, SelectAreaActivity.class);
        ((ListView) voice.findViewById(R.id.area_list_view)).performItemClick(null, 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(voice.getResources().getStringArray(R.array.voice_guides)[1], shadowOf(dialog).getMessage().toString());
    }

    /** Opens the device's control screen from the main list, then its advanced screen by long press. */
    private <T extends AdvanceSettingGeneral> T openAdvance(String mac, Class<? extends Activity> control, Class<T> cls) {
        // Only this device is saved, so it is row 0.
        MainActivity activity = startMain(mac);
        ((ListView) activity.findViewById(R.id.device_list_view)).performItemClick(null, 0, 0);
        idle();
        Activity screen = next(activity, control);
        screen.findViewById(R.id.ll_setting).performLongClick();
        // The bound on T lets AdvanceSettingHybrid and AdvanceSettingRF come back as
        // AdvanceSettingGeneral subclasses.
        return next(screen, cls);
    }

    private static void set(Activity a, int id, int value) {
        ((EditText) a.findViewById(id)).setText(Integer.toString(value));
    }

    @Test
    public void advancedWritesTheParametersOfEachKind() {
        AdvanceSettingGeneral general = openAdvance(GENERAL, ControlDeviceGeneral.class, AdvanceSettingGeneral.class);
        set(general, R.id.et_svh, 30);
        set(general, R.id.et_fre, 1);
        // Finish writes each field to its own reply byte, svh to 11 and fre to 15, updates
        // MyApplication.ret to match and closes.
        general.findViewById(R.id.finish).performClick();
        assertTrue(general.isFinishing());
        assertEquals(30, WifiSdk.readReply(GENERAL)[11]);
        assertEquals(1, WifiSdk.readReply(GENERAL)[15]);
        assertEquals(30, MyApplication.ret[11]);

        AdvanceSettingGeneral hybrid = openAdvance(HYBRID, ControlDeviceHybrid.class, AdvanceSettingHybrid.class);
        // The copy taken before the write shows bytes 7 and 18 stay as they were when only dly,
        // byte 17, is edited.
        byte[] before = WifiSdk.readReply(HYBRID);
        set(hybrid, R.id.et_dly, 7);
        hybrid.findViewById(R.id.finish).performClick();
        byte[] after = WifiSdk.readReply(HYBRID);
        assertEquals(7, after[17]);
        assertEquals(7, MyApplication.ret[17]);
        assertEquals(before[18], after[18]);
        assertEquals(before[7], after[7]);

        // RF must be on WiFi and probed before its screen can open.
        openSdkPackaging.configWifi("Home", "secret");
        AdvanceSettingGeneral rf = openAdvance(RF, ControlDeviceGeneral.class, AdvanceSettingRF.class);
        set(rf, R.id.et_sen, 1);
        rf.findViewById(R.id.finish).performClick();
        assertEquals(1, WifiSdk.readReply(RF)[8]);
        assertEquals(1, MyApplication.ret[8]);
    }

    @Test
    public void advancedRefusesSvhBelowSvlAndOffersRetryWhenOffline() {
        AdvanceSettingGeneral general = openAdvance(GENERAL, ControlDeviceGeneral.class, AdvanceSettingGeneral.class);
        set(general, R.id.et_svh, 4);
        general.findViewById(R.id.finish).performClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message.startsWith(general.getString(R.string.remind_svh_error) + 4));
        assertEquals(35, WifiSdk.readReply(GENERAL)[11]);
        assertFalse(general.isFinishing());

        set(general, R.id.et_svh, 30);
        // Offline, even a valid write fails: the retry dialog shows, the cached byte stays 35, and
        // the negative button gives up and closes.
        WifiSdk.setOffline(GENERAL, true);
        general.findViewById(R.id.finish).performClick();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(general.getString(R.string.advance_setting_retry_title), shadowOf(retry).getTitle().toString());
        assertEquals(35, MyApplication.ret[11]);
        retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(general.isFinishing());
    }
}
