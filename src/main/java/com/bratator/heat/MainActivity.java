/*
 * Runs the main device screen: it loads the managed device list and the probe history from
 * storage, merges in devices reported by the SDK probe, and shows one adapter row per managed
 * device. Each row starts with placeholder values. It is then filled by sending one fixed hex
 * query to its device and decoding the CRC-checked reply into set temperature, room temperature,
 * power and type. Polling runs on one background thread for more than five devices, and as one
 * AsyncTask per device otherwise. Taps open a device's control screen, long presses rename, lock
 * or delete it, and a reordered row list comes back through saveResult. DeviceList is written to
 * storage on stop, on confirmed exit and after each delete.
 */
package com.bratator.heat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.bratator.heat.DVconstant.DVConstants;
import com.bratator.heat.Voice.SelectAreaActivity;
import com.bratator.heat.data.FileManager;
import com.bratator.heat.modbus.MyApplication;
import com.bratator.heat.openSdkPackaging.openSdkPackaging;
import com.bratator.heat.probe_device.ProbeDeviceActivity;
import com.bratator.heat.tools.CustomDialog;
import com.bratator.heat.tools.DavellUtils;
import com.bratator.heat.tools.DialogInter;
import com.bratator.heat.tools.ToastUtils;
import com.bratator.heat.view.DragListAdapter;
import com.bratator.heat.view.DragListView;
import com.bratator.heat.view.OnResultInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements OnResultInterface {
    /**
     * Kept as a field so lambdas and inner classes can pass the activity as the Context for
     * dialogs, toasts and intents.
     */
    Context mContext = this;
    private LinearLayout ll_probe, ll_config, ll_voice;
    private DragListView listView;
    private DavellUtils davellUtils;
    private RelativeLayout rel_change;
    private TextView txt_change;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Holds every device the probe has reported, matched by MAC. It is reloaded in onResume and
     * written back under HISTORY_KEY.
     */
    private ArrayList<DeviceInfo> HistoryList = new ArrayList<>();
    /**
     * Holds the devices the user manages. List view positions index this list directly, so its
     * order must match devices. It is also published as MyApplication.DeviceList.
     */
    private ArrayList<DeviceInfo> DeviceList = new ArrayList<>();
    /**
     * Holds the adapter rows, one map per DeviceList entry in the same order. The keys are
     * device_lock, device_name, device_mac, set_temp, room_temp, power, DVType and device_state.
     */
    private ArrayList<Map<String, Object>> devices = new ArrayList<Map<String, Object>>();
    private DragListAdapter adapter = null;
    /**
     * Holds the result code of the last tap query; 0 means the device answered.
     */
    private int errorCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        davellUtils = new DavellUtils(mContext);
        // findView must run before setListener, because the listeners are attached to the views it
        // looks up.
        findView();
        setListener();
    }

    @Override
    protected void onResume() {
        // Reloaded on every resume so changes made on other screens show up. The reload replaces
        // the list object, which is why it is published to MyApplication again just below.
        DeviceList = davellUtils.getDeviceList();
        for (int i = 0; i < DeviceList.size(); i++) {
            Log.e("DeviceList", "DeviceList" + DeviceList.get(i).getKey());
        }
        HistoryList = davellUtils.getHistoryList();
        MyApplication.DeviceList = DeviceList;
        // The merge runs before Refresh so that rows are built from names and lock states the
        // probe has already updated.
        probe_and_update_List();
        Refresh();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Saves the current order and edits; the activity also stops whenever the probe, config or
        // voice screen is opened.
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        CustomDialog Dialog = new CustomDialog(mContext);
        // Runs only when the user confirms. The list is written first because System.exit ends the
        // process without reaching onStop.
        DialogInter inter = flag -> {
            FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
            System.exit(0);
        };
        Dialog.createDialog(getString(R.string.prompt), getString(R.string.is_quit), inter);
    }

    private void findView() {
        listView = (DragListView) findViewById(R.id.device_list_view);
        // The adapter shares the devices list object that Refresh clears and refills. It gets this
        // activity as the OnResultInterface that receives reordered rows.
        adapter = new DragListAdapter(mContext, devices, MainActivity.this);
        listView.setAdapter(adapter);
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);
        ll_probe = (LinearLayout) findViewById(R.id.ll_probe);
        ll_config = (LinearLayout) findViewById(R.id.ll_config);
        ll_voice = (LinearLayout) findViewById(R.id.ll_voice);
        txt_change = (TextView) findViewById(R.id.txt_drag_menu);
        rel_change = (RelativeLayout) findViewById(R.id.rel_drag_menu);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeLayout.setColorSchemeResources(R.color.redcolor);
    }

    /**
     * Copies the SDK fields of each probed device onto every DeviceList and HistoryList entry with
     * the same MAC. It appends probed devices not yet in the history, saves both lists, then
     * registers all managed devices with the SDK. A probed device absent from DeviceList only
     * lands in the history; it does not become a row.
     */
    public void probe_and_update_List() {
        ArrayList<DeviceInfo> probelist = openSdkPackaging.probeList();
        for (int j = 0; j < probelist.size(); j++) {
            DeviceInfo device = probelist.get(j);
            Log.e("DeviceList", "dimac=" + device.getMac());
            Log.e("DeviceList", "dimac=" + device.getLock());
            Log.e("DeviceList", "dikey=" + device.getKey());
            for (int i = 0; i < DeviceList.size(); i++) {
                if (device.getMac().equals(DeviceList.get(i).getMac())) {
                    DeviceList.get(i).setName(device.getName());
                    DeviceList.get(i).setKey(device.getKey());
                    DeviceList.get(i).setLock(device.getLock());
                    DeviceList.get(i).setPassword(device.getPassword());
                    DeviceList.get(i).setSubdevice(device.getSubdevice());
                    DeviceList.get(i).setType(device.getType());
                }
            }
            // Stays true only if no history entry has this MAC, so each MAC is appended at most
            // once. A MAC repeated in one probe result is found on its second pass because the
            // first pass appended it.
            boolean unHistory = true;
            for (int i = 0; i < HistoryList.size(); i++) {
                if (device.getMac().equals(HistoryList.get(i).getMac())) {
                    HistoryList.get(i).setName(device.getName());
                    HistoryList.get(i).setKey(device.getKey());
                    HistoryList.get(i).setLock(device.getLock());
                    HistoryList.get(i).setPassword(device.getPassword());
                    HistoryList.get(i).setSubdevice(device.getSubdevice());
                    HistoryList.get(i).setType(device.getType());
                    unHistory = false;
                }
            }
            if (unHistory) {
                HistoryList.add(device);
            }
            // Written once per probed device, so an empty probe result leaves the stored history
            // untouched, while DeviceList is still written below.
            FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);
        }
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
        // The Handler is created on the UI thread, so this loop runs later on that same thread,
        // after the current callback returns. It does not run on a background thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // 异步添加设备进行管理
                for (int i = 0; i < DeviceList.size(); i++) {
                    DeviceInfo info = DeviceList.get(i);
                    openSdkPackaging.addDevice(info);
                }
            }
        });
    }

    /**
     * Rebuilds every row from DeviceList with placeholder values, then starts a poll for each
     * device. When DeviceList is empty nothing happens, and the rows shown stay as they were.
     */
    public void Refresh() {
        //刷新设备列表
        if (DeviceList.size() > 0) {
            devices.clear();
            for (int i = 0; i < DeviceList.size(); i++) {
                Map<String, Object> device = new HashMap<String, Object>();
                DeviceInfo info = DeviceList.get(i);
                // Any nonzero lock value is stored as 1, so the row only tells 0 from nonzero.
                int lock = 1;
                if (info.getLock() == 0) {
                    lock = 0;
                }
                device.put("device_lock", lock);
                device.put("device_name", info.getName());
                device.put("device_mac", info.getMac());
                // Placeholders remain until a verified reply arrives, so a device that never
                // answers keeps "--°C" and the power-off icon.
                device.put("set_temp", "--°C");
                device.put("room_temp", "--°C");
                device.put("power", R.drawable.power_off);
                device.put("DVType", 0);
                device.put("device_state", R.drawable.s_init);
                devices.add(device);
                adapter.notifyDataSetChanged();
            }
            try {
                // With more than five devices, one thread queries them one after another. With
                // five or fewer, each device gets its own AsyncTask on the shared pool, so the
                // queries run concurrently. For example, eight devices give eight sequential
                // queries on one thread, and four devices give four parallel tasks.
                if(DeviceList.size()>5){
                    RefreshThread();
                }else {
                    for (int i = 0; i < DeviceList.size(); i++) {
                        new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceList.get(i).getMac());
                    }
                }
            } catch (Exception e) {
                // Only exceptions thrown while starting the thread or the tasks reach here; failed
                // queries are handled inside the poll code.
                ToastUtils.showToast(mContext, getString(R.string.control_device_refresh_fail));
            }
        }
    }

    /**
     * 刷新
     */
    private void RefreshThread() {
        RefreshThread refreshThread = new RefreshThread();
        refreshThread.start();
    }

    /**
     * Polls devices one by one off the UI thread and writes decoded values into the row maps.
     * After each device it posts notifyDataSetChanged to the UI thread, and a final toast reports
     * the end of the pass.
     */
    class RefreshThread extends Thread {
        // Copies taken on the UI thread when the poll starts, so a rebuild, reload or reorder there
        // does not change the lists under this loop. The rows are the same maps the adapter shows.
        private final ArrayList<DeviceInfo> DeviceList = new ArrayList<>(MainActivity.this.DeviceList);
        private final ArrayList<Map<String, Object>> devices = new ArrayList<>(MainActivity.this.devices);

        @Override
        public void run() {
            for (int i = 0; i < DeviceList.size(); i++) {
                // This is a blocking SDK call. Its JSON carries CODE, plus DATA as a hex string
                // when CODE is 0.
                JsonObject data = openSdkPackaging.passThrough(DeviceList.get(i).getMac(), "01030000001705c4");
                int code = data.get(DVConstants.CODE).getAsInt();
                Log.e("RefreshThread", "out=" + data);
                if (code == 0) {
                    String data1 = data.get(DVConstants.DATA).getAsString();
                    Log.e("RefreshThread", "data=" + data1);
                    // Each pair of hex characters becomes one byte, so "1A2B" gives {0x1A, 0x2B}.
                    // An odd trailing character is ignored.
                    byte[] ret = new byte[data1.length() / 2];
                    for (int j = 0; j < data1.length() / 2; j++) {
                        ret[j] = (byte) Integer.parseInt(data1.substring((j) * 2, (j) * 2 + 2), 16);
                    }
                    // The checksum covers every byte except the last two, which hold the received
                    // CRC low byte first. A reply ending in 0x34 0x12 gives crc = (0x12 << 8) |
                    // 0x34 = 0x1234. The reply is used only if that matches the computed value.
                    int datasCRC = MyApplication.Modbus_CRC16(ret, data1.length() / 2 - 2);
                    int retCrc = ret[data1.length() / 2 - 1] & 0xFF;
                    int crc = (retCrc << 8) | (ret[data1.length() / 2 - 2] & 0x00FF);
                    if (datasCRC == crc) {
                        // Iterates the snapshot, but its maps are the adapter's own rows. These
                        // puts therefore change what the list shows once notifyDataSetChanged runs
                        // on the UI thread.
                        for (Map<String, Object> map : devices) {
                            Log.e("RefreshThread", "进入循环");
                            if (map.get("device_mac").equals(DeviceList.get(i).getMac())) {
                                Log.e("RefreshThread", "校验mac=" + DeviceList.get(i).getMac());
                                map.put("device_state", R.drawable.s_local);
                                String stateStr = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                                map.put("device_state", davellUtils.getStateDrawable(stateStr));
                                //设置温度
                                int SetTempNum = ret[6] & 0xFF;
                                // Temperatures are unsigned bytes in half-degree steps: 45 becomes
                                // "22.5°C" and 44 becomes "22.0°C".
                                String tempSetStr = SetTempNum % 2 == 0 ? (SetTempNum / 2) + ".0°C" : (SetTempNum / 2) + ".5°C";
                                map.put("set_temp", tempSetStr);
                                //电源状态
                                map.put("power", (ret[4] & 0x01) == 0 ? R.drawable.power_off : R.drawable.power_on);
                                // Byte 47 is passed to getType as the device type. The fixed
                                // offsets 4, 5, 6, 8, 18 and 47 require a reply of at least 48
                                // bytes.
                                map.put("DVType", davellUtils.getType(ret[47]));
                                int DVTemp = ret[5] & 0xFF;
                                int OutTemp = ret[18] & 0xFF;
                                int SensorMode = ret[8] & 0xFF;
                                // Bit 5 of byte 4 is the Immersion flag; bit 0 of the same byte
                                // chose the power icon above.
                                int Immersion = (ret[4] >> 5) & 0x01;
                                String tempDVTemp = DVTemp % 2 == 0 ? (DVTemp / 2) + ".0°C" : (DVTemp / 2) + ".5°C";
                                String tempOutTemp = OutTemp % 2 == 0 ? (OutTemp / 2) + ".0°C" : (OutTemp / 2) + ".5°C";
                                // Byte 8 chooses what room temperature shows. Mode 0 always shows
                                // byte 5. Mode 1 shows byte 18 only when Immersion is set, and
                                // otherwise keeps the previous value. Mode 2 shows byte 5 when
                                // Immersion is set and byte 18 when it is not, printing a raw 0 as
                                // "0°C" rather than "0.0°C". Any other mode leaves room_temp
                                // unchanged.
                                switch (SensorMode) {
                                    case 0:
                                        map.put("room_temp", tempDVTemp);
                                        break;
                                    case 1:
                                        if (Immersion == 1) {
                                            map.put("room_temp", tempOutTemp);
                                        }
                                        break;
                                    case 2:
                                        if (Immersion == 1) {
                                            if (DVTemp == 0) {
                                                tempDVTemp = "0°C";
                                            }
                                            map.put("room_temp", tempDVTemp);
                                        } else {
                                            if (OutTemp == 0) {
                                                tempOutTemp = "0°C";
                                            }
                                            map.put("room_temp", tempOutTemp);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        Log.e("RefreshThread", "循环结束");
                        // Posted because adapter changes must happen on the UI thread. A CRC
                        // mismatch skips both the row update and this refresh.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("RefreshThread", "执行刷新");
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    for (Map<String, Object> map : devices) {
                        if (map.get("device_mac").equals(DeviceList.get(i).getMac())) {
                            // Code -7 gets the fixed s_remote2 icon. Any other failure asks the
                            // SDK for the device's state string and maps it to an icon.
                            if (code == -7) {
                                map.put("device_state", R.drawable.s_remote2);
                            } else {
                                String stateStr = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                                map.put("device_state", davellUtils.getStateDrawable(stateStr));
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("RefreshThread", "执行刷新");
                            adapter.notifyDataSetChanged();
                        }
                    });

                }
            }

            // Posted after the loop, so it appears once every device has been queried, whatever
            // the results.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(mContext,getString(R.string.refresh_successed));
                    Log.e("RefreshThread", "大循环结束");
                }
            });

        }
    }


    //异步更新设备状态
    private class RefreshTask extends AsyncTask<String, Void, JsonObject> {
        /**
         * Holds the MAC this task queries. It is set in doInBackground and read in onPostExecute
         * to find the matching row.
         */
        String mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a pool thread and only performs the blocking query. All decoding and row updates
         * happen in onPostExecute on the UI thread, so the row maps are touched from one thread
         * only.
         */
        @Override
        protected JsonObject doInBackground(String... params) {
            mac = params[0];  //获取mac地址
            return openSdkPackaging.passThrough(mac, "01030000001705c4");
        }

        @Override
        protected void onPostExecute(JsonObject out) {
            super.onPostExecute(out);
            // A null result ends the task without touching the row, so the row keeps its
            // placeholders.
            if (out == null) {
                return;
            }
            // Decoding matches RefreshThread: hex pairs become bytes, the CRC covers all but the
            // last two bytes, and the same offsets and room-temperature rules apply.
            int code = out.get(DVConstants.CODE).getAsInt();
            Log.e("RefreshTask", "out=" + out);
            if (code == 0) {
                String data = out.get(DVConstants.DATA).getAsString();
                Log.e("RefreshTask", "data=" + data);
                byte[] ret = new byte[data.length() / 2];
                for (int j = 0; j < data.length() / 2; j++) {
                    ret[j] = (byte) Integer.parseInt(data.substring((j) * 2, (j) * 2 + 2), 16);
                }
                int datasCRC = MyApplication.Modbus_CRC16(ret, data.length() / 2 - 2);
                int retCrc = ret[data.length() / 2 - 1] & 0xFF;
                int crc = (retCrc << 8) | (ret[data.length() / 2 - 2] & 0x00FF);
                if (datasCRC == crc) {
                    // Matches rows by MAC rather than position, so the right row is updated even
                    // if tasks finish out of order.
                    for (Map<String, Object> map : devices) {
                        if (map.get("device_mac").equals(mac)) {
                            map.put("device_state", R.drawable.s_local);
                            String stateStr = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                            map.put("device_state", davellUtils.getStateDrawable(stateStr));
                            //设置温度
                            int SetTempNum = ret[6] & 0xFF;
                            String tempSetStr = SetTempNum % 2 == 0 ? (SetTempNum / 2) + ".0°C" : (SetTempNum / 2) + ".5°C";
                            map.put("set_temp", tempSetStr);
                            //电源状态
                            map.put("power", (ret[4] & 0x01) == 0 ? R.drawable.power_off : R.drawable.power_on);
                            map.put("DVType", davellUtils.getType(ret[47]));
                            int DVTemp = ret[5] & 0xFF;
                            int OutTemp = ret[18] & 0xFF;
                            int SensorMode = ret[8] & 0xFF;
                            int Immersion = (ret[4] >> 5) & 0x01;
                            String tempDVTemp = DVTemp % 2 == 0 ? (DVTemp / 2) + ".0°C" : (DVTemp / 2) + ".5°C";
                            String tempOutTemp = OutTemp % 2 == 0 ? (OutTemp / 2) + ".0°C" : (OutTemp / 2) + ".5°C";
                            switch (SensorMode) {
                                case 0:
                                    map.put("room_temp", tempDVTemp);
                                    break;
                                case 1:
                                    if (Immersion == 1) {
                                        map.put("room_temp", tempOutTemp);
                                    }
                                    break;
                                case 2:
                                    if (Immersion == 1) {
                                        if (DVTemp == 0) {
                                            tempDVTemp = "0°C";
                                        }
                                        map.put("room_temp", tempDVTemp);
                                    } else {
                                        if (OutTemp == 0) {
                                            tempOutTemp = "0°C";
                                        }
                                        map.put("room_temp", tempOutTemp);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Runs once per verified reply; a CRC mismatch updates nothing.
                    adapter.notifyDataSetChanged();
                }
            } else {
                for (Map<String, Object> map : devices) {
                    if (map.get("device_mac").equals(mac)) {
                        if (code == -7) {
                            map.put("device_state", R.drawable.s_remote2);
                        } else {
                            String stateStr = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                            map.put("device_state", davellUtils.getStateDrawable(stateStr));
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Reloads the history from storage instead of using the HistoryList field. It renames each
     * entry with this MAC unless isDel is true, and writes the whole list back after each match.
     * With isDel the entry is kept, so a deleted device stays in the history.
     */
    private void updateProbeDeviceList(String mac, String name, boolean isDel) throws IOException {
        ArrayList<DeviceInfo> historyList = davellUtils.getHistoryList();
        if (historyList != null && historyList.size() > 0) {
            for (int n = 0; n < historyList.size(); n++) {
                //判断更新列表中是否有更改的设备
                if (historyList.get(n).getMac().equals(mac)) {
                    if (!isDel) {
                        historyList.get(n).setName(name);
                    }
                    FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, historyList);
                }
            }
        }
    }


    private void setListener() {
        // Hides the spinner right after the polls start, not when they finish.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {    //刷新设备列表
            @Override
            public void onRefresh() {
                // The Handler posts to the UI thread's queue, so probing and rebuilding run there
                // after this callback returns.
                new Handler().post(() -> {
                    // 更新设备列表
                    probe_and_update_List();
                    // 重建列表并刷新
                    Refresh();
                    mSwipeLayout.setRefreshing(false);
                });
            }
        });


        rel_change.setOnClickListener(v -> {   // 设备编辑快捷按键
            // The static DragListView.FLAG being true means move mode. Pull-to-refresh is off
            // while it is true and back on when edit mode returns.
            if (DragListView.FLAG) {
                DragListView.FLAG = false;
                txt_change.setText(R.string.main_change_edit);
                mSwipeLayout.setEnabled(true);
            } else {
                DragListView.FLAG = true;
                txt_change.setText(R.string.main_change_move);
                mSwipeLayout.setEnabled(false);
            }
        });
        // Publishes the tapped device through MyApplication fields, then queries it. Its control
        // screen opens only if the reply is valid. The position indexes DeviceList, which relies
        // on rows and DeviceList sharing one order.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MyApplication.DeviceList = DeviceList;
            MyApplication.selectedDevice = DeviceList.get(position);
            MyApplication.selectDeviceMac = DeviceList.get(position).getMac();
            MyApplication.selectDeviceName = DeviceList.get(position).getName();
            // Runs on the UI thread after the click callback returns, so the blocking query runs
            // on that thread.
            new Handler().post(() -> {
                JsonObject out = openSdkPackaging.passThrough(DeviceList.get(position).getMac(), "01030000001705c4");
                Log.e("out", "out=" + out);
                errorCode = out.get(DVConstants.CODE).getAsInt();
                if (errorCode == 0) {
                    String data = out.get(DVConstants.DATA).getAsString();
                    for (int i = 0; i < data.length() / 2; i++) {
                        // Decodes into the shared MyApplication.ret buffer, which must hold at
                        // least data.length() / 2 bytes.
                        MyApplication.ret[i] = (byte) Integer.parseInt(data.substring((i) * 2, (i) * 2 + 2), 16);
                    }
                    int datasCRC = MyApplication.Modbus_CRC16(MyApplication.ret, data.length() / 2 - 2);
                    int retCrc = MyApplication.ret[data.length() / 2 - 1] & 0xFF;
                    int crc = (retCrc << 8) | (MyApplication.ret[data.length() / 2 - 2] & 0x00FF);
                    if (datasCRC == crc) {
                        // Byte 47 is passed as the device type, as in the poll code, to choose
                        // which control screen SwitchUI opens.
                        davellUtils.SwitchUI(MyApplication.ret[47]);
                    } else {
                        CustomDialog customDialog = new CustomDialog(mContext);
                        customDialog.createHint(getString(R.string.hint), getString(R.string.control_device_query_fail));
                    }
                } else {
                    CustomDialog customDialog = new CustomDialog(mContext);
                    // A nonzero code is turned into a message by SwitchErrorCode and shown in a
                    // hint dialog.
                    customDialog.createHint(getString(R.string.hint), davellUtils.SwitchErrorCode(errorCode));
                }
            });
        });

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // A lock value of 0 gives the main_lock label and any other value gives main_unlock;
            // the same test sets the new value in the lock option.
            String lockName = getString(DeviceList.get(position).lock == 0 ? R.string.main_lock : R.string.main_unlock);
            String version = openSdkPackaging.getDeviceFirmware(DeviceList.get(position).getMac());
            String[] btnArray = {getString(R.string.main_modify), lockName, getString(R.string.main_delete)};
            CustomDialog customDialog = new CustomDialog(mContext);
            // The title adds the MAC and the firmware string read from the SDK at press time.
            // which indexes btnArray: 0 renames, 1 toggles the lock, 2 deletes.
            customDialog.createItems(getString(R.string.main_edit) + DeviceList.get(position).mac + "--" + version, null, btnArray, which -> {
                //修改 加锁/解锁 删除设备  --- 弹窗
                switch (which) {
                    case 0:
                        LinearLayout inputLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.modify_device_name, null);
                        EditText editText = (EditText) inputLayout.findViewById(R.id.name);
                        editText.setText(DeviceList.get(position).name);
                        CustomDialog dialog2 = new CustomDialog(mContext);
                        dialog2.createCustomUI(getString(R.string.main_modify) + "\n" + DeviceList.get(position).mac, null, inputLayout, view1 -> {
                            // Sends the new name with the current lock value unchanged. The local
                            // list and the history change only when the SDK returns code 0.
                            JsonObject jsonObject = openSdkPackaging.ChangeNameOrLock(DeviceList.get(position).mac, editText.getText().toString(), DeviceList.get(position).getLock());
                            int code = jsonObject.get(DVConstants.CODE).getAsInt();
                            if (code == 0) {
                                DeviceList.get(position).setName(editText.getText().toString());
                                try {
                                    updateProbeDeviceList(DeviceList.get(position).mac, editText.getText().toString(), false);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Rebuilds all rows and restarts polling so the new name is shown.
                                Refresh();
                            } else {
                                ToastUtils.showToast(mContext, getString(R.string.main_modify_fail));
                            }
                        });
                        break;
                    case 1:
                        CustomDialog dialog3 = new CustomDialog(mContext);
                        dialog3.createDialog(lockName + "\n" + DeviceList.get(position).mac, null, flag -> {
                            // Toggles the value: 0 becomes 1, and any other value becomes 0.
                            int isLock = DeviceList.get(position).lock == 0 ? 1 : 0;
                            JsonObject jsonObject = openSdkPackaging.ChangeNameOrLock(DeviceList.get(position).mac, DeviceList.get(position).name, isLock);
                            int code = jsonObject.get(DVConstants.CODE).getAsInt();
                            if (code == 0) {
                                DeviceList.get(position).setLock(isLock);
                                Refresh();
                            } else {
                                ToastUtils.showToast(mContext, getString(R.string.fail));
                            }
                        });
                        break;
                    case 2:
                        CustomDialog dialog = new CustomDialog(mContext);
                        dialog.createDialog(getString(R.string.main_delete) + "\n" + DeviceList.get(position).mac, null, flag -> {
                            // The row is removed by position, which assumes devices and DeviceList
                            // are still aligned.
                            devices.remove(position);
                            adapter.notifyDataSetChanged();
                            try {
                                // Reads DeviceList.get(position) before the removal below.
                                // Reversing the two would pass the next device's MAC, or go out of
                                // range for the last row.
                                updateProbeDeviceList(DeviceList.get(position).mac, "", true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            DeviceList.remove(position);
                            // Written at once so the delete survives if the process ends before
                            // onStop.
                            FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
                        });
                        break;
                    default:
                        break;
                }
            });
            return true;
        });
        ll_probe.setOnClickListener(v -> {    //扫描设备
            if(davellUtils.isNotFastClick())
            startActivity(new Intent().setClass(mContext, ProbeDeviceActivity.class));
        });
        ll_config.setOnClickListener(v -> {  // 配网
            if (davellUtils.isNotFastClick())
                startActivity(new Intent().setClass(mContext, ConfigDeviceActivity.class));
        });
        ll_voice.setOnClickListener(v -> {  // 语音
            if (davellUtils.isNotFastClick()){
                startActivity(new Intent().setClass(mContext, SelectAreaActivity.class));
            }
        });
    }

    /**
     * Rebuilds DeviceList in the order of the given rows, matching each row's device_mac to the
     * first entry with that MAC. Entries that match no row are dropped.
     */
    @Override
    public void saveResult(ArrayList<Map<String, Object>> devices_sort) {
        ArrayList<DeviceInfo> newList = new ArrayList<>();
        for (int i = 0; i < devices_sort.size(); i++) {
            for (int j = 0; j < DeviceList.size(); j++) {
                if (DeviceList.get(j).getMac().equals(devices_sort.get(i).get("device_mac").toString())) {
                    newList.add(DeviceList.get(j));
                    break;
                }
            }
        }
        // Cleared and refilled rather than replaced, so the same list object stays shared with
        // MyApplication.DeviceList and holders of it see the new order.
        DeviceList.clear();
        for (DeviceInfo device : newList) {
            DeviceList.add(device);
        }
    }
}
