/*
 * Drives the schedule editor through Robolectric: openEditor opens GENERAL's control screen with
 * ControlDeviceTest's helpers, long-presses the schedule strip and builds the editor from the
 * started intent. Rows show times, setpoints and the week mode from the cached reply; clicks open
 * a time picker or a setpoint dialog, whose buttons are pressed and then settled. The tests change
 * the device's bytes with write, press finish or refresh, and compare reg and MyApplication.ret
 * with what the rows show.
 */
package com.bratator.heat;

import static com.bratator.heat.ControlDeviceTest.GENERAL;
import static com.bratator.heat.ControlDeviceTest.reg;
import static com.bratator.heat.ControlDeviceTest.text;
import static com.bratator.heat.ControlDeviceTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratator.heat.modbus.MyApplication;
import com.bratator.heat.view.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import wifisdk.WifiSdk;

/** The schedule editor, opened by a long press on the control screen's strip. */
@RunWith(RobolectricTestRunner.class)
public class TimeScheduleSettingTest {
    @Before
    public void setUp() {
        // AsyncTask background work runs on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A static, so move mode left on elsewhere is switched off first.
        DragListView.FLAG = false;
    }

    static TimeScheduleSettingActivity openEditor() {
        ControlDeviceGeneral screen = ControlDeviceTest.open(GENERAL, ControlDeviceGeneral.class);
        screen.findViewById(R.id.time_schedule).performLongClick();
        TimeScheduleSettingActivity t = Robolectric.buildActivity(TimeScheduleSettingActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ControlDeviceTest.settle();
        return t;
    }

    /** Opens the setpoint dialog of a row and returns it. */
    static AlertDialog setpoint(TimeScheduleSettingActivity t, int row) {
        // The latest alert dialog after the click is that row's setpoint dialog.
        t.findViewById(row).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        ControlDeviceTest.settle();
    }

    static String dialogText(Dialog d) {
        // The label is the row's prompt followed by the value, such as the third prompt and
        // "20.0°C".
        return ((TextView) d.findViewById(R.id.txt_pv)).getText().toString();
    }

    @Test
    public void rowsShowTheCachedScheduleAndFinishWritesTheEdits() {
        TimeScheduleSettingActivity t = openEditor();
        // Hours are unpadded, setpoints have one decimal.
        assertEquals("6:00", text(t, R.id.txt_timer1));
        assertEquals("22:00", text(t, R.id.txt_timer8));
        assertEquals("22.0°C", text(t, R.id.txt_sv1));
        assertEquals("17.0°C", text(t, R.id.txt_sv2));
        Spinner spinner = t.findViewById(R.id.spinner1);
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(View.VISIBLE, t.findViewById(R.id.txt_wordend).getVisibility());

        // Picking 9:05 shows "9:05" with minutes padded to two digits; finish then writes 9 and 5
        // at reg 25 and 26.
        t.findViewById(R.id.txt_timer2).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("9:05", text(t, R.id.txt_timer2));

        AlertDialog d = setpoint(t, R.id.txt_sv3);
        assertEquals(t.getString(R.string.setting_set_temps3) + "20.0°C", dialogText(d));
        // One add step is 0.5°C: 20.0 becomes 20.5, written as 41 half-degrees at reg 41.
        d.findViewById(R.id.img_temp_add).performClick();
        assertEquals(t.getString(R.string.setting_set_temps3) + "20.5°C", dialogText(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("20.5°C", text(t, R.id.txt_sv3));

        // Position 2 hides the end-of-week label.
        spinner.setSelection(2);
        ControlDeviceTest.settle();
        assertEquals(View.INVISIBLE, t.findViewById(R.id.txt_wordend).getVisibility());

        t.findViewById(R.id.finish).performClick();
        assertTrue(t.isFinishing());
        // the mode register: week mode 3 kept in the high nibble (manual stays manual), sen resent
        assertEquals(0x30, reg(GENERAL, 7));
        assertEquals(0, reg(GENERAL, 8));
        assertEquals(9, reg(GENERAL, 25));
        assertEquals(5, reg(GENERAL, 26));
        // sv1's 22.0°C goes out as 0x2C, 44 half-degrees.
        assertEquals(41, reg(GENERAL, 41));
        assertEquals(0x2C, reg(GENERAL, 39));
        assertEquals(22, reg(GENERAL, 37));
        assertEquals(0x30, MyApplication.ret[7]);
        assertEquals(41, MyApplication.ret[41]);
    }

    @Test
    public void aFailedWriteShowsTheRetryDialogAndBackTriesAgain() {
        TimeScheduleSettingActivity t = openEditor();
        // Offline, finish shows the retry dialog instead of closing, and pressing retry fails
        // again with the editor still open.
        WifiSdk.setOffline(GENERAL, true);
        t.findViewById(R.id.finish).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(t.getString(R.string.advance_setting_retry_title), shadowOf(d).getTitle().toString());
        assertFalse(t.isFinishing());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(t.isFinishing());

        // Back is consumed and asks again with a new dialog, whose negative button closes the
        // editor.
        assertTrue(t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != d && again.isShowing());
        press(again, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(t.isFinishing());
    }

    @Test
    public void refreshReadsTheScheduleBack() {
        TimeScheduleSettingActivity t = openEditor();
        // The device's bytes change under the open editor and only refresh shows them: 5 and 16
        // become "5:16", 49 becomes 24.5°C and mode 0x30 selects position 2.
        write(GENERAL, 10, 5, 16);
        write(GENERAL, 18, 49, 0x22);
        write(GENERAL, 2, 0x30, 0);
        t.findViewById(R.id.refresh).performClick();
        ControlDeviceTest.settle();
        assertEquals("5:16", text(t, R.id.txt_timer1));
        assertEquals("24.5°C", text(t, R.id.txt_sv1));
        assertEquals(2, ((Spinner) t.findViewById(R.id.spinner1)).getSelectedItemPosition());

        WifiSdk.setOffline(GENERAL, true);
        // A failed refresh shows the query-failure dialog and leaves the rows as they were.
        t.findViewById(R.id.refresh).performClick();
        assertEquals(t.getString(R.string.control_device_query_fail),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("5:16", text(t, R.id.txt_timer1));
    }

    @Test
    public void setpointStepsStopAtTheLimitsGoOffBelowAndRemindOutOfRange() {
        // Written before opening, so the editor caches sv1 as 10, 5.0°C, and sv2 as 80, 40.0°C.
        write(GENERAL, 18, 10, 80);
        TimeScheduleSettingActivity t = openEditor();
        AlertDialog d = setpoint(t, R.id.txt_sv1);
        SeekBar bar = d.findViewById(R.id.seekBar1);
        // The bar counts half-degree steps from 5.0°C: progress 0 is 5.0°C and max 60 is 35.0°C,
        // the svh.
        assertEquals(60, bar.getMax());
        assertEquals(0, bar.getProgress());
        String p1 = t.getString(R.string.setting_set_temps1);
        // Stepping below 5.0°C gives 0.0°C, the off value, and disables the bar; one step up from
        // off goes back to 5.0°C.
        d.findViewById(R.id.img_temp_sub).performClick();
        assertEquals(p1 + "0.0°C", dialogText(d));
        assertFalse(bar.isEnabled());
        d.findViewById(R.id.img_temp_add).performClick();
        assertEquals(p1 + "5.0°C", dialogText(d));
        assertTrue(bar.isEnabled());
        d.findViewById(R.id.img_temp_sub).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0.0°C", text(t, R.id.txt_sv1));

        d = setpoint(t, R.id.txt_sv2);
        // sv2's 40.0°C is above svh 35, so a reminder opens before the setpoint dialog and is the
        // second-last shown.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        AlertDialog remind = (AlertDialog) shown.get(shown.size() - 2);
        assertEquals(t.getString(R.string.remind_title), shadowOf(remind).getTitle().toString());
        assertEquals(t.getString(R.string.remind_sv) + "40.0" + t.getString(R.string.remind_sv_svherror) + "35"
                + t.getString(R.string.remind_sv_degree) + t.getString(R.string.remind_reset),
                shadowOf(remind).getMessage().toString());
        bar = d.findViewById(R.id.seekBar1);
        assertEquals(188, bar.getMax());
        // Progress 70 is (40.0 - 5.0) / 0.5.
        assertEquals(70, bar.getProgress());
        assertEquals(t.getString(R.string.setting_set_temps2) + "40.0°C", dialogText(d));

        // Finish writes the switched-off sv1 as 0 at reg 39 and keeps sv2's 80 at reg 40.
        t.findViewById(R.id.finish).performClick();
        assertEquals(0, reg(GENERAL, 39));
        assertEquals(80, reg(GENERAL, 40));
    }
}
