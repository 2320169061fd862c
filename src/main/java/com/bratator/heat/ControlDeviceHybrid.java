/*
 * Runs a control screen for one device: it shows a cached block of device registers, refreshes
 * that block through a pass-through channel, and writes single settings back as Modbus RTU frames.
 * onResume draws the screen from MyApplication.ret and starts Refresh on a worker thread. Each
 * control likewise builds a frame on its own thread, sends it with openSdkPackaging.passThrough,
 * checks the reply CRC and posts a message code to myHandler or myHandler2. Those handlers run on
 * the main thread, and after a network call they are the only code that touches the views. The
 * decoded register fields are public static ints shared by every thread, and a successful write
 * usually updates both those statics and the cache before a follow-up Refresh.
 */
package com.bratator.heat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.bratator.heat.modbus.MyApplication;
import com.bratator.heat.openSdkPackaging.openSdkPackaging;
import com.bratator.heat.view.Dialog.ActionSheetDialog;
import com.bratator.heat.view.Dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.bratator.heat.view.Dialog.ActionSheetDialog.SheetItemColor;
import com.bratator.heat.view.SeekArc;

import java.util.Calendar;

public class ControlDeviceHybrid extends Activity
{
	/**
	 * The activity itself, which the handlers and listeners use as the context for their Toasts,
	 * dialogs and Intents.
	 */
	private Context mContext;
    /**
     * Copied from MyApplication in onCreate; every passThrough call in this class addresses the
     * device named by this value.
     */
    public static String selectDeviceMac;
	private RelativeLayout mFinish, mRefresh;
	private TextView txt_mode,txt_week,txt_time,txt_set_temp,txt_set_temp0;
	private ImageView img_power,img_mode,img_lock,img_temp_sub,img_temp_add,img_valve,img_type,img_speed;
	private ImageView time_schedule;
    private SeekArc myArcView;
    /**
     * Decoded register fields. initView overwrites all of them from MyApplication.ret, worker
     * threads read them to build frames, and successful writes update the matching ones directly.
     */
    public static int type;
    public static int speed;
	/**
	 * remote is the whole byte at index 3. The others are single bits of the byte at index 4, and
	 * they are packed back into that same layout whenever register 0 is written.
	 */
	public static int remote ,power ,fnc ,fnh ,anl ,valve ,rtd_open,temp_manual;
    /**
     * pv and sv count half degrees, so an sv of 45 shows as 22.5. svh and svl are whole-degree
     * limits, which is why they are doubled wherever they are compared with sv.
     */
    public static int pv ,sv ,loop ,loop_backup ,sen ,dhp ,dif ,svh,dly;
    public static int  svl,sc ,fre ,poweron ,rtc_sec ,rtc_week ,rtc_min ,rtc_hour ,soft_ver ,hard_ver ;
    /**
     * Eight entries each. initView allocates fresh arrays on every call, so any array reference
     * taken earlier keeps its old values.
     */
    public static byte[] timer_hour,timer_min,sv3;
    private ProgressBar progressbar;
    /**
     * Row containers. disable and enable switch all of these except ll_power, ll_all and
     * ll_bottom, so the power row stays clickable while the device is shown as off.
     */
    LinearLayout ll_mode,ll_power,ll_setting,ll_lock,ll_time,ll_misc,ll_type,ll_speed,ll_all,ll_bottom;
    /**
     * Set to true when a query error puts the screen into the disabled state, and set back to
     * false when a query succeeds.
     */
    private boolean isOff;
    /**
     * progress_msg shows the spinner. The other codes come in groups, one per action: a ...1 or
     * ...2 value reports success together with its outcome, and ...3 reports failure. Speed and
     * type each have their own success and failure pair. myHandler2 uses the literals 0X0101 to
     * 0X0104, which equal the power codes in value, but they never clash because they are sent to
     * a different Handler.
     */
    final int progress_msg = 0X1111;
   	final int power_msg1 = 0X0101;
   	final int power_msg2 = 0X0102;
   	final int power_msg3 = 0X0103;  
   	final int loop_msg1 = 0X0201;
   	final int loop_msg2 = 0X0202;
   	final int loop_msg3 = 0X0203;
    final int sv_msg1 = 0X0301;
   	final int sv_msg2 = 0X0302;
   	final int sv_msg3 = 0X0303;
    final int refresh_msg1 = 0X0401;
	final int refresh_msg2 = 0X0402;
	final int refresh_msg3 = 0X0403;
   	final int remote_msg1 = 0X0501;
	final int remote_msg2 = 0X0502;
	final int remote_msg3 = 0X0503;    	 
	final int time_msg1 = 0X0701;
   	final int time_msg2 = 0X0702;
   	final int time_msg3 = 0X0703; 
   	final int speed_msg = 0X0801;
   	final int type_msg = 0X0802;
   	final int speedfail_msg = 0X0803;
   	final int typefail_msg = 0X0804;
   	/**
   	 * Holds the "code" field from the most recent passThrough reply. Each worker writes it before
   	 * posting, so myHandler2 reads the code of the query that failed.
   	 */
   	private int errorCode = 0;
   	
