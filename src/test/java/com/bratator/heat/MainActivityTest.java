/*
 * Drives MainActivity through Robolectric against WifiSdk devices whose replies and offline state
 * the tests set, checking the list, its rows and what the app saves. Each test saves a device list
 * through FileManager, builds the activity with setup(), then idles the main looper so the row
 * queries' results land in the adapter. Helpers find a row by mac, tap or long-press it, answer
 * dialogs, send touch events and read started screens from the activity's shadow. Static state
 * such as DragListView.FLAG and MyApplication's fields is shared with the screens, so it is reset
 * or checked directly.
 */
package com.bratator.heat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratator.heat.DVconstant.DVConstants;
import com.bratator.heat.Voice.SelectAreaActivity;
import com.bratator.heat.data.FileManager;
import com.bratator.heat.modbus.MyApplication;
import com.bratator.heat.openSdkPackaging.openSdkPackaging;
import com.bratator.heat.probe_device.ProbeDeviceActivity;
import com.bratator.heat.tools.DavellUtils;
import com.bratator.heat.view.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import wifisdk.WifiSdk;

/** The device list as the app starts it, with the simulated thermostats. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tapped, GENERAL opens the general control screen and HYBRID the hybrid one.
     */
    static final String GENERAL = "A0B1C2D3E401", HYBRID = "A0B1C2D3E402";

    @Before
    public void setUp() {
        // The row queries run inline; their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A static that move mode sets, so a test that ended in move mode would otherwise carry it
        // into the next.
        DragListView.FLAG = false;
    }

    /** Saves the probed devices as the app's list, as the probe screen does, then starts the app. */
    private ActivityController<MainActivity> start() {
        // The activity reads the saved list while starting, so the list must be written before the
        // activity is built.
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, openSdkPackaging.probeList());
        return startSaved();
    }

    private ActivityController<MainActivity> startSaved() {
        // setup() runs create, start and resume; the idle then delivers the query results posted
        // to the main looper.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static DragListView list(MainActivity a) {
        return a.findViewById(R.id.device_list_view);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(MainActivity a, int position) {
        // Each adapter item is the map its row is drawn from, keyed by names such as "device_mac"
        // and "set_temp".
        return (Map<String, Object>) list(a).getAdapter().getItem(position);
    }

    private static int pos(MainActivity a, String mac) {
        // Returns -1 when the mac isn't listed, and row(a, mac) then asks the adapter for position
        // -1.
        for (int i = 0; i < list(a).getCount(); i++) if (mac.equals(row(a, i).get("device_mac"))) return i;
        return -1;
    }

    private static Map<String, Object> row(MainActivity a, String mac) {
        return row(a, pos(a, mac));
    }

    private static DeviceInfo probed(String mac) {
        // Reads the probe data again, so a rename or lock shows here only if it reached the
        // device; null when the mac isn't probed.
        for (DeviceInfo d : openSdkPackaging.probeList()) if (d.getMac().equals(mac)) return d;
        return null;
    }

    private static String started(MainActivity a) {
        // getNextStartedActivity removes the intent it returns, so each call sees only screens
        // started since the last call; null means none.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private static void tap(MainActivity a, String mac) {
        int p = pos(a, mac);
        // The position doubles as the row id.
        list(a).performItemClick(list(a).getChildAt(p), p, p);
        idle();
    }

    /** Long-presses the device's row and picks an item of the menu; returns the dialog it opens. */
    private static AlertDialog menu(MainActivity a, String mac, int item) {
        int p = pos(a, mac);
        // Calls the listener directly, then picks the menu item; afterwards the latest dialog is
        // the one that item opened, not the menu.
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), list(a).getChildAt(p), p, p);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void yes(AlertDialog d) {
        // Idling lets the work the button starts post its result before the caller checks it.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void touch(View v, int action, View at) {
        long t = SystemClock.uptimeMillis();
        // x is fixed at 10 and y is the vertical middle of the row at, so the event lands on that
        // row; down time and event time are the same instant.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, (at.getTop() + at.getBottom()) / 2f, 0));
    }

    @Test
    public void startShowsEachQueriedDeviceAndTheStateOfAFailedOne() {
        MainActivity a = start().get();
        assertEquals(2, list(a).getCount());
        // Temperatures are half-degree counts: 0x2D is 45, shown as 22.5°C, and 0x29 is 41, shown
        // as 20.5°C.
        Map<String, Object> g = row(a, GENERAL), h = row(a, HYBRID);
        assertEquals("Living room", g.get("device_name"));
        assertEquals("22.5°C", g.get("set_temp"));    // reply [6] 0x2D
        assertEquals("20.5°C", g.get("room_temp"));   // [5] 0x29, sensor mode 0
        assertEquals(R.drawable.power_on, g.get("power"));
        assertEquals(R.drawable.type_floor_heating, g.get("DVType"));
        assertEquals(R.drawable.s_local, g.get("device_state"));
        assertEquals("22.0°C", h.get("set_temp"));
        assertEquals("21.5°C", h.get("room_temp"));
        assertEquals(R.drawable.type_hot_floor_heating, h.get("DVType"));
        // The drawn row shows the same text as its map, so the adapter binds it to the view.
        View r = list(a).getChildAt(pos(a, GENERAL));
        assertEquals("22.5°C", ((TextView) r.findViewById(R.id.item_set_temp)).getText().toString());

        // HYBRID's queries now fail; the second start reads the saved list again and queries each
        // device anew.
        WifiSdk.setOffline(HYBRID, true);
        MainActivity b = startSaved().get();
        h = row(b, HYBRID);
        assertEquals(R.drawable.s_offline, h.get("device_state"));
        // A failed row shows "--°C", the offline icon and type 0, and the other row is unaffected.
        assertEquals("--°C", h.get("set_temp"));
        assertEquals(0, h.get("DVType"));
        assertEquals(R.drawable.s_local, row(b, GENERAL).get("device_state"));
        // Two starts over the same two devices leave the history at two entries, not four.
        assertEquals(2, new DavellUtils(b).getHistoryList().size());
    }

    @Test
    public void pullToRefreshProbesAndQueriesAgain() {
        MainActivity a = start().get();
        // Name and lock change on the device side only, so the rows can show them only if the
        // refresh probes again.
        openSdkPackaging.ChangeNameOrLock(GENERAL, "Hall", 1);
        WifiSdk.setOffline(HYBRID, true);
        SwipeRefreshLayout s = a.findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        // A downward drag from y 10 to 400 in 20-pixel steps goes far enough to start the refresh.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 400; y += 20) s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(s.isRefreshing());
        // The layout calls its listener when the spinner's animation ends, which Robolectric never
        // reports to the view: end it as drawing would.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(s, "mCircleView"), "onAnimationEnd");
        // The idle runs the refresh's probe and queries, after which the spinner has stopped.
        idle();
        assertEquals("Hall", row(a, GENERAL).get("device_name"));
        assertEquals(1, row(a, GENERAL).get("device_lock"));
        assertEquals(R.drawable.s_offline, row(a, HYBRID).get("device_state"));
        assertFalse(s.isRefreshing());
    }

    @Test
    public void moveModeDragsARowAndTheOrderSurvivesARestart() {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        View menu = a.findViewById(R.id.rel_drag_menu);
        TextView text = a.findViewById(R.id.txt_drag_menu);
        SwipeRefreshLayout s = a.findViewById(R.id.swipeRefreshLayout);
        // The menu toggles move mode: it sets the flag, relabels itself and disables
        // pull-to-refresh, so a vertical drag reorders rows instead of refreshing.
        menu.performClick();
        assertTrue(DragListView.FLAG);
        assertEquals(a.getString(R.string.main_change_move), text.getText().toString());
        assertFalse(s.isEnabled());
        DragListView l = list(a);
        View first = l.getChildAt(0), second = l.getChildAt(1);
        String top = (String) row(a, 0).get("device_mac");
        // Down on the first row, a move onto the second and up there swap the two rows, and
        // MyApplication.DeviceList follows the new order.
        touch(l, MotionEvent.ACTION_DOWN, first);
        touch(l, MotionEvent.ACTION_MOVE, second);
        touch(l, MotionEvent.ACTION_UP, second);
        assertEquals(top, row(a, 1).get("device_mac"));
        assertEquals(top, MyApplication.DeviceList.get(1).getMac());
        menu.performClick();
        assertFalse(DragListView.FLAG);
        assertEquals(a.getString(R.string.main_change_edit), text.getText().toString());
        assertTrue(s.isEnabled());

        // Destroying and starting again reads the saved list, which must now carry the dragged
        // order.
        c.pause().stop().destroy();
        assertEquals(top, row(startSaved().get(), 1).get("device_mac"));
    }

    @Test
    public void aDragWhileMoreThanFiveDevicesArePolledLeavesEachRowItsOwnReply() throws InterruptedException {
        // Two probed devices plus four spare macs ending 04 to 07 make six, more than five polled
        // at once.
        ArrayList<DeviceInfo> six = openSdkPackaging.probeList();
        for (int i = 3; i <= 6; i++) {
            DeviceInfo d = new DeviceInfo();
            d.setMac("A0B1C2D3E40" + (i + 1));
            d.setName("Spare " + i);
            six.add(d);
        }
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, six);
        MainActivity a;
        Thread poll = null;
        synchronized (WifiSdk.class) { // the thermostats answer slowly: the one polling thread waits at the first
            a = startSaved().get();
            // Spins until the RefreshThread is found inside WifiSdk.send, held by this lock, so
            // the drag below happens mid-poll.
            while (poll == null || !Arrays.toString(poll.getStackTrace()).contains("WifiSdk.send")) {
                for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof MainActivity.RefreshThread) poll = t;
            }
            // The drag swaps the first two rows while the poll is still waiting.
            a.findViewById(R.id.rel_drag_menu).performClick();
            DragListView l = list(a);
            touch(l, MotionEvent.ACTION_DOWN, l.getChildAt(0));
            touch(l, MotionEvent.ACTION_MOVE, l.getChildAt(1));
            touch(l, MotionEvent.ACTION_UP, l.getChildAt(1));
        }
        // Leaving the synchronized block lets the poll go on; join waits at most ten seconds, and
        // the idle delivers its results.
        poll.join(10000);
        idle();
        // HYBRID is now first, yet each row still holds its own device's temperatures and the poll
        // reports success.
        assertEquals(HYBRID, row(a, 0).get("device_mac"));
        assertEquals("22.0°C", row(a, HYBRID).get("set_temp"));
        assertEquals("22.5°C", row(a, GENERAL).get("set_temp"));
        assertEquals(a.getString(R.string.refresh_successed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensTheScreenOfTheHardwareOrTellsTheError() {
        MainActivity a = start().get();
        tap(a, GENERAL);
        assertEquals(ControlDeviceGeneral.class.getName(), started(a));
        assertEquals(GENERAL, MyApplication.selectDeviceMac);
        assertEquals("Living room", MyApplication.selectDeviceName);
        tap(a, HYBRID);
        assertEquals(ControlDeviceHybrid.class.getName(), started(a));
        // MyApplication.ret holds the tapped device's reply; byte 47, 0x41 here, is the hardware
        // byte that chose the hybrid screen.
        assertEquals(0x41, MyApplication.ret[47]);

        // Offline, no screen opens and the alert shows the text error code -3 gives.
        WifiSdk.setOffline(GENERAL, true);
        tap(a, GENERAL);
        assertNull(started(a));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.new_off_line), shadowOf(d).getMessage().toString());
    }

    @Test
    public void longPressRenamesLocksAndDeletes() {
        MainActivity a = start().get();
        int p = pos(a, GENERAL);
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), list(a).getChildAt(p), p, p);
        // The menu's title shows the mac followed by a version.
        assertEquals("Device A0B1C2D3E401--V1.2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Item 0 renames, item 1 toggles the lock and item 2 deletes, each confirmed by the
        // dialog's positive button.
        AlertDialog rename = menu(a, GENERAL, 0);
        ((EditText) rename.findViewById(R.id.name)).setText("Hall");
        yes(rename);
        assertEquals("Hall", row(a, GENERAL).get("device_name"));
        assertEquals("Hall", probed(GENERAL).getName());

        WifiSdk.setOffline(GENERAL, true);
        // A rename the device can't receive shows the failure toast and keeps the old name.
        rename = menu(a, GENERAL, 0);
        ((EditText) rename.findViewById(R.id.name)).setText("Den");
        yes(rename);
        assertEquals(a.getString(R.string.main_modify_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("Hall", row(a, GENERAL).get("device_name"));
        WifiSdk.setOffline(GENERAL, false);

        yes(menu(a, GENERAL, 1));
        assertEquals(1, row(a, GENERAL).get("device_lock"));
        assertEquals(1, probed(GENERAL).getLock());
        // A second toggle sets the lock back to 0.
        yes(menu(a, GENERAL, 1));
        assertEquals(0, row(a, GENERAL).get("device_lock"));

        // Deleting removes the row and saves the shorter list, leaving only HYBRID.
        yes(menu(a, GENERAL, 2));
        assertEquals(-1, pos(a, GENERAL));
        ArrayList<DeviceInfo> saved = new DavellUtils(a).getDeviceList();
        assertEquals(1, saved.size());
        assertEquals(HYBRID, saved.get(0).getMac());
    }

    @Test
    public void bottomButtonsOpenProbeConfigAndVoice() {
        MainActivity a = start().get();
        a.findViewById(R.id.ll_probe).performClick();
        assertEquals(ProbeDeviceActivity.class.getName(), started(a));
        // Clicks closer together than this are dropped, so the clock is moved on a second between
        // them.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(R.id.ll_config).performClick();
        assertEquals(ConfigDeviceActivity.class.getName(), started(a));
        a.findViewById(R.id.ll_voice).performClick();   // too fast after the last click
        assertNull(started(a));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(R.id.ll_voice).performClick();
        assertEquals(SelectAreaActivity.class.getName(), started(a));
    }

    @Test
    @SuppressWarnings("removal")
    public void backAsksThenSavesTheListAndExits() {
        MainActivity a = start().get();
        // The saved list is emptied, so two saved devices after exit can only come from the
        // activity saving on exit.
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, new ArrayList<DeviceInfo>());
        a.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.is_quit), shadowOf(d).getMessage().toString());
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything, including putting the old manager back, while
        // checkExit turns the exit into an exception carrying its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Confirming exits with status 0, which throws here instead of ending the JVM.
            assertEquals("exit 0", assertThrows(SecurityException.class, () -> yes(d)).getMessage());
        } finally {
            // Restored in finally so later tests run under the original manager.
            System.setSecurityManager(old);
        }
        assertEquals(2, new DavellUtils(a).getDeviceList().size());
    }
}
