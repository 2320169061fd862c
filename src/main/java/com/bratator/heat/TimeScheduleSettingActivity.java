/*
 * Lets the user edit a device's eight-slot schedule and a loop mode, then writes them to the
 * device as Modbus frames sent as hex strings through openSdkPackaging.passThrough. Each slot
 * holds an hour, a minute and a temperature in half-degree units. onCreate loads working copies
 * from the shared MyApplication.ret register image, Refresh can reload them from the device, and
 * initView renders them into the text views. Tapping a time or temperature view stores the slot
 * index in txt_no and the target view in txt_timer or txt_sv3 before opening a dialog, which
 * writes back into the arrays and that view. Leaving through the back key or the finish view runs
 * Synchronize: it writes the mode register, then on a CRC-checked reply writes all eight slots in
 * one frame, copies them into MyApplication.ret and closes the screen; each failure shows a
 * retry/cancel dialog instead.
 */
package com.bratator.heat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.bratator.heat.modbus.MyApplication;
import com.bratator.heat.openSdkPackaging.openSdkPackaging;

/**
 * Device requests run inside UI callbacks and their results are used at once, so the fields below
 * are the state those callbacks share and change.
 */
public class TimeScheduleSettingActivity extends Activity {
    private RelativeLayout mFinish;
    private RelativeLayout mRefresh;
    private Context mContext;
    private Spinner spinner;
    /**
     * One view per schedule slot; slot k of the arrays below is shown in txt_timer(k+1) and
     * txt_sv3(k+1).
     */
    private TextView txt_timer1,txt_timer2,txt_timer3,txt_timer4,txt_timer5,txt_timer6,txt_timer7,txt_timer8;
    private TextView txt_sv31,txt_sv32,txt_sv33,txt_sv34,txt_sv35,txt_sv36,txt_sv37,txt_sv38;
    /**
     * Point at the view of the slot being edited; a click listener sets them just before a dialog
     * opens, and the dialog's confirm handler writes into them.
     */
    TextView txt_timer,txt_sv3;
    /**
     * Label prefix for the temperature dialog, chosen per slot by the click listeners.
     */
    String set_temps;
    /**
     * txt_no is the slot index 0 to 7 under edit; set_temp is the dialog's current value in
     * half-degree units, where 0 means off.
     */
    int txt_no,set_temp;
    private SeekBar seekbar;
    private ImageView img_temp_sub, img_temp_add;
    /**
     * Last decoded reply frame; each Refresh or Synchronize request overwrites it.
     */
    private byte[] ret;
    /**
     * Low nibble of register byte 7; while it is 0, Synchronize keeps the low nibble of the
     * written mode byte at 0.
     */
    private byte loop;
    /**
     * High nibble of register byte 7; values 1 to 3 select spinner positions 0 to 2.
     */
    private byte loop_backup;
    /**
     * Passed through unchanged as the second value byte of the mode write.
     */
    private byte sen;
    /**
     * Upper and lower temperature bounds in whole degrees; the slider works in half degrees, so
     * both are doubled wherever they meet sv3 values.
     */
    private byte svh;
    private byte svl;
    /**
     * Per-slot temperature as an unsigned byte in half-degree units; read with &0xff so values
     * above 127 stay positive, and 0 means the slot is off.
     */
    private byte[] sv3;
    /**
     * Eight hours and eight minutes, one pair per slot.
     */
    private byte[] timer_hour,timer_min;

    /**
     * The spinner position plus one is the mode value written to the device, so the order of these
     * entries matters.
     */
    private String[] loop_mode;
    AlertDialog.Builder builder;
    /**
     * Copied from MyApplication in onCreate; every passThrough call targets this device.
     */
    static String selectDeviceMac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance ends the whole process instead of rebuilding from the saved bundle.
        if (savedInstanceState != null){
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_schedule_setting);
        mContext = this;
        selectDeviceMac = MyApplication.selectDeviceMac;

