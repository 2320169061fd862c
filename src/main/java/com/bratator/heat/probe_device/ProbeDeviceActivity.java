/*
 * Each probe reloads the saved history, merges the probe's devices into it by mac, saves it back,
 * and then rebuilds the map rows the SimpleAdapter shows. Rows are built in history order, so a
 * tapped position indexes HistoryList directly. Adding a device checks MyApplication.DeviceList
 * for its mac, then updates that list, then its file, then the SDK, in that order.
 */
package com.bratator.heat.probe_device;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.bratator.heat.DVconstant.DVConstants;
import com.bratator.heat.DeviceInfo;
import com.bratator.heat.R;
import com.bratator.heat.data.FileManager;
import com.bratator.heat.modbus.MyApplication;
import com.bratator.heat.openSdkPackaging.openSdkPackaging;
import com.bratator.heat.tools.DavellUtils;
import com.bratator.heat.tools.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Probes the LAN and lists every device seen so far (the history, updated by the probe). Tapping
 * one adds it to the device list; MainActivity reloads that list when it resumes.
 */
public class ProbeDeviceActivity extends Activity {
    private Context mContext;
    private DavellUtils davellUtils;
    /**
     * Replaced on every probe by a fresh read from file, so entries already handed to the device
     * list are not changed by later probes.
     */
    private ArrayList<DeviceInfo> HistoryList = new ArrayList<>();
    /**
     * Backing list of the adapter. It is cleared and refilled in place so the adapter keeps the
     * same reference.
     */
    private ArrayList<Map<String, Object>> devices = new ArrayList<>();
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.probe_device);
        mContext = this;
        davellUtils = new DavellUtils(mContext);

        ListView listView = (ListView) findViewById(R.id.probe_list_view);
        adapter = new SimpleAdapter(mContext, devices, R.layout.probe_device_item,
                new String[]{"device_name", "device_mac", "device_lock"},
                new int[]{R.id.txt_name, R.id.txt_mac, R.id.txt_lock});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> addDevice(HistoryList.get(position)));
        findViewById(R.id.btn_probe).setOnClickListener(v -> probe());
        // Probes once when the screen opens; the button repeats the probe.
        probe();
    }

    /**
     * Probes and updates the history the way MainActivity.probe_and_update_List does, then
     * rebuilds the rows from it.
     */
    private void probe() {
        // Example: history is [A, B] and the probe finds B renamed plus a new C. B takes the
        // probe's values and C is appended, giving [A, B', C]. A stays even though it was not
        // seen.
        HistoryList = davellUtils.getHistoryList();
        ArrayList<DeviceInfo> probelist = openSdkPackaging.probeList();
        for (DeviceInfo device : probelist) {
            boolean unHistory = true;
            for (DeviceInfo history : HistoryList) {
                // Every history entry with this mac is overwritten, including password and
                // subdevice, which probeList sets to null and 0.
                if (device.getMac().equals(history.getMac())) {
                    history.setName(device.getName());
                    history.setKey(device.getKey());
                    history.setLock(device.getLock());
                    history.setPassword(device.getPassword());
                    history.setSubdevice(device.getSubdevice());
                    history.setType(device.getType());
                    unHistory = false;
                }
            }
            if (unHistory) {
                HistoryList.add(device);
            }
        }
        FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);

        devices.clear();
        for (DeviceInfo device : HistoryList) {
            Map<String, Object> row = new HashMap<>();
            row.put("device_name", device.getName());
            row.put("device_mac", device.getMac());
            // A lock of 0 reads as unlocked, and any other value reads as locked.
            row.put("device_lock", getString(device.getLock() == 0 ? R.string.probe_device_unlocked : R.string.probe_device_locked));
            devices.add(row);
        }
        adapter.notifyDataSetChanged();
    }

    private void addDevice(DeviceInfo device) {
        // MyApplication.DeviceList must already be loaded. A mac that is already present only gets
        // a toast, and nothing is saved or sent.
        for (DeviceInfo info : MyApplication.DeviceList) {
            if (info.getMac().equals(device.getMac())) {
                ToastUtils.showToast(mContext, getString(R.string.probe_device_exist));
                return;
            }
        }
        // The in-memory list is changed first, so the file written next includes the new device.
        MyApplication.DeviceList.add(device);
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, MyApplication.DeviceList);
        openSdkPackaging.addDevice(device);
        ToastUtils.showToast(mContext, getString(R.string.probe_device_added));
    }
}