    /**
     * Records whether the last Refresh got a valid reply. It becomes false when the code is
     * nonzero or the CRC check fails.
     */
    boolean IsQuerySuccessed = true;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // When the activity is recreated with saved state, the process is killed instead of
        // rebuilt, so the static fields never outlive a process restart half-filled.
        if(savedInstanceState!=null){  
            android.os.Process.killProcess(android.os.Process.myPid());
        }  
		// Android requires the window feature to be requested before setContentView, or the call
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.control_device_hybrid);
		mContext = this;
		selectDeviceMac = MyApplication.selectDeviceMac;
		// findView must come before setListener, because the listeners are attached to the views
		// that findView looks up.
		findView();
		setListener();
	}

	@Override
	protected void onResume() {
		// Cached values are drawn first, then the device is queried on a worker thread.
		initView();
		// Refresh blocks until passThrough returns, so it runs off the main thread and reports
		// back only through the two handlers.
		new Thread(){
			public void run() {
				Refresh();
			};
		}.start();
		super.onResume();
	}
	
	/**
	 * Only speeds 1 to 4 change the icon. Any other value, 0 included, leaves the previous image
	 * in place.
	 */
	private void switchSpeedImg(int _speed)          {
		switch(_speed){
		case 1:
			img_speed.setImageResource(R.drawable.wind_low);
			break;
		case 2:
			img_speed.setImageResource(R.drawable.wind_middle);
			break;
		case 3:
			img_speed.setImageResource(R.drawable.wind_high);
			break;
		case 4:
			img_speed.setImageResource(R.drawable.wind_auto);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Built as a field while the activity is constructed on the main thread, so handleMessage runs
	 * on the main looper. Almost every case hides the spinner and shows the refresh button again
	 * before it applies the outcome.
	 */
	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
		    // Posted first by every worker so the spinner replaces the refresh button while the
		    // request is in flight.
		    case progress_msg:
		    	progressbar.setVisibility(View.VISIBLE);
		    	mRefresh.setVisibility(View.GONE);
		    	break;
			// Sent after Refresh has copied the reply into MyApplication.ret, so initView redraws
			// from the new data.
			case refresh_msg1:
			    initView();
     	    	progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				break;
		    // Refresh sends this on every failure path, including after it has posted an error to
		    // myHandler2.
		    case refresh_msg3:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(mContext, getString(R.string.control_device_refresh_fail), Toast.LENGTH_SHORT).show();
				break;
		    // Power went off. Only the power icon and the valve icon change here. The full
		    // disabled state appears when the follow-up Refresh runs initView.
		    case power_msg1:
		    	progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_power.setImageResource(R.drawable.power2_off);
				img_valve.setVisibility(View.GONE);
		    	break;
			// Power went on. The valve icon follows the cached valve bit, because disable had
			// hidden it.
			case power_msg2:
		    	progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_power.setImageResource(R.drawable.btn_power);
				
				if(valve == 0){
					img_valve.setVisibility(View.GONE);
				}
				else{
					img_valve.setVisibility(View.VISIBLE);
				}
				
		    	break;
			case power_msg3:
		    	progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(mContext, getString(R.string.control_device_poweron_fail), Toast.LENGTH_SHORT).show();
		    	break;
			// Mode changed. The schedule strip is redrawn because its bar colours depend on loop,
			// which the worker has already updated.
			case loop_msg1:
		    	progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_mode.setImageResource(R.drawable.btn_hand);
				txt_mode.setText(R.string.control_device_hand);
		    	disp_time_schedule();
		    	break;
			case loop_msg2:
			    progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_mode.setImageResource(R.drawable.auto3);
				txt_mode.setText(R.string.control_device_auto);
			    disp_time_schedule();
		    	break;
		    case loop_msg3:
			    progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(mContext, R.string.control_device_mode_fail, Toast.LENGTH_SHORT).show();
		    	break;
		    // The temperature label was already set by the click or seek listener, so success
		    // needs only the button state restored.
		    case sv_msg1:
		    	progressbar.setVisibility(View.GONE);
			    mRefresh.setVisibility(View.VISIBLE);
		    	break;
		    case sv_msg3:
		    	progressbar.setVisibility(View.GONE);
			    mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(mContext, R.string.control_device_sv_fail, Toast.LENGTH_SHORT).show();
		    	break;
		    case remote_msg1:
		    	progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_lock.setImageResource(R.drawable.off);
		    	break;
		    case remote_msg2:
		    	progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_lock.setImageResource(R.drawable.on);
		    	break;
		    case remote_msg3:
		    	progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(mContext, getString(R.string.control_device_lock_fail), Toast.LENGTH_SHORT).show();
		    	break;
            // Redraws the clock from the statics the time-sync worker just set, in the same format
            // initView uses: rtc_hour 7 and rtc_min 5 give "7:05". The hour is not zero-padded.
            case time_msg1:
		    	progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				
				if(rtc_min < 10)
                    txt_time.setText(rtc_hour+":0"+rtc_min);
				else
		    	    txt_time.setText(rtc_hour+":"+rtc_min);
		    	
		    	// rtc_week runs from 1 for Monday to 7 for Sunday, the same numbering the
		    	// time-sync worker sends. Any other value leaves the text unchanged.
		    	switch (rtc_week)
				{
					case 1:
						txt_week.setText(R.string.week_mon);
						break;
					case 2:
						txt_week.setText(R.string.week_tue);
						break;
					case 3:
						txt_week.setText(R.string.week_wed);
						break;
					case 4:
						txt_week.setText(R.string.week_thu);
						break;
					case 5:
						txt_week.setText(R.string.week_fri);
						break;
					case 6:
						txt_week.setText(R.string.week_sat);
						break;
					case 7:
						txt_week.setText(R.string.week_sun);
						break;
					default:
						break;
				}
				Toast.makeText(mContext, R.string.control_device_time_suc, Toast.LENGTH_SHORT).show();
		    	break;
		    case time_msg2:
		    	progressbar.setVisibility(View.GONE);
			    mRefresh.setVisibility(View.VISIBLE);
		    	break;
		    case time_msg3:
		    	progressbar.setVisibility(View.GONE);
			    mRefresh.setVisibility(View.VISIBLE);
			    Toast.makeText(mContext, R.string.control_device_time_fail, Toast.LENGTH_SHORT).show();
		    	break;
		    // The new speed arrives in arg1 because the worker thread may change the static speed
		    // again before this runs.
		    case speed_msg:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				switchSpeedImg(msg.arg1);
				
				break;
			// arg1 carries the type value from chooseType, which switchTypeImg uses to restyle the
			// screen.
			case type_msg:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				switchTypeImg(msg.arg1);
				break;
			case speedfail_msg:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(mContext, getString(R.string.control_device_speed_fail), Toast.LENGTH_SHORT).show();
				break;
			case typefail_msg:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(mContext, getString(R.string.control_device_type_fail), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Reports failed Refresh queries, either a nonzero reply code or a bad CRC, as dialogs or as
	 * the disabled screen state.
	 */
	Handler myHandler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0X0101:
				progressbar.setVisibility(View.VISIBLE);
				break;
			case 0X0102:
				progressbar.setVisibility(View.GONE);
				initView();
				break;
			case 0X0103:
			{
				// query request returned an error code
				progressbar.setVisibility(View.GONE);
				// Codes -3, -7 and -100 show no dialog. Each marks the screen as off, redraws from
				// the cache and then disables the controls with its own text in the temperature
				// label; the return skips the dialog. The other listed negative codes map to their
				// own strings, and anything else gets the generic query-failure text.
				String hint;
				if (errorCode == -1)
					hint = getString(R.string.probe_list_code_error_1);
				else if (errorCode == -2)
					hint = getString(R.string.probe_list_code_error_2);
				else if (errorCode == -3) {
					isOff = true;
					initView();
					disable(R.string.new_off_line);
					return;
				}
				else if (errorCode == -4)
					hint = getString(R.string.probe_list_code_error_4);
				else if (errorCode == -5)
					hint = getString(R.string.probe_list_code_error_5);
				else if (errorCode == -6)
					hint = getString(R.string.probe_list_code_error_6);
				else if (errorCode == -7) {
					isOff = true;
					initView();
					disable(R.string.reset);
					return;
				}
				else if (errorCode == -100) {
					isOff = true;
					initView();
					disable(R.string.time_out);
					return;
				}
				else
					hint = getString(R.string.control_device_query_fail);
				// A null listener on the single button just dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(hint);
				builder.setPositiveButton(getString(R.string.yes), null);
				builder.create().show();
				break;
			}
			case 0X0104:
			{
				// query reply failed the CRC check
				progressbar.setVisibility(View.GONE);
				String hint;
				// Same mapping as 0X0103, except that -100 falls through to the generic hint here.
				// Posted from the CRC-failure path, where code was 0, so the generic hint is shown.
				if (errorCode == -1)
					hint = getString(R.string.probe_list_code_error_1);
				else if (errorCode == -2)
					hint = getString(R.string.probe_list_code_error_2);
				else if (errorCode == -3) {
					isOff = true;
					initView();
					disable(R.string.new_off_line);
					return;
				}
				else if (errorCode == -4)
					hint = getString(R.string.probe_list_code_error_4);
				else if (errorCode == -5)
					hint = getString(R.string.probe_list_code_error_5);
				else if (errorCode == -6)
					hint = getString(R.string.probe_list_code_error_6);
				else if (errorCode == -7) {
					isOff = true;
					initView();
					disable(R.string.reset);
					return;
				}
				else
					hint = getString(R.string.control_device_query_fail);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(hint);
				builder.setPositiveButton(getString(R.string.yes), null);
				builder.create().show();
				break;
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * Queries the device's register block and, when the reply passes its CRC check, copies it into
	 * MyApplication.ret and has myHandler redraw the screen. Every caller runs this on a worker
	 * thread.
	 */
	private void Refresh()
	{
	        myHandler.sendEmptyMessage(progress_msg);
	        // Sends a fixed request frame as hex text. When "code" is 0, the reply comes back as
	        // hex text in "data".
	        JsonObject getretJsonObject = openSdkPackaging.passThrough(selectDeviceMac, "01030000001705c4");
	        int code = getretJsonObject.get("code").getAsInt();
	    	// Stored before any message is posted, so myHandler2 sees the code of this call.
	    	errorCode = code;
	        if(code == 0){
	        	System.out.println("设备查询成功");
	        	isOff = false;
                String data = getretJsonObject.get("data").getAsString();
 				System.out.println(data);
 				// Each pair of hex characters becomes one byte, so "0A1F" gives {0x0A, 0x1F}.
 				// Integer division drops a trailing odd character.
 				byte[] ret = new byte[data.length()/2];
 				for (int i = 0; i < data.length()/2; i++)
 				{
 					ret[i] = (byte)Integer.parseInt(data.substring(i*2, i * 2 + 2), 16);				
 				}
 				// The CRC covers every byte except the last two, which hold it low byte first.
 				// Trailing bytes 0x34 then 0x12 must match a computed CRC of 0x1234.
 				int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
 				int crc_high = ret[ret.length-1]&0xFF;
 				int crc_low = ret[ret.length-2]&0xFF;
 				if(crc==(crc_high<<8|crc_low)){
 					System.out.println("校验正确");
 					IsQuerySuccessed = true;
 					isOff = false;                 			
                    
                     try{
                    	 // Reply bytes 3..48 land at the same indices in MyApplication.ret, which
                    	 // initView reads. A shorter reply throws before anything is copied, and
                    	 // falls through to refresh_msg3 below.
                    	 System.arraycopy(ret, 3, MyApplication.ret, 3, 48-3+1);
                    	 myHandler.sendEmptyMessage(refresh_msg1);
                    	 return;
                     }catch(Exception e){
                 	    e.printStackTrace();
                     }
 				}
 				else{
 					IsQuerySuccessed = false;
 					System.out.println("设备查询失败");
 					myHandler2.sendEmptyMessage(0X0104);
 				}
 		       	
 	        }
 	        else{
 	        	IsQuerySuccessed = false;
				System.out.println("设备查询失败");
				myHandler2.sendEmptyMessage(0X0103);
 	        }
 	        
	        // Reached on every failure path. It restores the refresh button after the error
	        // message, if any, is posted to myHandler2.
	        myHandler.sendEmptyMessage(refresh_msg3);
	}
	/**
	 * Binds every view field and sets the temperature text sizes once the arc has been laid out.
	 */
	private void findView()
	{
		ll_all = (LinearLayout)findViewById(R.id.ll_all);
		mFinish = (RelativeLayout) findViewById(R.id.finish);
		mRefresh = (RelativeLayout) findViewById(R.id.refresh);
		progressbar = (ProgressBar) findViewById(R.id.progressBar1);
		txt_set_temp0 = (TextView) findViewById(R.id.txt_set_temp111);
		txt_set_temp = (TextView) findViewById(R.id.txt_set_temp);
		time_schedule = (ImageView) findViewById(R.id.time_schedule);
		ll_misc = (LinearLayout)findViewById(R.id.ll_misc);
		ll_power = (LinearLayout)findViewById(R.id.ll_power);
		ll_mode = (LinearLayout)findViewById(R.id.ll_mode);
		ll_setting= (LinearLayout)findViewById(R.id.ll_setting);
		ll_lock= (LinearLayout)findViewById(R.id.ll_lock);
		ll_time= (LinearLayout)findViewById(R.id.ll_time);
		ll_bottom= (LinearLayout)findViewById(R.id.ll_bottom);
		ll_type= (LinearLayout)findViewById(R.id.ll_type);
		ll_speed= (LinearLayout)findViewById(R.id.ll_speed);
		img_power = (ImageView)findViewById(R.id.img_power);
		img_mode = (ImageView)findViewById(R.id.img_mode);
		txt_mode = (TextView)findViewById(R.id.txt_mode);
		img_lock = (ImageView)findViewById(R.id.img_lock);
		img_type = (ImageView)findViewById(R.id.img_type);
		img_speed = (ImageView)findViewById(R.id.img_speed);
		img_temp_sub = (ImageView)findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView)findViewById(R.id.img_temp_add);
		txt_time = (TextView)findViewById(R.id.txt_time);
		txt_week = (TextView)findViewById(R.id.txt_week);
		img_valve = (ImageView)findViewById(R.id.img_valve);
		title = (TextView)findViewById(R.id.title);

        myArcView = (SeekArc)findViewById(R.id.myArcView);
		// The arc's size is known only after layout, so the text sizes are computed in this
		// one-shot listener.
		myArcView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the sizing runs once. API 16 renamed the removal
				// method, hence the version branch.
				if (Build.VERSION.SDK_INT < 16)
					myArcView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				else
					myArcView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int width = myArcView.getWidth();
				int height = myArcView.getHeight();
				int min = Math.min(width, height);
				System.out.println("GlobalLayoutListener:" + width);
				System.out.println("GlobalLayoutListener:" + height);
				// Integer division happens before the float scale. For min 400: 400*22/200 is 44,
				// and times 0.6 gives 26.4 px. For a CN locale, 400*66/360 is 73, giving 58.4 px;
				// otherwise 400*55/380 is 57, giving 45.6 px.
				txt_set_temp0.setTextSize(TypedValue.COMPLEX_UNIT_PX,min*22/200 * 0.6f);
				if(getResources().getConfiguration().locale.getCountry().equals("CN"))
				    txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX,min*66/360 * 0.8f);
				else
					txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX,min*55/380 * 0.8f);
			}
			
		});		
	}
	private TextView title;
	/**
	 * Decodes the cached register block MyApplication.ret into the static fields and redraws every
	 * control from them. It reads only the cache and never the network, so it can run at once from
	 * onResume and again after each Refresh.
	 */
	@SuppressLint("SimpleDateFormat")
	private void initView()
	{
         // Byte 4 holds bit flags: bit 0 power, 1 fnc, 2 fnh, 3 anl, 4 valve, 5 rtd_open, 6
         // temp_manual. For example 0x13 gives power 1, fnc 1 and valve 1.
         remote =MyApplication.ret[3];
		 power =MyApplication.ret[4] & 1;
         fnc = (MyApplication.ret[4]>>1) & 1;
		 fnh = (MyApplication.ret[4]>>2) & 1;
		 anl = (MyApplication.ret[4]>>3) & 1;
		 valve = (MyApplication.ret[4]>>4) & 1;
		 rtd_open = (MyApplication.ret[4]>>5) & 1;
		 temp_manual = (MyApplication.ret[4]>>6) & 1;
         // The mask reads the byte as unsigned, so 0xC8 gives 200, which displays as 100.0.
         pv  =MyApplication.ret[5]&0xff;
		 sv  =MyApplication.ret[6]&0xff;
         // The low nibble is the active loop and the high nibble the stored one: 0x30 gives loop 0
         // and loop_backup 3. The mode toggle restores loop from loop_backup.
         loop =MyApplication.ret[7] &0x0F;
		 loop_backup = (MyApplication.ret[7]>>4 )&0X0F;
		 // These bytes are copied without a mask, so any stored value above 127 comes out
		 // negative.
		 sen  =MyApplication.ret[8];
		 dhp   =MyApplication.ret[9];
		 dif   =MyApplication.ret[10];
		 svh   =MyApplication.ret[11];
         svl   =MyApplication.ret[12];
		 sc    =MyApplication.ret[14];
		 fre  =MyApplication.ret[15];			
		 poweron   =MyApplication.ret[16];
		 dly   =MyApplication.ret[17];
		 // The high nibble is type and the low nibble speed: 0x32 gives type 3 and speed 2. The
		 // shift keeps the byte's sign, so a stored value of 0x80 or more gives a negative type.
		 type   = MyApplication.ret[18]>>4;
		 speed = MyApplication.ret[18] & 0X0F;
		 rtc_hour = MyApplication.ret[19];
		 rtc_min   =MyApplication.ret[20];
		 rtc_sec   =MyApplication.ret[21];
		 rtc_week   =MyApplication.ret[22];
		 sv3 = new byte[8];
		 timer_hour = new byte[8];
		 timer_min = new byte[8];
		 // Indices 23 to 38 hold eight hour-and-minute pairs, 39 to 46 the eight sv3 values, and
		 // 47 and 48 the hardware and software versions.
		 timer_hour[0]  = MyApplication.ret[23];
		 timer_min[0]  = MyApplication.ret[24];
		 timer_hour[1]  = MyApplication.ret[25];
		 timer_min[1]  = MyApplication.ret[26];
		 timer_hour[2]  = MyApplication.ret[27];
		 timer_min[2]  = MyApplication.ret[28];
		 timer_hour[3]  = MyApplication.ret[29];
		 timer_min[3]  = MyApplication.ret[30];
		 timer_hour[4]  = MyApplication.ret[31];
		 timer_min[4]  = MyApplication.ret[32];
		 timer_hour[5]  = MyApplication.ret[33];
		 timer_min[5]  = MyApplication.ret[34];
		 timer_hour[6]  = MyApplication.ret[35];
		 timer_min[6]  = MyApplication.ret[36];
		 timer_hour[7]  = MyApplication.ret[37];
		 timer_min[7]  = MyApplication.ret[38];
		 sv3[0] = MyApplication.ret[39];
		 sv3[1] = MyApplication.ret[40];
		 sv3[2] = MyApplication.ret[41];
		 sv3[3] = MyApplication.ret[42];
		 sv3[4] = MyApplication.ret[43];
		 sv3[5] = MyApplication.ret[44];
		 sv3[6] = MyApplication.ret[45];
		 sv3[7] = MyApplication.ret[46];
		 hard_ver   =MyApplication.ret[47];
		 soft_ver   =MyApplication.ret[48];

        // The type theme is applied before the arc setup below, since it sets the arc colour.
        switchSpeedImg(speed);
        switchTypeImg(type);

        progressbar.setVisibility(View.GONE);
        // A nonzero sv outside [svl*2, svh*2], or limits in the wrong order, triggers the warning.
        // An sv of 0 with ordered limits counts as not set and falls to the last branch instead.
        if((sv < (svl * 2) || sv > (svh * 2)) && !(sv == 0 && svh>=svl)){

        	String ms = "";
        	// Each problem found adds its own sentence, so one dialog can report both a bound
        	// violation and reversed limits.
        	if(sv < (svl * 2))	ms = ms+getString(R.string.remind_sv)+sv/2.0f+getString(R.string.remind_sv_svlerror)+svl+getString(R.string.remind_sv_degree);	
        	if(sv > (svh * 2))	ms = ms+getString(R.string.remind_sv)+sv/2.0f+getString(R.string.remind_sv_svherror)+svh+getString(R.string.remind_sv_degree);	
        	if(svh < svl)	    ms = ms+getString(R.string.remind_svh_error)+svh+getString(R.string.remind_svh_svlerror)+svl+getString(R.string.remind_sv_degree);
        	ms = ms+getString(R.string.remind_reset);

        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(getString(R.string.remind_title));
			builder.setMessage(ms);
			builder.setPositiveButton(getString(R.string.yes), null);
			builder.create().show();
			// The limits are reset only in the statics. The cache keeps the device's values, so
			// the next initView checks them again.
			svh = 99;
			svl = 5;  
        	// The arc counts half degrees above the lower limit. With svl 5 and svh 35 the maximum
        	// is 60, and sv 45 sets progress 35.
        	myArcView.setMax((svh-svl)*2);
    		myArcView.setProgress(sv- svl * 2);
    		myArcView.setEnabled(true);
        }
        else if (sv != 0)
		{
			myArcView.setMax((svh-svl)*2);
    		myArcView.setProgress(sv- svl * 2);
    		myArcView.setEnabled(true);
		}  
		else
		{
			// With sv 0 the arc is reset and disabled. The add button turns it back on and starts
			// it at the lower limit.
			myArcView.setMax((svh-svl)*2);
    		myArcView.setProgress(0);
    		myArcView.setEnabled(false);
		}
	        
        
		// When off, disable puts the "close" text in the temperature label; when on, the label
		// shows sv.
		if (power==0){
			disable(R.string.close);
			img_power.setImageResource(R.drawable.power2_off);
        }
        else
        {	   
			enable();
	    	// Odd half-degree counts show .5: sv 45 gives "22.5" and sv 44 gives "22.0".
	    	if(sv%2 == 0)
	    		txt_set_temp.setText(sv/2+".0");
	    	else
	    		txt_set_temp.setText(sv/2+".5");
			img_power.setImageResource(R.drawable.btn_power);
        }
	    if(valve == 0){
				img_valve.setVisibility(View.GONE);
	    }
		else{
				img_valve.setVisibility(View.VISIBLE);
		}
			
		// loop 0 means manual. A nonzero loop shows automatic, unless temp_manual is set, which
		// shows the hand icon with the auto_temp label.
		if (loop == 0)
		{
			img_mode.setImageResource(R.drawable.btn_hand);				
			txt_mode.setText(R.string.control_device_hand);
		}
		else if(temp_manual == 0)
		{
			img_mode.setImageResource(R.drawable.auto3);				
            txt_mode.setText(R.string.control_device_auto);
		}
		else{
			img_mode.setImageResource(R.drawable.btn_hand);				
			txt_mode.setText(R.string.control_device_auto_temp);
		}
		if(remote  == 0)
		{
			img_lock.setImageResource(R.drawable.off);
		}
		else
		{
			img_lock.setImageResource(R.drawable.on);
		}
		
		if(rtc_min < 10)
            txt_time.setText(rtc_hour+":0"+rtc_min);
		else
    	    txt_time.setText(rtc_hour+":"+rtc_min);
    	
    	switch (rtc_week)
		{
			case 1:
				txt_week.setText(R.string.week_mon);
				break;
			case 2:
				txt_week.setText(R.string.week_tue);
				break;
			case 3:
				txt_week.setText(R.string.week_wed);
				break;
			case 4:
				txt_week.setText(R.string.week_thu);
				break;
			case 5:
				txt_week.setText(R.string.week_fri);
				break;
			case 6:
				txt_week.setText(R.string.week_sat);
				break;
			case 7:
				txt_week.setText(R.string.week_sun);
				break;
			default:
				break;
		}
        
        // The schedule is drawn after loop, type and timer_hour are decoded, because the bar
        // colours depend on all three.
        disp_time_schedule();
		title.setText(MyApplication.selectDeviceName);
    	
    	// The current-temperature marker uses the same half-degree offset as the arc: pv 41 with
    	// svl 5 places it at 31 and labels it "20.5".
    	if(pv%2 == 0)
    		myArcView.setTemp(pv-svl*2,pv/2+".0");
    	else
    		myArcView.setTemp(pv-svl*2,pv/2+".5");
		
	}

	/**
	 * Type 2 gets the blue theme. Types 3, 4 and 5 get the orange theme, and 4 also hides the
	 * speed row. Other values leave the screen as it was.
	 */
	private void switchTypeImg(int _type) {
		switch(_type){
		case 2:
			img_type.setImageResource(R.drawable.type_cold);
			ll_all.setBackgroundResource(R.drawable.control_device_bg2);
			ll_bottom.setBackgroundResource(R.drawable.control_device_top_bg2);
			myArcView.setArcColor(this.getResources().getColor(R.color.cold_color));
			myArcView.setBlue(true);
			ll_speed.setVisibility(View.VISIBLE);
			break;
		case 3:
			img_type.setImageResource(R.drawable.type_hot);
			ll_all.setBackgroundResource(R.drawable.control_device_bg);
			ll_bottom.setBackgroundResource(R.drawable.control_device_top_bg);
			myArcView.setArcColor(this.getResources().getColor(R.color.arc_color));
			myArcView.setBlue(false);
			ll_speed.setVisibility(View.VISIBLE);
			break;
		case 4:
			img_type.setImageResource(R.drawable.type_floor_heating);
			ll_all.setBackgroundResource(R.drawable.control_device_bg);
			ll_bottom.setBackgroundResource(R.drawable.control_device_top_bg);
			myArcView.setArcColor(this.getResources().getColor(R.color.arc_color));
			myArcView.setBlue(false);
			ll_speed.setVisibility(View.GONE);
			break;
		case 5:
			img_type.setImageResource(R.drawable.type_hot_floor_heating);
			ll_all.setBackgroundResource(R.drawable.control_device_bg);
			ll_bottom.setBackgroundResource(R.drawable.control_device_top_bg);
			myArcView.setArcColor(this.getResources().getColor(R.color.arc_color));
			myArcView.setBlue(false);
			ll_speed.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	/**
	 * Paints a 24-hour strip, with one bar per hour in the top half and hour labels or dots below,
	 * into a bitmap the size of the time_schedule drawable.
	 */
	private void disp_time_schedule()
    {
    	float left,right;
    	int i;
		// The drawable supplies only the size. It is never drawn onto output, which starts fully
		// transparent.
		Bitmap src = BitmapFactory.decodeResource(this.getResources(), R.drawable.time_schedule);
		Bitmap output = Bitmap.createBitmap(src.getWidth(),
				src.getHeight(),	Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		canvas.drawColor(Color.TRANSPARENT);

		Paint paint = new Paint();
		
    	// Bars default to blue for type 2 and orange otherwise. The loop below sets the colour
    	// again for each bar.
    	if(type==2)	
    	    paint.setColor(getResources().getColor(R.color.color_blue));
		else
			paint.setColor(Color.rgb(255,142,0));
		
		float f_w,f_h,circle_h_size,line_h_size;
		int i_hour;

		f_w = src.getWidth();
		f_h = src.getHeight();
		// Bars fill the top half, dots are centred at three quarters of the height with radius
		// f_h/8, and labels sit on the bottom edge.
		line_h_size = f_h/2;
		circle_h_size =  f_h/8;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		// The width is cut into 47 slots and only even slots are drawn, giving 24 bars, one per
		// hour. Slot i spans i*f_w/47 to (i+1)*f_w/47, so with f_w 470 hour 1 (i 2) spans 20 to
		// 30.
		for (i=0;i<48-1;i++)
		{	
			if(i%2==1) continue;
			left = (f_w/(48-1))*i;
			right = (f_w/(48-1))*(i+1);
			
			// In manual mode every bar is a grey outline, which marks the schedule as inactive.
			if(loop==0) 
			{
				paint.setColor(Color.rgb(153, 153, 153));
				paint.setStyle(Paint.Style.STROKE);
			}
			else 
			{
				i_hour = i/2;
				// Hours in [timer_hour[1], timer_hour[2]) or [timer_hour[3], timer_hour[4]) are
				// drawn yellow. With timer_hour[1] 6 and timer_hour[2] 8, hours 6 and 7 are
				// highlighted.
				if((i_hour>=timer_hour[1])&&(i_hour<timer_hour[2])) {
					paint.setColor(Color.rgb(255, 245, 25));					
				}					
				else if((i_hour>=timer_hour[3])&&(i_hour<timer_hour[4])) {
					paint.setColor(Color.rgb(255, 245, 25));
				}						
				else {
					if(type==2)
					    paint.setColor(getResources().getColor(R.color.color_blue));
					else
						paint.setColor(Color.rgb(255,142,0));
				}
				paint.setStyle(Paint.Style.FILL);
			}
			
			canvas.drawRect(left, 0, right, line_h_size, paint);	
		}
		
		paint.setStyle(Paint.Style.FILL);
		// Labels are half the strip height. They and the dots use whatever colour the last bar
		// left in the paint.
		paint.setTextSize(line_h_size);
        for (i=0;i<48-1;i++)
		{
            if (i%2==1) continue;
            // Every sixth slot gets an hour label, so labels show 0, 3, 6 and so on up to 21. The
            // remaining even slots get a dot.
            if((i%6)==0) 
			{
				// From slot 20 on, labels move half a slot left, since two-digit numbers are
				// wider. Slot 24 draws "12" at 23.5*f_w/47.
				if(i<20)
                    canvas.drawText(Integer.toString(i/2), (f_w/(48-1))*i, f_h, paint);
				else
					canvas.drawText(Integer.toString(i/2), (float)((f_w/(48-1))*(i-0.5)), f_h, paint);
			}
			else
			{
                // The dot sits at the centre of its slot, for example slot 2 at 2.5*f_w/47.
                canvas.drawCircle((float)((f_w/(48-1))*(i+0.5)),3*f_h/4, circle_h_size, paint);
			}
		}
		

		time_schedule.setImageBitmap(output);

    }

	/**
	 * Attaches every click, long-click and seek handler. Each one that talks to the device does so
	 * on a new thread and answers through the handlers.
	 */
	public void setListener()
	{
		mFinish.setOnClickListener(new RelativeLayout.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		// A manual refresh runs the same query as onResume.
		mRefresh.setOnClickListener(new RelativeLayout.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new Thread(){
					public void run() {
						Refresh();
					};
				}.start();
				
			}
		});
		
		// Lowers the setpoint by one half-degree step on the arc, never below svl*2. With svl 5
		// and progress 0 the value stays at 10, which displays as 5.0.
		img_temp_sub.setOnClickListener(new RelativeLayout.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int temp = myArcView.getProgress();
				int num = temp  + svl * 2;
				if(num > (svl * 2))
				{
					num--;
					myArcView.setProgress(temp - 1);
				}
				
				if (power==0)
				{
					disable(R.string.close);
		        }
		        else
		        {
					enable();
					if(num%2 == 0)
						txt_set_temp.setText(num/2+".0");
					else
						txt_set_temp.setText(num/2+".5");
		        }
				
				// The write is sent even when the value is already at the minimum.
				new Set_Temp_Thread().start();
			}
		});
		
		// Raises the setpoint by one half-degree step, up to svh*2.
		img_temp_add.setOnClickListener(new RelativeLayout.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int temp = -1;
				int num = (svl * 2 -1);
				
				// When the arc is disabled because sv was 0, it is enabled and the counters start
				// one step below the minimum. The increment then lands exactly on svl*2 at
				// progress 0; with svl 5 the label shows "5.0".
				if(myArcView.isEnabled())
				{
					temp = myArcView.getProgress();
					num = temp  + svl * 2;
				}
				else
				{
					myArcView.setEnabled(true);
					temp = -1;
				}
				
				// At the upper bound nothing changes and no write is sent, unlike the decrement
				// button.
				if(num < (svh*2))
				{
					num ++;
					myArcView.setProgress(temp + 1);
					
					if (power==0)
					{
						disable(R.string.close);
			        }
			        else
			        {
						enable();
						if(num%2 == 0)
							txt_set_temp.setText(num/2+".0");
						else
							txt_set_temp.setText(num/2+".5");
			        }
					
					new Set_Temp_Thread().start();
				}
	        }
		});
		
		   // Dragging only updates the label. The write goes out once, when the touch ends.
		   myArcView.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekArc seekBar) {
					int temp = myArcView.getProgress();
					int num = temp  +svl * 2;
					if (power==0)
					{
						disable(R.string.close);
			        }
			        else
			        {
						enable();
						if(num%2 == 0)
							   txt_set_temp.setText(num/2+".0");
						else
							   txt_set_temp.setText(num/2+".5");
			        }
	
					new Set_Temp_Thread().start();
				}

				@Override
				public void onStartTrackingTouch(SeekArc seekBar) {					
				}

				@Override
				public void onProgressChanged(SeekArc seekBar, int progress,
						boolean fromUser) {
					// Progress set by code, such as setProgress in initView, is filtered out here,
					// so only drags repaint the label.
					if(fromUser){
						int num = progress  + svl * 2;
						if (power==0)
						{
							disable(R.string.close);
				        }
				        else
				        {
							enable();
							if(num%2 == 0)
								txt_set_temp.setText(num/2+".0");
							else
								txt_set_temp.setText(num/2+".5");
				        }
					}
				}
	        });
		// A long press, not a tap, opens the schedule editor.
		time_schedule.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, TimeScheduleSettingActivity.class);
				startActivity(intent);
				return true;
			}
		});	
		// Toggles power by writing register 0 with every other flag kept, then refreshes on
		// success.
		ll_power.setOnClickListener(new RelativeLayout.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				System.out.println("电源按下");
				new Thread(){
					public void run() {
				        myHandler.sendEmptyMessage(progress_msg);
				        
					    // Unit 1, function 6 (write single register), register 0. Bytes 4 and 5
					    // are the value and 6 and 7 the CRC; only the first eight bytes are
					    // hex-encoded and sent.
					    byte[] send_byte = new byte[6+4];
						
						send_byte[0] = 1;
					    send_byte[1] = 6;
					    send_byte[2] = 0;
					    send_byte[3] = 0;

						// The register's high byte is the remote lock byte, so it is sent back
						// unchanged.
						send_byte[4] = (byte)remote;

						// The low byte rebuilds the flag byte with bit 0 set to the opposite of
						// the current power. For power 0 and fnc 1 it is 0x03.
						if(power == 0)
						    send_byte[5] = (byte) ((fnc<<1)|1|(fnh<<2)|(anl<<3)|(valve<<4)|(rtd_open<<5)|(temp_manual<<6));
						else
						    send_byte[5] = (byte) ((fnc<<1)|0|(fnh<<2)|(anl<<3)|(valve<<4)|(rtd_open<<5)|(temp_manual<<6));
				        
						// The Modbus CRC is sent low byte first, the same order the reply check
						// expects.
						send_byte[6] = (byte)(MyApplication.Modbus_CRC16(send_byte, 6)&0xFF);
						send_byte[7] = (byte)(MyApplication.Modbus_CRC16(send_byte, 6)>>8&0xFF);
						
						// Each byte becomes two lowercase hex digits; the zero pad turns 0x06 into
						// "06" instead of "6".
						String strToGet = "";
						for(int i=0;i<8;i++)
						{
							String hex = Integer.toHexString(send_byte[i] & 0xFF);
							if(hex.length()==1)
						    	strToGet += "0"; 
							strToGet += hex;
						}
						
						JsonObject getretJsonObject = openSdkPackaging.passThrough(selectDeviceMac, strToGet);
                        int code = getretJsonObject.get("code").getAsInt();
                    	errorCode = code;
                        if(code == 0){
                            String data = getretJsonObject.get("data").getAsString();
         				   byte[] ret = new byte[data.length()/2];
         				   for (int i = 0; i < data.length()/2; i++)
         				   {
         					   ret[i] = (byte)Integer.parseInt(data.substring(i*2, i * 2 + 2), 16);				
         				   }
         				  int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
         				  int crc_high = ret[ret.length-1]&0xFF;
         				  int crc_low = ret[ret.length-2]&0xFF;
         				  // Only after a valid reply are the static power and cached byte 4
         				  // changed, so a failed write leaves the screen's state as it was.
         				  if(crc==(crc_high<<8|crc_low)){
         					  System.out.println("开关机,校验正确");
         					  if (power==0)
            					{  
            				        power = 1;
            				        MyApplication.ret[4] = (byte) ((fnc<<1)|1|(fnh<<2)|(anl<<3)|(valve<<4)|(rtd_open<<5)|(temp_manual<<6));
            				        myHandler.sendEmptyMessage(power_msg2);
            						
            				        // The follow-up query reloads the whole block, so initView
            				        // applies the full enabled or disabled state.
            				        new Thread(){
            							      public void run() {
            								  Refresh();
            				                                     }
            						      }.start();
            					}
            					else{
            						power = 0;
            						MyApplication.ret[4] = (byte) ((0)|(fnc<<1)|(fnh<<2)|(anl<<3)|(valve<<4)|(rtd_open<<5)|(temp_manual<<6));
            				        myHandler.sendEmptyMessage(power_msg1);
            				        new Thread(){
        							      public void run() {
        								  Refresh();
        				               }
        						      }.start();
            					}
         					 return;
         				  }
         				  else
         				  {
         					  System.out.println("开关机,校验失败");
         				  }
                        }
  
				        System.out.println("开关机失败");
				        myHandler.sendEmptyMessage(power_msg3);
					}
				}.start();
			}
        });
		
		// Switches between manual and automatic by writing register 2, then updates loop in the
		// statics and the cache.
		ll_mode.setOnClickListener(new RelativeLayout.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{		 
	    	      System.out.println("模式按下");

	    			new Thread(){
	    				
	    				public void run() {
					        myHandler.sendEmptyMessage(progress_msg);
					              
							byte[] send_byte=new byte[6+4];
							send_byte[0] = 1;
						    send_byte[1] = 6;
						    send_byte[2] = 0;
						    send_byte[3] = 2;
						    
						    // The target loop is loop_backup when leaving manual, or when
						    // temp_manual is set; otherwise it is 0, meaning manual.
						    if(loop ==0)
						    	send_byte[4] = (byte) loop_backup;
						    else if(temp_manual ==0)
						    	send_byte[4] = 0;
						    else
						    	send_byte[4] = (byte) loop_backup;
						    
						    // loop_backup is kept in the high nibble, so backup 3 going to
						    // automatic sends 0x33 and going to manual sends 0x30.
						    send_byte[4] = (byte) (send_byte[4]|(loop_backup<<4));
						    // The low byte of register 2 is sen, sent back unchanged.
						    send_byte[5] = (byte) sen;
						
						    send_byte[6] = (byte)(MyApplication.Modbus_CRC16(send_byte, 6)&0xFF);
						    send_byte[7] = (byte)(MyApplication.Modbus_CRC16(send_byte, 6)>>8&0xFF);
						
						    String strToGet = "";
						    for(int i=0;i<8;i++)
						    {
							   String hex = Integer.toHexString(send_byte[i] & 0xFF);
							   if(hex.length()==1)
							    	strToGet += "0"; 
							   strToGet += hex;
						    }
						
						    JsonObject getretJsonObject = openSdkPackaging.passThrough(selectDeviceMac, strToGet);
                              int code = getretJsonObject.get("code").getAsInt();
                              errorCode = code;
                            if(code == 0){
                               	System.out.println("模式切换成功");
                                String data = getretJsonObject.get("data").getAsString();
             				   byte[] ret = new byte[data.length()/2];
             				   for (int i = 0; i < data.length()/2; i++)
             				   {
             					   ret[i] = (byte)Integer.parseInt(data.substring(i*2, i * 2 + 2), 16);				
             				   }
             				  int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
             				  int crc_high = ret[ret.length-1]&0xFF;
             				  int crc_low = ret[ret.length-2]&0xFF;
             				   if(crc==(crc_high<<8|crc_low)){
             					  System.out.println("模式切换,校验正确");
                             	  // This branch repeats the choice made for the frame and sets
                             	  // loop to what was sent, so the cache matches the device.
                             	  if(loop ==0) 
             				      {
             					        loop = loop_backup;
             					        MyApplication.ret[7] = (byte) ((loop_backup<<4)|loop);
             					        myHandler.sendEmptyMessage(loop_msg2);
             				     }
             				     else if(temp_manual ==0) 
             				     {
            	                         loop = 0;
            	                         MyApplication.ret[7] = (byte) ((loop_backup<<4)|loop);
            	 				         myHandler.sendEmptyMessage(loop_msg1);
             				     }
             				     else
             				     {
             					        loop = loop_backup;
             					        MyApplication.ret[7] = (byte) ((loop_backup<<4)|loop);
             					        myHandler.sendEmptyMessage(loop_msg2);
             				     }
             				     
            					 new Thread(){
           							public void run() {
           								Refresh();
           				            }
           					    }.start();

           					    return;
             				   }
             				   else
                              {
                             	System.out.println("模式切换,校验失败");
                              }
                            }
				            System.out.println("模式切换失败");
				            myHandler.sendEmptyMessage(loop_msg3);
				            
	    				}
	    				}.start();
	    	}
	    });

		// The advanced settings screen is chosen by the unsigned hardware version: 0x00 to 0x0F,
		// 0x40 to 0x4F or 0x80 to 0x8F. A stored byte of 0x85 reads as -123, masks to 0x85 and
		// opens AdvanceSettingRF.
		ll_setting.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent();
				if((hard_ver&0xFF) >= 0x00 && (hard_ver&0xFF) <= 0x0f )
                {
						intent.setClass(mContext, AdvanceSettingGeneral.class);
						startActivity(intent);
                }
                else if((hard_ver&0xFF) >= 0x40 && (hard_ver&0xFF) <= 0x4f )
                {
						intent.setClass(mContext, AdvanceSettingHybrid.class);
						startActivity(intent);
                }
                else if((hard_ver&0xFF) >= 0x80 && (hard_ver&0xFF) <= 0x8f )
                { 
						intent.setClass(mContext, AdvanceSettingRF.class);
						startActivity(intent);
                }
				else
				{
					Toast.makeText(mContext, "unknown error", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});		
		
		// Toggles the keypad lock byte in register 0, keeping the flag byte as it is.
		ll_lock.setOnClickListener(new RelativeLayout.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				System.out.println("键锁按下");
				new Thread(){
					public void run() {
				        myHandler.sendEmptyMessage(progress_msg);
				        
				        byte[] send_byte=new byte[6+4];
						
						send_byte[0] = 1;
					    send_byte[1] = 6;
					    send_byte[2] = 0;
					    send_byte[3] = 0;

						// The high byte of register 0 flips between 0 and 1.
						if(remote == 0)
						    send_byte[4] = 1;
						else
							send_byte[4] = 0;
						
						// The low byte rebuilds the flag byte with the current power in bit 0, so
						// locking does not switch the device on or off.
						send_byte[5] = (byte) ((fnc<<1)|power|(fnh<<2)|(anl<<3)|(valve<<4)|(rtd_open<<5)|(temp_manual<<6));
						
						send_byte[6] = (byte)(MyApplication.Modbus_CRC16(send_byte, 6)&0xFF);
						send_byte[7] = (byte)(MyApplication.Modbus_CRC16(send_byte, 6)>>8&0xFF);
						
						String strToGet = "";
						for(int i=0;i<8;i++)
						{
							String hex = Integer.toHexString(send_byte[i] & 0xFF);
							if(hex.length()==1)
						    	strToGet += "0"; 
							strToGet += hex;
						}
						
						JsonObject getretJsonObject = openSdkPackaging.passThrough(selectDeviceMac, strToGet);
                        int code = getretJsonObject.get("code").getAsInt();
                        errorCode = code;
                        if(code == 0){
                        	System.out.println("键盘锁设置成功");
                            String data = getretJsonObject.get("data").getAsString();
         				   byte[] ret = new byte[data.length()/2];
         				   for (int i = 0; i < data.length()/2; i++)
         				   {
         					   ret[i] = (byte)Integer.parseInt(data.substring(i*2, i * 2 + 2), 16);				
         				   }
         				  int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
         				  int crc_high = ret[ret.length-1]&0xFF;
         				  int crc_low = ret[ret.length-2]&0xFF;
         				  if(crc==(crc_high<<8|crc_low)){
         					  System.out.println("键盘锁设置,校验正确");
         					 // Only the statics and the cached byte 3 change; no follow-up Refresh
         					 // is started here.
         					 if(remote == 0)
           					   {
           						   remote = 1;
           						   MyApplication.ret[3] = 1;
           					       myHandler.sendEmptyMessage(remote_msg2);
           						
           					   }
           					    else{
           					       remote = 0;
           					       MyApplication.ret[3] = 0;
           				           myHandler.sendEmptyMessage(remote_msg1);
           				        }
         					  return;
         				  }
         				  else
         				  {
         					  System.out.println("键盘锁设置,校验失败");
         				  }
                        }
				        System.out.println("键盘锁设置失败");
				        myHandler.sendEmptyMessage(remote_msg3);
					}
				}.start();
			}
        });
		
		// Sets the device clock to the phone's current hour, minute, second and weekday.
		ll_time.setOnClickListener(new RelativeLayout.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				System.out.println("时钟同步按下");						
					new Thread(){
						public void run() {
					        myHandler.sendEmptyMessage(progress_msg);
					          	               
							// Unit 1, function 16 (write multiple registers), start register 8,
							// two registers and four data bytes, followed by the CRC, thirteen
							// bytes in total.
							byte[] send_byte=new byte[6+7];
							send_byte[0] = 1;
							send_byte[1] = 16;
						    send_byte[2] = 0;
						    send_byte[3] = 8;
						    send_byte[4] = 0;
						    send_byte[5] = 2;
						    send_byte[6] = 4;
						    
						    // The time of day comes from Time and the weekday from Calendar, two
						    // separate readings of the clock.
						    Time time = new Time();
							time.setToNow();
							String msg=time.year+"年 " +(time.month+1)+ "月 " + time.monthDay + "日 " + time.hour + "h " + time.minute + "m " + time.second;
							System.out.println("msg:"+msg);
							
							Calendar c = Calendar.getInstance();
				            int Day_of_week=c.get(Calendar.DAY_OF_WEEK);
				            int modbus_week = 0;
				            // Calendar numbers days from Sunday 1 to Saturday 7, and the device
				            // from Monday 1 to Sunday 7. So Sunday maps to 7 and Wednesday (4) to
				            // 3.
				            if(Day_of_week>=2)
				            	modbus_week = Day_of_week - 1;
				            else
				            	modbus_week = 7;
								
						    send_byte[7] = (byte) time.hour;
						    send_byte[8] = (byte) time.minute;
						    send_byte[9] = (byte) time.second;
						    send_byte[10] = (byte) modbus_week;
						
						    // The CRC positions come from the array length, unlike the fixed
						    // offsets in the single-register writes.
						    send_byte[send_byte.length-2] = (byte)(MyApplication.Modbus_CRC16(send_byte, send_byte.length-2)&0xFF);
						    send_byte[send_byte.length-1] = (byte)(MyApplication.Modbus_CRC16(send_byte, send_byte.length-2)>>8&0xFF);
							
							String strToGet = "";
							for(int i=0;i<send_byte.length;i++)
							{
								String hex = Integer.toHexString(send_byte[i] & 0xFF);
								if(hex.length()==1)
							    	strToGet += "0"; 
								strToGet += hex;
							}
							
							JsonObject getretJsonObject = openSdkPackaging.passThrough(selectDeviceMac, strToGet);
	                        int code = getretJsonObject.get("code").getAsInt();
	                    	errorCode = code;
	                        if(code == 0){
	                        	System.out.println("时钟同步成功");
	                            String data = getretJsonObject.get("data").getAsString();
	         				   byte[] ret = new byte[data.length()/2];
	         				   for (int i = 0; i < data.length()/2; i++)
	         				   {
	         					   ret[i] = (byte)Integer.parseInt(data.substring(i*2, i * 2 + 2), 16);				
	         				   }
	         				  int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
	         				 int crc_high = ret[ret.length-1]&0xFF;
	        				  int crc_low = ret[ret.length-2]&0xFF;
	        				  if(crc==(crc_high<<8|crc_low)){
	        					  System.out.println("时钟同步,校验正确");
	        				      // The statics take the sent time at once for the time_msg1
	        				      // redraw. The cache changes only when the following Refresh
	        				      // copies a new reply.
	        				      rtc_hour = time.hour;
	        					  rtc_min   =time.minute;
	        					  rtc_sec   =time.second;
	        					  rtc_week   =modbus_week;
	        					  myHandler.sendEmptyMessage(time_msg1);
	        					
	        					  new Thread(){
	        							  public void run() {
	        								  Refresh();
	        					             }
	        						   }.start();

	        					  return;
	        				  }
	        				  else
	        				  {
	        					  System.out.println("时钟同步,校验失败");
	        				  }
	                        }
					        System.out.println("时钟同步失败");
					        myHandler.sendEmptyMessage(time_msg3);
						}
					}.start();
			}
        });
		
		// Each sheet item passes its index to chooseType, which writes the matching type.
		ll_type.setOnClickListener(new RelativeLayout.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				new ActionSheetDialog(mContext).builder().setCancelable(true).setCanceledOnTouchOutside(true).setTitle(
						getString(R.string.mode_selection)).addSheetItem(
								getString(R.string.wind_disc_cooling_mode), SheetItemColor.Blue,R.drawable.type_cold,
						new OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								
								chooseType(which);
							}
						}).addSheetItem(getString(R.string.wind_disk_heating_mode), SheetItemColor.Blue,R.drawable.type_hot,
						new OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								chooseType(which);
							}
						}).addSheetItem(getString(R.string.floor_heating_type), SheetItemColor.Blue,R.drawable.type_floor_heating,
						new OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								chooseType(which);
							}
						}).addSheetItem(getString(R.string.heating_mode_of_wind_disk_floor_heating),
								SheetItemColor.Blue,R.drawable.type_hot_floor_heating, new OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										chooseType(which);
									}
								}).show();
			}
        });
		
		// Each sheet item passes its index to chooseSpeed.
		ll_speed.setOnClickListener(new RelativeLayout.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				new ActionSheetDialog(mContext).builder().setCancelable(true).setCanceledOnTouchOutside(true).setTitle(
						getString(R.string.wind_speed)).addSheetItem(
								getString(R.string.low_speed), SheetItemColor.Blue,R.drawable.wind_low,
						new OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								chooseSpeed(which);
							}
						}).addSheetItem(getString(R.string.middle_speed), SheetItemColor.Blue,R.drawable.wind_middle,
						new OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								chooseSpeed(which);
							}
						}).addSheetItem(getString(R.string.high_speed), SheetItemColor.Blue,R.drawable.wind_high,
						new OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								chooseSpeed(which);
							}
						}).addSheetItem(getString(R.string.auto_speed),
								SheetItemColor.Blue,R.drawable.wind_auto, new OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										chooseSpeed(which);
									}
								}).show();
			}
        });
	}
	/**
	 * Writes register 7 with the chosen type and the current speed and dly, then refreshes on
	 * success.
	 */
	private void chooseType(final int _select) {
		Log.e("which", "which="+_select);
		new Thread(){
			public void run() {
				myHandler.sendEmptyMessage(progress_msg);
								  				          
                byte[] send_byte=new byte[6+4];
                
				send_byte[0] = 1;
				send_byte[1] = 6;
				send_byte[2] = 0;
				// Register 7 carries dly in its high byte and type<<4|speed in its low byte.
				send_byte[3] = 7;

				send_byte[4] = (byte) dly;
				// The static type becomes the index plus one before the frame is built.
				// switchTypeImg restyles the screen only for results from 2 to 5.
				type = _select+1;

				// Type 3 with speed 2 gives a low byte of 0x32, the same nibble layout initView
				// decodes from byte 18.
				send_byte[5] = (byte) ((type<<4)|speed);

				send_byte[6] = (byte)(MyApplication.Modbus_CRC16(send_byte, 6)&0xFF);
				send_byte[7] = (byte)(MyApplication.Modbus_CRC16(send_byte, 6)>>8&0xFF);
				
				String strToGet = "";
				for(int i=0;i<8;i++)
				{
					String hex = Integer.toHexString(send_byte[i] & 0xFF);
					if(hex.length()==1)
				    	strToGet += "0"; 
					strToGet += hex;
				}
				
				JsonObject getretJsonObject = openSdkPackaging.passThrough(selectDeviceMac, strToGet);
                int code = getretJsonObject.get("code").getAsInt();
            	errorCode = code;
                if(code == 0){
                	
                    String data = getretJsonObject.get("data").getAsString();
 				   byte[] ret = new byte[data.length()/2];
 				   for (int i = 0; i < data.length()/2; i++)
 				   {
 					   ret[i] = (byte)Integer.parseInt(data.substring(i*2, i * 2 + 2), 16);				
 				   }
 				  int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
 				  int crc_high = ret[ret.length-1]&0xFF;
 				  int crc_low = ret[ret.length-2]&0xFF;
 				  if(crc==(crc_high<<8|crc_low)){
 					  // The type travels in arg1, and the cache is refreshed by the Refresh
 					  // started next.
 					  Message msg = new Message();
 					  msg.what = type_msg;
 					  msg.arg1 = type;
 					  myHandler.sendMessage(msg);
 					 new Thread(){
							   public void run() {
								  Refresh();
				                  }
						   }.start();
                 return;
 				  }
 				 
                }
		        // Both a nonzero code and a failed CRC end here with the type failure toast.
		        myHandler.sendEmptyMessage(typefail_msg);
           }
	     }.start();
	}
	/**
	 * Writes register 7 with the chosen speed and the current type and dly. On success the cached
	 * register block takes the new type/speed byte.
	 */
	private void chooseSpeed(final int _select) {
		// Same register-7 frame as chooseType, but the type nibble keeps its current value.
		new Thread(){
			public void run() {
				myHandler.sendEmptyMessage(progress_msg);
				
				byte[] send_byte=new byte[6+4];
								
				send_byte[0] = 1;
				send_byte[1] = 6;
				send_byte[2] = 0;
				send_byte[3] = 7;

				send_byte[4] = (byte) dly;

				// The index is used as the speed with no offset. switchSpeedImg draws only speeds
				// 1 to 4.
				speed = _select;

				send_byte[5] = (byte) ((type<<4)|speed);

				send_byte[6] = (byte)(MyApplication.Modbus_CRC16(send_byte, 6)&0xFF);
				send_byte[7] = (byte)(MyApplication.Modbus_CRC16(send_byte, 6)>>8&0xFF);
				
				String strToGet = "";
				for(int i=0;i<8;i++)
				{
					String hex = Integer.toHexString(send_byte[i] & 0xFF);
					if(hex.length()==1)
				    	strToGet += "0"; 
					strToGet += hex;
				}
				
				JsonObject getretJsonObject = openSdkPackaging.passThrough(selectDeviceMac, strToGet);
                int code = getretJsonObject.get("code").getAsInt();
            	errorCode = code;
                if(code == 0){
                	
                    String data = getretJsonObject.get("data").getAsString();
 				   byte[] ret = new byte[data.length()/2];
 				   for (int i = 0; i < data.length()/2; i++)
 				   {
 					   ret[i] = (byte)Integer.parseInt(data.substring(i*2, i * 2 + 2), 16);				
 				   }
 				  int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
 				  int crc_high = ret[ret.length-1]&0xFF;
 				  int crc_low = ret[ret.length-2]&0xFF;
 				  if(crc==(crc_high<<8|crc_low)){
 					  Message msg = new Message();
 					  msg.what = speed_msg;
 					  msg.arg1 = speed;
 					  // The sent low byte is written into cached byte 18, so the next initView
 					  // shows this speed without a new query.
 					  MyApplication.ret[18] = send_byte[5];
 					  myHandler.sendMessage(msg);
                  return;
 				  }
 				  else
 				  {
 					  System.out.println("防冻设置,校验失败");
 				  }
                }
		        System.out.println("防冻设置失败");
		        myHandler.sendEmptyMessage(speedfail_msg);
           }
	     }.start();
	}

	/**
	 * Writes the setpoint shown on the arc to register 1 and, on success, stores it in the statics
	 * and the cache, then refreshes.
	 */
	private class Set_Temp_Thread extends Thread{
		@Override
		public void run() {
			  myHandler.sendEmptyMessage(progress_msg);
			  int temp = 0;
			  // The arc is read on this worker thread. When it is disabled, the value sent is 0.
			  if(myArcView.isEnabled())
			  {
			      // Progress is converted back to half degrees: progress 35 with svl 5 sends 45,
			      // which is 22.5 degrees.
			      temp = myArcView.getProgress() + svl * 2;
		          
		      }
		      
		byte[] send_byte = new byte[6 + 4];
		send_byte[0] = 1;
		send_byte[1] = 6;
		send_byte[2] = 0;
		// Register 1 takes the setpoint as its low byte with a high byte of 0, so only values up
		// to 255 fit.
		send_byte[3] = 1;

		send_byte[4] = 0;

		send_byte[5] = (byte) temp;

		send_byte[6] = (byte) (MyApplication.Modbus_CRC16(
				send_byte, 6) & 0xFF);
		send_byte[7] = (byte) (MyApplication.Modbus_CRC16(
				send_byte, 6) >> 8 & 0xFF);

		String strToGet = "";
		for (int i = 0; i < 8; i++) {
			String hex = Integer.toHexString(send_byte[i] & 0xFF);
			if (hex.length() == 1)
				strToGet += "0";
			strToGet += hex;
		}

		JsonObject getretJsonObject = openSdkPackaging.passThrough(
				selectDeviceMac, strToGet);
		int code = getretJsonObject.get("code").getAsInt();
		errorCode = code;
		if (code == 0) {
			System.out.println("设置温度成功");

			String data = getretJsonObject.get("data").getAsString();
			byte[] ret = new byte[data.length() / 2];
			for (int i = 0; i < data.length() / 2; i++) {
				ret[i] = (byte) Integer.parseInt(
						data.substring(i * 2, i * 2 + 2), 16);
			}
			int crc = MyApplication.Modbus_CRC16(ret, ret.length - 2);
			int crc_high = ret[ret.length - 1] & 0xFF;
			int crc_low = ret[ret.length - 2] & 0xFF;
			if (crc == (crc_high << 8 | crc_low)) {
				System.out.println("设置温度响应,校验正确");
				// sv and cached byte 6 take the sent value before the follow-up Refresh reloads
				// everything.
				MyApplication.ret[6] = (byte) temp;
				sv = temp;
				myHandler.sendEmptyMessage(sv_msg1);
				new Thread() {
					public void run() {
						Refresh();
					};
				}.start();
				return;
			} else {
				System.out.println("设置温度响应,校验失败");
			}
		}
		System.out.println("设置温度失败");
		myHandler.sendEmptyMessage(sv_msg3);
		}
	}
	/**
	 * Replaces the temperature reading with the given string resource and turns off every control
	 * except power, back and refresh.
	 */
	private void disable(int _temp){
		// The int overload of setText takes a string resource id, so callers pass R.string values.
		txt_set_temp.setText(_temp);
		txt_set_temp0.setVisibility(View.GONE);
		ll_misc.setEnabled(false);
		ll_mode.setEnabled(false);
		ll_setting.setEnabled(false);
		ll_lock.setEnabled(false);
		ll_time.setEnabled(false);
		img_temp_sub.setEnabled(false);
		img_temp_add.setEnabled(false);
	    myArcView.setEnabled(false);
	    img_valve.setVisibility(View.GONE);
	    time_schedule.setEnabled(false);
	    ll_type.setEnabled(false);
	    ll_speed.setEnabled(false);
	}

	/**
	 * Turns the controls back on and shows the valve icon only when the valve bit is set. The
	 * temperature text is left for the caller to set.
	 */
	@SuppressLint("ResourceAsColor")
	private void enable() {
		 ll_misc.setEnabled(true);
		 txt_set_temp0.setVisibility(View.VISIBLE);
		 ll_mode.setEnabled(true);
		 ll_setting.setEnabled(true);
		 ll_lock.setEnabled(true);
		 ll_time.setEnabled(true);
		 img_temp_sub.setEnabled(true);
		 img_temp_add.setEnabled(true);
	     // The arc is enabled here without a condition. initView calls enable after disabling the
	     // arc for sv 0, so with power on the arc ends up enabled.
	     myArcView.setEnabled(true);
	     time_schedule.setEnabled(true);
	     ll_type.setEnabled(true);
	     ll_speed.setEnabled(true);
	     
	     if(valve == 0){
				img_valve.setVisibility(View.GONE);
	    }
		else{
				img_valve.setVisibility(View.VISIBLE);
		}
	}
	
}