        findView();
        loop_mode = new String[]{"12345,67","123456,7","1234567"};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, loop_mode);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner.setAdapter(spinnerArrayAdapter);

        //读取数据
        loop = (byte) (MyApplication.ret[7]&0x0f);
        // Byte 7 packs two modes: 0x21, for example, gives loop 1 and loop_backup 2.
        loop_backup = (byte) (((MyApplication.ret[7]>>4)&0x0f));
        sen = MyApplication.ret[8];
        // Bounds come from bytes 11 and 12 of the register image.
        svh = MyApplication.ret[11];
        svl = MyApplication.ret[12];
        timer_hour = new byte[8];
        timer_min = new byte[8];
        sv3 = new byte[8];
        // Slot i's hour and minute sit at 23+2i and 24+2i, so slot 0 uses 23/24 and slot 7 uses
        // 37/38; the eight temperatures follow at 39 to 46.
        for (int i = 0; i < 8; i++) {
            timer_hour[i] = MyApplication.ret[i*2+23];
            timer_min[i] = MyApplication.ret[i*2+24];
            sv3[i] = MyApplication.ret[8*2+23+i];
        }
        // Listeners go on after the arrays are filled, because their dialogs index straight into
        // them.
        setListener();

    }
    @Override
    protected void onResume() {
        // Runs on every resume, so the views are redrawn from the current field values.
        initView();
        super.onResume();
    }

    @Override/**判断是否是返回键*/
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and runs Synchronize, so the screen closes only through its success
        // path or a cancel button.
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                Synchronize();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the edited schedule arrays in the bundle under fixed keys that
        // onRestoreInstanceState reads back.
        outState.putByteArray("timer_hour",timer_hour);
        outState.putByteArray("timer_min",timer_min);
        outState.putByteArray("sv3",sv3);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        timer_hour=savedInstanceState.getByteArray("timer_hour");
        timer_min=savedInstanceState.getByteArray("timer_min");
        sv3=savedInstanceState.getByteArray("sv3");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Must run before setListener and initView, which use these view references directly.
     */
    private void findView() {
        mFinish = (RelativeLayout) findViewById(R.id.finish);
        mRefresh = (RelativeLayout) findViewById(R.id.refresh);
        spinner = (Spinner)findViewById(R.id.spinner1);

        txt_timer1= (TextView)findViewById(R.id.txt_timer1);
        txt_timer2= (TextView)findViewById(R.id.txt_timer2);
        txt_timer3= (TextView)findViewById(R.id.txt_timer3);
        txt_timer4= (TextView)findViewById(R.id.txt_timer4);
        txt_timer5= (TextView)findViewById(R.id.txt_timer5);
        txt_timer6= (TextView)findViewById(R.id.txt_timer6);
        txt_timer7= (TextView)findViewById(R.id.txt_timer7);
        txt_timer8= (TextView)findViewById(R.id.txt_timer8);
        txt_sv31= (TextView)findViewById(R.id.txt_sv1);
        txt_sv32= (TextView)findViewById(R.id.txt_sv2);
        txt_sv33= (TextView)findViewById(R.id.txt_sv3);
        txt_sv34= (TextView)findViewById(R.id.txt_sv4);
        txt_sv35= (TextView)findViewById(R.id.txt_sv5);
        txt_sv36= (TextView)findViewById(R.id.txt_sv6);
        txt_sv37= (TextView)findViewById(R.id.txt_sv7);
        txt_sv38= (TextView)findViewById(R.id.txt_sv8);

    }
    private void initView() {
            // loop_backup 1 to 3 maps to positions 0 to 2; any value above 3 falls back to the
            // first entry.
            if(loop_backup-1>2){
                spinner.setSelection(0);
            }else {
                spinner.setSelection(loop_backup-1);
            }


        // Builds "H:MM" with the hour unpadded and the minute padded to two digits: hour 7, minute
        // 5 gives "7:05".
        String[] temp_timer = new String[8];
        for (int i = 0; i < 8; i++) {
            temp_timer[i] = Integer.toString(timer_hour[i]);
            temp_timer[i]=temp_timer[i]+":";
            String temp_min = Integer.toString(timer_min[i]);
            if(temp_min.length()==1){
                temp_min="0"+temp_min;
            }
            temp_timer[i] = temp_timer[i]+temp_min;
        }
        txt_timer1.setText(temp_timer[0]);
        txt_timer2.setText(temp_timer[1]);
        txt_timer3.setText(temp_timer[2]);
        txt_timer4.setText(temp_timer[3]);
        txt_timer5.setText(temp_timer[4]);
        txt_timer6.setText(temp_timer[5]);
        txt_timer7.setText(temp_timer[6]);
        txt_timer8.setText(temp_timer[7]);
        for (int i = 0; i < 8; i++) {
            // Half-degree units, read unsigned: 44 gives "22.0" and 45 gives "22.5".
            if ((sv3[i]&0xff)%2==0){
                temp_timer[i] = Integer.toString((sv3[i]&0xff)/2)+".0";
            }else{
                temp_timer[i] = Integer.toString((sv3[i]&0xff)/2)+".5";
            }
            // Each temperature text ends with the Centigrade string resource.
            temp_timer[i] = temp_timer[i]+ getString(R.string.Centigrade);
        }
        txt_sv31.setText(temp_timer[0]);
        txt_sv32.setText(temp_timer[1]);
        txt_sv33.setText(temp_timer[2]);
        txt_sv34.setText(temp_timer[3]);
        txt_sv35.setText(temp_timer[4]);
        txt_sv36.setText(temp_timer[5]);
        txt_sv37.setText(temp_timer[6]);
        txt_sv38.setText(temp_timer[7]);


    }
    /**
     * Opens a 24-hour TimePickerDialog seeded with slot txt_no, so the caller must set txt_no and
     * txt_timer first; on confirm the slot and its view are updated, but the device only sees the
     * change in Synchronize.
     */
    private void setting_timer() {
        new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // Hours 0 to 23 and minutes 0 to 59 fit in a byte without loss.
                timer_hour[txt_no] = (byte) hourOfDay;
                timer_min[txt_no] = (byte) minute;
                String temp_timer = Integer.toString(hourOfDay);
                temp_timer=temp_timer+":";
                String temp_min = Integer.toString(minute);
                if(temp_min.length()==1){
                    temp_min="0"+temp_min;
                }
                temp_timer = temp_timer+temp_min;

                txt_timer.setText(temp_timer);
            }
        },timer_hour[txt_no],timer_min[txt_no], true).show();
    }
    /**
     * Builds the temperature dialog, mapping a half-degree value v to slider progress v minus
     * 2*svl with a maximum of 2*(svh-svl); with svl 5 and svh 30 the maximum is 50, and a value of
     * 44 ("22.0") sits at progress 34.
     */
    private void setting_sv3() {
        builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.advance_setting_title);
        LinearLayout dview = (LinearLayout) getLayoutInflater().inflate(R.layout.sv_alertdialog2, null);
        final TextView txt_set_temp = (TextView) dview.findViewById(R.id.txt_pv);
        // Seeding set_temp from the slot means that confirming without touching anything writes
        // back the same value.
        set_temp = sv3[txt_no]&0xff;

        if(set_temp%2==0){
            txt_set_temp.setText(set_temps+set_temp/2+".0"+getString(R.string.Centigrade));
        }else{
            txt_set_temp.setText(set_temps+set_temp/2+".5"+getString(R.string.Centigrade));
        }
        builder.setView(dview);

        //获得SeekBar控件
        seekbar = (SeekBar) dview.findViewById(R.id.seekBar1);
        img_temp_sub = (ImageView) dview.findViewById(R.id.img_temp_sub);
        img_temp_add = (ImageView) dview.findViewById(R.id.img_temp_add);

        // Takes the normal path when the value lies within the doubled bounds, or when it is 0
        // (off) and the bounds are ordered; the off case parks a disabled slider at progress 0.
        if(((sv3[txt_no]&0xff)>=(svl*2))&&((sv3[txt_no]&0xff)<=(svh*2))||(sv3[txt_no]==0&&svh>=svl)){
            if(sv3[txt_no]!=0) {
                seekbar.setMax((svh - svl) * 2);
                seekbar.setProgress((sv3[txt_no]&0xff) - svl * 2);
                seekbar.setEnabled(true);
            }else{
                seekbar.setMax((svh - svl) * 2);
                seekbar.setProgress(0);
                seekbar.setEnabled(false);
            }

        }else{

            // Otherwise each failed check (below svl, above svh, svh below svl) adds its own
            // sentence, and the reset notice comes last.
            String remind = "";
            if((sv3[txt_no]&0xff)<svl*2) {
                remind = getString(R.string.remind_sv) + (sv3[txt_no]&0xff) / 2.0f + getString(R.string.remind_sv_svlerror)
                        + svl + getString(R.string.remind_sv_degree);
            }
            if((sv3[txt_no]&0xff)>svh*2) {
                remind = remind+ getString(R.string.remind_sv) + (sv3[txt_no]&0xff) / 2.0f + getString(R.string.remind_sv_svherror)
                        + svh + getString(R.string.remind_sv_degree);
            }
            if(svh<svl){
                remind = remind+ getString(R.string.remind_svh_error) + svh
                        + getString(R.string.remind_svh_svlerror) + svl + getString(R.string.remind_sv_degree);
            }
            remind = remind+ getString(R.string.remind_reset);
            AlertDialog.Builder setting_alert = new AlertDialog.Builder(mContext).setTitle(getString(R.string.remind_title));
            setting_alert.setMessage(remind);
            //提供OK按钮
            setting_alert.setPositiveButton(getString(R.string.yes), null);
            setting_alert.create().show();

            // These are fields, so the 5 to 99 degree slider range stays in effect for later
            // dialogs on this screen until Refresh reloads the bounds; Synchronize does not send
            // them.
            svh = 99;
            svl = 5;
            seekbar.setMax((svh-svl)*2);//最大量程-最小量程
            seekbar.setProgress((sv3[txt_no]&0xff)-svl * 2);//当前值-最小量程
            seekbar.setEnabled(true);
        }

        // The step down reads the value from the slider, not from set_temp; at the lowest step it
        // switches the slot off: with svl 5 at progress 0 the value 10 is not above 10, so
        // set_temp becomes 0 and the slider is disabled.
        img_temp_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = seekbar.getProgress();
                set_temp = progress + 2 * svl;
                if (set_temp > svl * 2) {
                    set_temp = set_temp - 1;
                    seekbar.setProgress(progress - 1);
                }else{
                    set_temp = 0;
                    seekbar.setProgress(0);
                    seekbar.setEnabled(false);
                }
                if(set_temp%2==0){
                    txt_set_temp.setText(set_temps+set_temp/2+".0"+getString(R.string.Centigrade));
                }else{
                    txt_set_temp.setText(set_temps+set_temp/2+".5"+getString(R.string.Centigrade));
                }

            }
        });
        // From the disabled (off) state, the value starts at 2*svl-1 and progress at -1, so one step
        // lands exactly on svl*2 at progress 0. Steps stop at svh*2.
        img_temp_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the slider is enabled the value comes from progress: with svl 5 and svh 30,
                // progress 49 gives 59, which is below 60, so it becomes 60 at progress 50; one
                // more tap changes nothing.
                int progress;
                set_temp = 2*svl - 1;
                if(seekbar.isEnabled()){
                    progress = seekbar.getProgress();
                    set_temp = progress + 2 * svl;
                }else{
                    progress=-1;
                    seekbar.setEnabled(true);
                }
                if (set_temp  < svh * 2) {
                    set_temp = set_temp + 1;
                    seekbar.setProgress(progress + 1);
                    if(set_temp%2==0){
                        txt_set_temp.setText(set_temps+set_temp/2+".0"+getString(R.string.Centigrade));
                    }else{
                        txt_set_temp.setText(set_temps+set_temp/2+".5"+getString(R.string.Centigrade));
                    }
                }


            }
        });
        // Drags, and setProgress calls from the buttons that change the value, recompute set_temp
        // from progress: progress 0 with svl 5 gives 10, shown as "5.0".
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                set_temp = progress + 2 * svl;

                if(set_temp%2==0){
                    txt_set_temp.setText(set_temps+set_temp/2+".0"+getString(R.string.Centigrade));
                }else{
                    txt_set_temp.setText(set_temps+set_temp/2+".5"+getString(R.string.Centigrade));
                }
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
        });
        //设定DialogInterface.OnClickListener 监听器
        builder.setPositiveButton(getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick(DialogInterface dialog, int which ) {
                // Confirming only changes the local slot and its view; the device write waits for
                // Synchronize.
                String ss = "";
                if(set_temp%2==0){
                    ss = set_temp/2+".0";
                }else{
                    ss = set_temp/2+".5";
                }
                ss += getString(R.string.Centigrade);
                // The cast keeps the low 8 bits, so 198 ("99.0") is stored as a negative byte and
                // read back as 198 through &0xff.
                sv3[txt_no] = (byte) (set_temp);
                txt_sv3.setText(ss);
            }
        } );

        builder.create().show();
    }

    /**
     * Sends a fixed read request, decodes the hex reply, checks its CRC and reloads every field
     * from the same offsets onCreate uses, then redraws; MyApplication.ret itself is left
     * unchanged.
     */
    private void Refresh(){
        String data1 = "010300000016c404";
        JsonObject jsonObject = openSdkPackaging.passThrough(selectDeviceMac, data1);
        if (jsonObject.get("code").getAsInt() == 0) {
            System.out.println("设备查询成功");
            String SetReturn = jsonObject.get("data").getAsString();
            // Two hex characters per byte: "0103" becomes {0x01, 0x03}.
            ret = new byte[SetReturn.length()/2];
            for(int i=0;i<SetReturn.length()/2;i++){
                ret[i] =(byte) (Integer.parseInt(SetReturn.substring(i*2,i*2+2),16));
            }
            // The CRC covers every byte but the last two, and the reply stores it low byte first:
            // trailing bytes 0x34 0x12 give 0x1234.
            int val_return, val = MyApplication.Modbus_CRC16(ret, ret.length - 2);
            val_return = (0xff & (ret[ret.length - 1])) << 8;
            val_return |= 0xff & (ret[ret.length - 2]);
            if (val == val_return) {
                System.out.println("校验正确");

                // Reloading replaces any unsent edits made on this screen.
                loop = (byte) (ret[7] & 0x0f);
                loop_backup = (byte) (((ret[7] >> 4) & 0x0f));
                sen = ret[8];
                svh = ret[11];
                svl = ret[12];
                timer_hour = new byte[8];
                timer_min = new byte[8];
                sv3 = new byte[8];
                for (int i = 0; i < 8; i++) {
                    timer_hour[i] = ret[i * 2 + 23];
                    timer_min[i] = ret[i * 2 + 24];
                    sv3[i] = ret[8 * 2 + 23 + i];
                }
                initView();
            }else {
                System.out.println("设备查询失败");
                // A CRC mismatch and a non-zero result code show the same query-failure dialog.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.control_device_query_fail);
                alertDialog.setPositiveButton(getString(R.string.yes), null);
                alertDialog.create().show();
            }
        }else {
            System.out.println("设备查询失败");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.control_device_query_fail);
            alertDialog.setPositiveButton(getString(R.string.yes), null);
            alertDialog.create().show();
        }
    }
    /**
     * Writes the mode register, then the whole schedule; the next step runs only after the
     * previous reply passes its CRC check, and each failure ends in a retry/cancel dialog.
     */
    private void Synchronize(){
        byte[] pduBuf1;
        pduBuf1 = new byte[10];
        // A Modbus write-single-register frame: slave 1, function 0x06, register 0x0002, then two
        // value bytes.
        pduBuf1[0] = 0x01;
        pduBuf1[1] = 0x06;
        pduBuf1[2] = 0x00;
        pduBuf1[3] = 0x02;

        // The spinner position plus one fills the high nibble and, unless loop is 0, the low
        // nibble too: position 1 gives 0x22, or 0x20 when loop is 0.
        if(loop!=0){
            pduBuf1[4] = (byte) ((spinner.getSelectedItemId()+1)<<4| (spinner.getSelectedItemId()+1));
        }else {
            pduBuf1[4] = (byte) ((spinner.getSelectedItemId()+1)<<4);
        }
        pduBuf1[5] = sen;

        // CRC covers the 6-byte request and only the first 8 bytes are sent
        int val = MyApplication.Modbus_CRC16(pduBuf1, 6);
        // CRC low byte first, the same order the replies are checked in.
        pduBuf1[6] = (byte) (val & 0xff);
        pduBuf1[7] = (byte) ((val >> 8) & 0xff);

        String strpduBuf="";
        // Each byte becomes two lowercase hex characters, zero-padded, so 0x06 turns into "06".
        for (int i = 0; i < 8; i++) {
            String straBuf = Integer.toHexString(pduBuf1[i] & 0xff);
            if (straBuf.length() == 1) {
                strpduBuf += "0";
            }
            strpduBuf += straBuf;
        }

        // 33 bytes = 7 header bytes + 24 schedule bytes + 2 CRC bytes.
        byte[] pduBuf2 = new byte[33];
        JsonObject jsonObject1 = openSdkPackaging.passThrough(selectDeviceMac, strpduBuf);
        if (jsonObject1.get("code").getAsInt() == 0) {
            System.out.println("模式切换成功");
            String SetReturn1 = jsonObject1.get("data").getAsString();
            ret = new byte[SetReturn1.length()/2];
            for(int i=0;i<SetReturn1.length()/2;i++){
                ret[i] =(byte) (Integer.parseInt(SetReturn1.substring(i*2,i*2+2),16));
            }
            int val_return = MyApplication.Modbus_CRC16(ret, ret.length - 2);
            int val_return1 = (0xff & (ret[ret.length - 1])) << 8;
            val_return1 |= 0xff & (ret[ret.length - 2]);
            if (val_return == val_return1) {
                System.out.println("模式切换,校验正确");
                // Local and shared mode values change only after the device confirms; a loop of 0
                // stays 0.
                loop_backup = (byte) (spinner.getSelectedItemId()+1);
                if(loop!=0){
                    loop = (byte) (spinner.getSelectedItemId()+1);
                }
                // Repacks both nibbles in onCreate's layout: loop_backup 3 and loop 3 give 0x33.
                MyApplication.ret[7] = (byte) ((loop_backup&0x0f)<<4|(loop&0x0f));
                //0x000a，共12个，24个字节   00 0a 00 0c 18

                pduBuf2[0] = 0x01;
                pduBuf2[1] = 0x10;
                pduBuf2[2] = 0x00;
                pduBuf2[3] = 0x0a;
                pduBuf2[4] = 0x00;
                pduBuf2[5] = 0x0c;
                pduBuf2[6] = 0x18;
                // Data bytes run as hour/minute pairs for slots 0 to 7, then the eight
                // temperatures, the same order MyApplication.ret uses at 23 to 46.
                pduBuf2[7] = timer_hour[0];
                pduBuf2[8] = timer_min[0];
                pduBuf2[9] = timer_hour[1];
                pduBuf2[10] = timer_min[1];
                pduBuf2[11] = timer_hour[2];
                pduBuf2[12] = timer_min[2];
                pduBuf2[13] = timer_hour[3];
                pduBuf2[14] = timer_min[3];
                pduBuf2[15] = timer_hour[4];
                pduBuf2[16] = timer_min[4];
                pduBuf2[17] = timer_hour[5];
                pduBuf2[18] = timer_min[5];
                pduBuf2[19] = timer_hour[6];
                pduBuf2[20] = timer_min[6];
                pduBuf2[21] = timer_hour[7];
                pduBuf2[22] = timer_min[7];
                pduBuf2[23] = sv3[0];
                pduBuf2[24] = sv3[1];
                pduBuf2[25] = sv3[2];
                pduBuf2[26] = sv3[3];
                pduBuf2[27] = sv3[4];
                pduBuf2[28] = sv3[5];
                pduBuf2[29] = sv3[6];
                pduBuf2[30] = sv3[7];

                // CRC over the first 31 bytes goes into bytes 31 and 32.
                int val2 = MyApplication.Modbus_CRC16(pduBuf2, pduBuf2.length - 2);
                pduBuf2[pduBuf2.length - 2] = (byte) (val2 & 0xff);
                pduBuf2[pduBuf2.length - 1] = (byte) ((val2 >> 8) & 0xff);

                String strpduBuf2="";
                for (int i = 0; i < pduBuf2.length; i++) {
                    String straBuf = Integer.toHexString(pduBuf2[i] & 0xff);
                    if (straBuf.length() == 1) {
                        strpduBuf2 += "0";
                    }
                    strpduBuf2 += straBuf;
                }
                System.out.println(strpduBuf2);
                JsonObject jsonObject = openSdkPackaging.passThrough(selectDeviceMac, strpduBuf2);
                if (jsonObject.get("code").getAsInt() == 0) {
                    System.out.println("参数写入成功");
                    String SetReturn = jsonObject.get("data").getAsString();
                    ret = new byte[SetReturn.length()/2];
                    for(int i=0;i<SetReturn.length()/2;i++){
                        ret[i] =(byte) (Integer.parseInt(SetReturn.substring(i*2,i*2+2),16));
                    }
                    int val3 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
                    int val_return2 = (0xff & (ret[ret.length - 1])) << 8;
                    val_return2 |= 0xff & (ret[ret.length - 2]);
                    // Only a verified write reply mirrors the schedule into the shared register
                    // image, so other readers of MyApplication.ret see what the device holds.
                    if (val3 == val_return2) {
                        System.out.println("校验正确");
                        MyApplication.ret[23] = timer_hour[0];
                        MyApplication.ret[24] = timer_min[0];
                        MyApplication.ret[25] = timer_hour[1];
                        MyApplication.ret[26] = timer_min[1];
                        MyApplication.ret[27] = timer_hour[2];
                        MyApplication.ret[28] = timer_min[2];
                        MyApplication.ret[29] = timer_hour[3];
                        MyApplication.ret[30] = timer_min[3];
                        MyApplication.ret[31] = timer_hour[4];
                        MyApplication.ret[32] = timer_min[4];
                        MyApplication.ret[33] = timer_hour[5];
                        MyApplication.ret[34] = timer_min[5];
                        MyApplication.ret[35] = timer_hour[6];
                        MyApplication.ret[36] = timer_min[6];
                        MyApplication.ret[37] = timer_hour[7];
                        MyApplication.ret[38] = timer_min[7];
                        MyApplication.ret[39] = sv3[0];
                        MyApplication.ret[40] = sv3[1];
                        MyApplication.ret[41] = sv3[2];
                        MyApplication.ret[42] = sv3[3];
                        MyApplication.ret[43] = sv3[4];
                        MyApplication.ret[44] = sv3[5];
                        MyApplication.ret[45] = sv3[6];
                        MyApplication.ret[46] = sv3[7];

                        // The return skips the failure dialog at the end of the method.
                        finish();
                        return;
                    }else {
                        System.out.println("参数写入失败");
                        System.out.println("参数写入失败");
                        // Retry only closes the dialog and keeps the edits on screen, so
                        // Synchronize can run again; cancel finishes with the mode already written
                        // but the schedule bytes of MyApplication.ret unchanged.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.advance_setting_retry_title);
                        builder.setPositiveButton(getString(R.string.advance_setting_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.create().show();
                        // Each failure branch of the schedule write returns, so the mode-failure
                        // dialog below does not appear as well.
                        return;
                    }

                }else {
                    System.out.println("参数写入失败");
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.advance_setting_retry_title);
                    builder.setPositiveButton(getString(R.string.advance_setting_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.create().show();
                    return;
                }

            }else {
                // A CRC failure on the mode reply falls through to the shared dialog below.
                System.out.println("模式切换,校验失败");
            }

        }
        // Reached when the mode write returns a non-zero code or its reply fails the CRC check.
        System.out.println("模式切换失败");
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.advance_setting_retry_title);
        builder.setPositiveButton(getString(R.string.advance_setting_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();

    }

    /**
     * The finish view writes to the device and closes; the refresh view reloads from the device.
     */
    private void setListener() {
        mFinish.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Synchronize();
            }
        });
        mRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Refresh();
            }
        });

        // txt_wordend is hidden only for the third entry, "1234567", and is visible for the other
        // two.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout txt_wordend = (LinearLayout) findViewById(R.id.txt_wordend);

                String selected = parent.getItemAtPosition(position).toString();
                if (selected.equalsIgnoreCase(loop_mode[2])) {
                    txt_wordend.setVisibility(View.INVISIBLE);
                } else if (selected.equalsIgnoreCase("loop_mode[0]")) {
                    txt_wordend.setVisibility(View.VISIBLE);
                } else {
                    txt_wordend.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Each slot listener sets txt_no and then the target view before opening the picker,
        // because setting_timer and its confirm handler read both.
        txt_timer1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 0;
                txt_timer = (TextView) findViewById(R.id.txt_timer1);
                setting_timer();
            }
        });
        txt_timer2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 1;
                txt_timer = (TextView) findViewById(R.id.txt_timer2);
                setting_timer();
            }
        });
        txt_timer3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 2;
                txt_timer = (TextView) findViewById(R.id.txt_timer3);
                setting_timer();
            }
        });
        txt_timer4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 3;
                txt_timer = (TextView) findViewById(R.id.txt_timer4);
                setting_timer();
            }
        });
        txt_timer5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 4;
                txt_timer = (TextView) findViewById(R.id.txt_timer5);
                setting_timer();
            }
        });
        txt_timer6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 5;
                txt_timer = (TextView) findViewById(R.id.txt_timer6);
                setting_timer();
            }
        });
        txt_timer7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 6;
                txt_timer = (TextView) findViewById(R.id.txt_timer7);
                setting_timer();
            }
        });
        txt_timer8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 7;
                txt_timer = (TextView) findViewById(R.id.txt_timer8);
                setting_timer();
            }
        });
        // Temperature listeners also set the dialog's label prefix before opening it.
        txt_sv31.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 0;
                txt_sv3= (TextView) findViewById(R.id.txt_sv1);
                set_temps=getString(R.string.setting_set_temps1);
                setting_sv3();
            }
        });
        txt_sv32.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 1;
                txt_sv3= (TextView) findViewById(R.id.txt_sv2);
                set_temps=getString(R.string.setting_set_temps2);
                setting_sv3();
            }
        });
        txt_sv33.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 2;
                txt_sv3= (TextView) findViewById(R.id.txt_sv3);
                set_temps=getString(R.string.setting_set_temps3);
                setting_sv3();
            }
        });
        txt_sv34.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 3;
                txt_sv3= (TextView) findViewById(R.id.txt_sv4);
                set_temps=getString(R.string.setting_set_temps4);
                setting_sv3();
            }
        });
        txt_sv35.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 4;
                txt_sv3= (TextView) findViewById(R.id.txt_sv5);
                set_temps=getString(R.string.setting_set_temps5);
                setting_sv3();
            }
        });
        txt_sv36.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 5;
                txt_sv3= (TextView) findViewById(R.id.txt_sv6);
                set_temps=getString(R.string.setting_set_temps6);
                setting_sv3();
            }
        });
        txt_sv37.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 6;
                txt_sv3= (TextView) findViewById(R.id.txt_sv7);
                // Slots 6 and 7 take their label from differently named string resources than
                // slots 0 to 5.
                set_temps=getString(R.string.setting_set_temps_no1);
                setting_sv3();
            }
        });
        txt_sv38.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txt_no = 7;
                txt_sv3= (TextView) findViewById(R.id.txt_sv8);
                set_temps=getString(R.string.setting_set_temps_no2);
                setting_sv3();
            }
        });
    }


}
