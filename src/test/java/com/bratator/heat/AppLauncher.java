package com.bratator.heat;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.bratator.heat.probe_device.ProbeDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;

/**
 * Starts the app (README: mvn -q test -Dtest=AppLauncher): MainActivity under Robolectric, its
 * host here, with the simulated thermostats of stubs/. As a user would, it adds every thermostat
 * the probe screen lists, goes back and prints the device list. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.ll_probe).performClick();
        ActivityController<ProbeDeviceActivity> probe = Robolectric.buildActivity(ProbeDeviceActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        ListView found = probe.get().findViewById(R.id.probe_list_view);
        for (int i = 0; i < found.getAdapter().getCount(); i++) {
            shadowOf(found).performItemClick(i);
        }
        probe.pause().stop().destroy();
        main.pause().resume();
        shadowOf(getMainLooper()).idle();
        ListView rows = main.get().findViewById(R.id.device_list_view);
        System.out.println("Device list:");
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getAdapter().getItem(i);
            System.out.println("  " + row.get("device_name") + "  " + row.get("device_mac") + "  set "
                    + row.get("set_temp") + "  room " + row.get("room_temp") + "  power "
                    + (row.get("power").equals(R.drawable.power_on) ? "on" : "off"));
        }
    }
}
