/*
 * Shows and controls one heating device through a pass-through channel that carries Modbus RTU
 * frames as hex strings. Refresh reads a block of registers, checks the reply's CRC and copies the
 * bytes into the shared MyApplication.ret cache. initView then decodes that cache into the public
 * static fields and draws the dial, mode, lock, clock and day-schedule strip. Each write handler
 * builds a frame on a worker thread, sends it, checks the reply CRC, updates the matching static
 * field, and posts a message code so views change only on the main thread. Most writes then start
 * Refresh again, so the screen is redrawn from the device's own answer; failures end in a toast or
 * dialog from myHandler or myHandler2.
 */
package com.bratator.heat;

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
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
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
import com.bratator.heat.view.SeekArc;
import com.bratator.heat.view.SeekArc.OnSeekArcChangeListener;

import java.util.Calendar;

public class ControlDeviceGeneral extends Activity {
	/**
	 * Target of every pass-through call in this class. It is copied from
	 * MyApplication.selectDeviceMac once in onCreate and not reassigned here afterwards.
	 */
	public static String selectDeviceMac;

	/**
	 * Device state decoded by initView from MyApplication.ret and changed in place by the write
	 * handlers after a confirmed reply. remote is the whole byte at index 3. The next four fields
	 * are single bits (0, 4, 5 and 6) of the flag byte at index 4.
	 */
	public static int remote;
	public static int power;
	public static int valve;
	public static int rtd_open;
	public static int temp_manual;

	/**
	 * loop is the low nibble and loop_backup the high nibble of the byte at index 7. The mode
	 * switch always writes loop_backup back into the high nibble, so it is kept while loop is 0
	 * (manual).
	 */
	public static int loop, loop_backup;
	public static int sen;
	public static int osv;
	public static int dif;
	/**
	 * svh and svl are limits in whole degrees, while sv, pv and pv2 are in half degrees. This is
	 * why the code compares sv with svl * 2 and svh * 2 and offsets the dial by svl * 2.
	 */
	public static int svh;
	public static int svl;
	public static int sc;
	public static int fre;
	public static int poweron;

	public static int rtc_hour;
	public static int rtc_min;
	public static int rtc_sec;
	public static int rtc_week;
	/**
	 * Eight hour/minute pairs taken from cache indices 23 to 38, in that order.
	 */
	public static byte[] timer_hour, timer_min;
	public static byte[] sv3;
	/**
	 * hard_ver is read as a signed byte, so device values 0x80 and above come out negative unless
	 * masked with 0xff, as the settings long-press does.
	 */
	public static int hard_ver;
	public static int soft_ver;
	/**
	 * sv and pv are masked to 0 to 255; pv2 is not, so a byte above 0x7f gives a negative pv2.
	 */
	public static int sv;
	public static int pv;
	public static int pv2;

	/**
	 * Codes posted to myHandler. The high byte names the operation; a low byte of 03 is always the
	 * failure toast, 01 and 02 are the outcomes of a confirmed action, and codes whose case is
	 * empty change nothing.
	 */
	final int progress_msg = 0x1111;
	final int power_msg1 = 0x0101;
	final int power_msg2 = 0x0102;
	final int power_msg3 = 0x0103;
	final int loop_msg1 = 0x0201;
	final int loop_msg2 = 0x0202;
	final int loop_msg3 = 0x0203;
	final int sv_msg1 = 0x0301;
	final int sv_msg2 = 0x0302;
	final int sv_msg3 = 0x0303;
	final int refresh_msg1 = 0x0401;
	final int refresh_msg2 = 0x0402;
	final int refresh_msg3 = 0x0403;
	final int remote_msg1 = 0x0501;
	final int remote_msg2 = 0x0502;
	final int remote_msg3 = 0x0503;
	final int fre_msg1 = 0x0601;
	final int fre_msg2 = 0x0602;
	final int fre_msg3 = 0x0603;
	final int time_msg1 = 0x0701;
	final int time_msg2 = 0x0702;
	final int time_msg3 = 0x0703;

	/**
	 * Pass-through result code from the most recent call on any worker thread. myHandler2 reads it
	 * on the main thread to choose its text, so it has to be set before 259 or 260 is posted.
	 */
	private int errorCode = 0;
	boolean IsQuerySuccessed = true;
	private boolean isOff;

	private Context mContext;

	private RelativeLayout mFinish;
	private RelativeLayout mRefresh;
	private ImageView img_power, img_mode, img_fre, img_lock, img_temp_add, img_temp_sub, img_valve;
	private TextView tv_title, txt_pv1, txt_mode, txt_set_temp, txt_set_temp0, txt_time, txt_week;
	private ProgressBar progressbar;
	LinearLayout ll_misc, ll_power, ll_mode, ll_fre, ll_lock, ll_time, ll_setting;
	private ImageView time_schedule;
	private SeekArc myArcView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) { // 被系统回收后重建时直接结束进程
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.control_device_general);
		mContext = this;
		// Captured once, so this screen keeps talking to the same device even if the
		// application-wide selection changes while it is open.
		selectDeviceMac = MyApplication.selectDeviceMac;

		// findView has to run before setListener, because every listener is attached to a view
		// that findView looks up.
		findView();
		setListener();
	}

	@Override
	protected void onResume() {

		// Draws from the cached bytes first, so the last known state appears at once; the refresh
		// below redraws it through refresh_msg1 when the device answers.
		initView();
	
		// Refresh runs on a worker thread, as for the refresh button and the follow-ups after
		// writes.
		new Thread() {
			public void run() {
				Refresh();
			};
		}.start();
		super.onResume();
	}

	private void Refresh() {
		// Goes through the handler because this method runs on a worker thread and may not touch
		// views itself.
		myHandler.sendEmptyMessage(progress_msg);

		String string = "01030000001705c4";
		// 透传Modbus查询指令
		JsonObject returnObj = openSdkPackaging.passThrough(selectDeviceMac, string);
		errorCode = returnObj.get("code").getAsInt();
		// Code 0 means the pass-through got a reply. Any other code goes to myHandler2 as 259,
		// where errorCode selects the text.
		if (errorCode == 0) {
			System.out.println("设备查询成功");
			isOff = false;
			string = returnObj.get("data").getAsString();
			System.out.println(string);
			// Decodes the hex reply two characters per byte; integer division drops a stray last
			// character, so 11 characters give 5 bytes.
			byte[] ret = new byte[string.length() / 2];
			for (int i = 0; i < string.length() / 2; i++) {
				ret[i] = (byte)Integer.parseInt(string.substring(2 * i, 2 * i + 2), 16);
			}
			// The CRC travels low byte first, so the last byte is the high half: a reply ending in
			// bytes 0x34 0x12 gives 0x1234. The check below covers every byte before those two.
			int crc = ((ret[ret.length - 1] & 0xff) << 8) | (ret[ret.length - 2] & 0xff);
			int crc_jiaoyan = MyApplication.Modbus_CRC16(ret, ret.length - 2);
			if (crc_jiaoyan == crc) {
				System.out.println("校验正确");
			
				IsQuerySuccessed = true;
				isOff = false;
				// 接收数据存入全局变量
				try {
					// Bytes 3 to 48 are the register data that follows the address, function and
					// byte count. A shorter reply throws here before anything is copied, and is
					// caught; refresh_msg3 then reports the failed refresh.
					System.arraycopy(ret, 3, MyApplication.ret, 3, 48 - 3 + 1);
					// initView then runs on the main thread, and return skips the failure toast at
					// the end of the method.
					myHandler.sendEmptyMessage(refresh_msg1);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				IsQuerySuccessed = false;
				System.out.println("设备查询失败");
				// 260 marks a reply whose CRC does not match.
				myHandler2.sendEmptyMessage(260);
			}
		} else {
			IsQuerySuccessed = false;
			System.out.println("设备查询失败");
			myHandler2.sendEmptyMessage(259);
		}
		// Reached after every failure path, including the caught copy error, so a failed query
		// shows the refresh-failed toast as well as any myHandler2 dialog.
		myHandler.sendEmptyMessage(refresh_msg3);
	}

	private void findView() {

		mFinish = (RelativeLayout) this.findViewById(R.id.finish);
		mRefresh = (RelativeLayout) this.findViewById(R.id.refresh);
		progressbar = (ProgressBar) this.findViewById(R.id.progressBar1);
		txt_set_temp0 = (TextView) this.findViewById(R.id.txt_set_temp111);
		txt_set_temp = (TextView) this.findViewById(R.id.txt_set_temp);
		txt_pv1 = (TextView) this.findViewById(R.id.txt_set_temp1);
		time_schedule = (ImageView) this.findViewById(R.id.time_schedule);
		ll_misc = (LinearLayout) this.findViewById(R.id.ll_misc);
		ll_power = (LinearLayout) this.findViewById(R.id.ll_power);
		ll_mode = (LinearLayout) this.findViewById(R.id.ll_mode);
		ll_setting = (LinearLayout) this.findViewById(R.id.ll_setting);
		ll_fre = (LinearLayout) this.findViewById(R.id.ll_fre);
		ll_lock = (LinearLayout) this.findViewById(R.id.ll_lock);
		ll_time = (LinearLayout) this.findViewById(R.id.ll_time);
		img_power = (ImageView) this.findViewById(R.id.img_power);
		img_mode = (ImageView) this.findViewById(R.id.img_mode);
		txt_mode = (TextView) this.findViewById(R.id.txt_mode);
		img_fre = (ImageView) this.findViewById(R.id.img_fre);
		img_lock = (ImageView) this.findViewById(R.id.img_lock);
		img_temp_sub = (ImageView) this.findViewById(R.id.img_temp_sub);
		img_temp_add = (ImageView) this.findViewById(R.id.img_temp_add);
		txt_time = (TextView) this.findViewById(R.id.txt_time);
		txt_week = (TextView) this.findViewById(R.id.txt_week);
		img_valve = (ImageView) this.findViewById(R.id.img_valve);
		tv_title = (TextView) findViewById(R.id.title);
		
		myArcView = (SeekArc) findViewById(R.id.myArcView);//弧形温度条
		// 这是监听布局的变化，布局初始化完成后会被调用
		myArcView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call, so the text sizes are set once.
				// Below API 16 only the older method name exists.
				if (Build.VERSION.SDK_INT < 16) {
					myArcView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					myArcView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				int ww = myArcView.getWidth();
				int hh = myArcView.getHeight();

				// All three text sizes scale with the shorter side of the dial.
				int minW = Math.min(ww, hh);
				System.out.println("GlobalLayoutListener:" + ww);
				System.out.println("GlobalLayoutListener:" + hh);
				// Integer division happens before the float factor: with minW 360, 360 * 22 / 200
				// is 39, not 39.6, and the size is 23.4 px.
				txt_set_temp0.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (minW * 22 / 200 * 0.6)); // 度
				// Chinese locale uses a larger setpoint factor. At minW 360 this gives 66 * 0.8 =
				// 52.8 px, against 360 * 55 / 380 = 52, times 0.8 = 41.6 px otherwise.
				if (getResources().getConfiguration().locale.getCountry().equals("CN")) { // 国内是中文
					txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (minW * 66 / 360 * 0.8)); // 温度
				} else { // 国外是英文
					txt_set_temp.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (minW * 55 / 380 * 0.8)); // 温度
				}
				txt_pv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (minW * 22 / 200 * 0.6)); // 度
			}
		});

	}
	/**
	 * Decodes every display field from MyApplication.ret and redraws the whole screen. It is
	 * called from onResume, refresh_msg1 and myHandler2, all on the main thread, and touches
	 * views, so it must not be called from a worker thread.
	 */
	private void initView(){
		remote = MyApplication.ret[3];
		// Example: a flag byte of 0x51 gives power 1, valve 1, rtd_open 0 and temp_manual 1.
		power = MyApplication.ret[4] & 0x01;
		valve = (MyApplication.ret[4] >> 4) & 0x01;
		rtd_open = (MyApplication.ret[4] >> 5) & 0x01;
		temp_manual = (MyApplication.ret[4] >> 6) & 0x01;

		pv = MyApplication.ret[5] & 0xff;
		sv = MyApplication.ret[6] & 0xff;

		// Example: 0x32 splits into loop 2 and loop_backup 3.
		loop = (MyApplication.ret[7]) & 0x0f;
		loop_backup = ((MyApplication.ret[7]) >> 4) & 0x0f;
		sen = MyApplication.ret[8];
		osv = MyApplication.ret[9];
		dif = MyApplication.ret[10];
		svh = MyApplication.ret[11];
		svl = MyApplication.ret[12];
		sc = MyApplication.ret[14];
		fre = MyApplication.ret[15];
		poweron = MyApplication.ret[16];
		pv2 = MyApplication.ret[18];

		rtc_hour = MyApplication.ret[19];
		rtc_min = MyApplication.ret[20];
		rtc_sec = MyApplication.ret[21];
		rtc_week = MyApplication.ret[22];

		// New arrays are made on each call, so an array reference taken before a redraw keeps the
		// old values.
		sv3 = new byte[8];
		timer_hour = new byte[8];
		timer_min = new byte[8];

		timer_hour[0] = MyApplication.ret[23];
		timer_min[0] = MyApplication.ret[24];
		timer_hour[1] = MyApplication.ret[25];
		timer_min[1] = MyApplication.ret[26];
		timer_hour[2] = MyApplication.ret[27];
		timer_min[2] = MyApplication.ret[28];
		timer_hour[3] = MyApplication.ret[29];
		timer_min[3] = MyApplication.ret[30];
		timer_hour[4] = MyApplication.ret[31];
		timer_min[4] = MyApplication.ret[32];
		timer_hour[5] = MyApplication.ret[33];
		timer_min[5] = MyApplication.ret[34];
		timer_hour[6] = MyApplication.ret[35];
		timer_min[6] = MyApplication.ret[36];
		timer_hour[7] = MyApplication.ret[37];
		timer_min[7] = MyApplication.ret[38];

		sv3[0] = MyApplication.ret[39];
		sv3[1] = MyApplication.ret[40];
		sv3[2] = MyApplication.ret[41];
		sv3[3] = MyApplication.ret[42];
		sv3[4] = MyApplication.ret[43];
		sv3[5] = MyApplication.ret[44];
		sv3[6] = MyApplication.ret[45];
		sv3[7] = MyApplication.ret[46];

		hard_ver = MyApplication.ret[47];
		soft_ver = MyApplication.ret[48];

		// Resets dial colour, spinner and the extra temperature line; the sensor branches further
		// down may show that line again.
		myArcView.setArcColor( getResources().getColor(R.color.arc_color));
		myArcView.setBlue(false);
		progressbar.setVisibility(View.GONE);
		txt_pv1.setVisibility(View.GONE);

		// Accepted when the setpoint lies within the limits, or is 0 with consistent limits.
		// Example: svl 5, svh 35 and sv 45 (22.5 degrees) give dial max 60 and progress 35.
		if ((sv >= svl * 2) && (sv <= svh * 2) || ((sv == 0) && (svh >= svl))) { // 温度设置在安全范围内
			// sv 0 gives an empty, disabled dial; the add button enables it again and starts from
			// svl.
			if (sv != 0) {
				myArcView.setMax((svh - svl) * 2);
				myArcView.setProgress(sv - svl * 2);
				myArcView.setEnabled(true);
			} else {
				myArcView.setMax((svh - svl) * 2);
				myArcView.setProgress(0);
				myArcView.setEnabled(false);

			}
		} else { // 温度设置在安全范围外
			// Each failed check adds one sentence, so several can appear together, for example sv
			// below svl * 2 while svh is also below svl.
			String remind = "";
			if (sv < svl * 2) {
				remind += (getString(R.string.remind_sv) + sv / 2.0f + getString(R.string.remind_sv_svlerror)
						+ svl + getString(R.string.remind_sv_degree));
			}
			if (sv > svh * 2) {
				remind += (getString(R.string.remind_sv) + sv / 2.0f + getString(R.string.remind_sv_svherror) + svh
						+ getString(R.string.remind_sv_degree));
			}
			if (svh < svl) {
				remind += (getString(R.string.remind_svh_error) + svh + getString(R.string.remind_svh_svlerror) + svl
						+ getString(R.string.remind_sv_degree));
			}
			remind += getString(R.string.remind_reset);

			// 温度修改提示
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(getString(R.string.remind_title));
			builder.setMessage(remind);
			builder.setPositiveButton(getString(R.string.yes), null);
			builder.create().show();

			// The 5 to 99 fallback is written only to the static fields; MyApplication.ret keeps
			// the device limits, so the next initView checks them again. With sv 70 the dial gets
			// max 188 and progress 60.
			svh = 99;
			svl = 5;
			myArcView.setMax((svh - svl) * 2);
			myArcView.setProgress(sv - svl * 2);
			myArcView.setEnabled(true);
		}

		// With power off the setpoint area shows the off text and the controls are disabled.
		// Otherwise the setpoint is shown in half-degree steps: sv 45 shows 22.5 and sv 44 shows
		// 22.0.
		if (power == 0) { // 关机
			disable(R.string.close);
			img_power.setImageResource(R.drawable.power2_off);
		} else { // 开机
			enable();

			if (sv % 2 == 0) { // 偶数
				txt_set_temp.setText((sv / 2) + ".0");
			} else { // 奇数
				txt_set_temp.setText((sv / 2) + ".5");
			}

			img_power.setImageResource(R.drawable.btn_power);
		}
		if (valve == 0) { // 阀门关闭
			img_valve.setVisibility(View.GONE);
		} else { // 阀门打开
			img_valve.setVisibility(View.VISIBLE);
		}
		// loop 0 is manual. Any other value is automatic, and temp_manual then chooses between the
		// auto icon and the hand icon with the temporary-auto text.
		if (loop == 0) { // 手动模式
			img_mode.setImageResource(R.drawable.btn_hand);
			txt_mode.setText(R.string.control_device_hand);
		} else { // 自动模式
			if (temp_manual == 0) {
				img_mode.setImageResource(R.drawable.auto3);
				txt_mode.setText(R.string.control_device_auto);
			} else {
				img_mode.setImageResource(R.drawable.btn_hand);
				txt_mode.setText(R.string.control_device_auto_temp);
			}
		}
		if (fre == 0) {
			img_fre.setImageResource(R.drawable.cool_valid);// 防冻
		} else {
			img_fre.setImageResource(R.drawable.cool_valid2);
		}
		if (remote == 0) { // 键盘解锁
			img_lock.setImageResource(R.drawable.off);
		} else { // 键盘锁定
			img_lock.setImageResource(R.drawable.on);
		}

		// Only the minute is padded: hour 9 and minute 5 give 9:05.
		if (rtc_min < 10) { // 主机分钟<10
			txt_time.setText(rtc_hour + ":0" + rtc_min);
		} else { // 主机分钟>=10
			txt_time.setText(rtc_hour + ":" + rtc_min);
		}
		// Weekdays run from 1 for Monday to 7 for Sunday, the same scale the clock sync writes.
		// Any other value leaves the previous text in place.
		switch (rtc_week) { // 星期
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
		// Called after hard_ver, pv2, loop and timer_hour are assigned above, since the strip
		// reads all four.
		disp_time_schedule();
		tv_title.setText(MyApplication.selectDeviceName);
		String pv_str, pv2_str;
		float temp1, temp2;
		float y_offset;

		if (pv % 2 == 0) { // 偶数
			pv_str = (pv / 2) + ".0";
		} else { // 奇数
			pv_str = (pv / 2) + ".5";
		}
		temp1 = pv;

		if (pv2 % 2 == 0) { // 偶数
			pv2_str = (pv2 / 2) + ".0";
		} else { // 奇数
			pv2_str = (pv2 / 2) + ".5";
		}
		temp2 = pv2;

		// sen picks the reading on the dial: 0 shows pv, 1 shows pv2 when rtd_open is 1, and 2
		// shows pv with pv2 on the extra line. setTemp takes the reading minus svl * 2, the same
		// offset as the progress; pv 50 with svl 5 gives 40 and the label 25.0.
		if (sen == 0) { // 内温
			txt_pv1.setVisibility(View.GONE);
			y_offset = temp1 - (svl * 2);
			myArcView.setTemp(y_offset, pv_str);
		}
		else if (sen == 1) { // 外温
			if (rtd_open == 1) {
				txt_pv1.setVisibility(View.GONE);
				y_offset = temp2 - (svl * 2);
				myArcView.setTemp(y_offset, pv2_str);
			} else { // 没有外温,按外温传感器故障

				// With no outside reading the dial gets offset 0 and label 0, and the
				// sensor-failure line is shown only while the device is on.
				if (power == 0) { // 关机
					txt_pv1.setVisibility(View.GONE);
				} else {// 开机
					txt_pv1.setVisibility(View.VISIBLE);
				}
				txt_pv1.setText(getString(R.string.control_device_out_fail));

				y_offset = 0;
				myArcView.setTemp(y_offset, "0");
			}
		} else if (sen == 2) { // 内外
			if (rtd_open == 1) { // 外温数据正常
				if (power == 0) { // 关机
					txt_pv1.setVisibility(View.GONE);
				} else {// 开机
					txt_pv1.setVisibility(View.VISIBLE);
				}
				txt_pv1.setText(getString(R.string.control_device_outtemp) + pv2_str
						+ getString(R.string.Centigrade));
				y_offset = temp1 - (svl * 2);
				myArcView.setTemp(y_offset, pv_str);

			} else {// 外温传感器故障
				if (power == 0) { // 关机
					txt_pv1.setVisibility(View.GONE);
				} else {// 开机
					txt_pv1.setVisibility(View.VISIBLE);
				}
				txt_pv1.setText(getString(R.string.control_device_out_fail));

				y_offset = temp1 - (svl * 2);
				myArcView.setTemp(y_offset, pv_str);
			}

		}
	}

	/**
	 * Renders the 24-hour schedule into a new bitmap the size of the time_schedule drawable and
	 * sets it on the time_schedule view. The width is split into 47 columns; the 24 even columns
	 * are hour blocks in the top half, odd columns are gaps, and the bottom half holds labels and
	 * dots.
	 */
	private void disp_time_schedule() {
		// 资源图片的转换为bitmap对象
		Bitmap bitmapOrg = BitmapFactory.decodeResource(getResources(), R.drawable.time_schedule);
		// 创建一个bitmap对象用于返回操作
		Bitmap newbm = Bitmap.createBitmap(bitmapOrg.getWidth(), bitmapOrg.getHeight(), Bitmap.Config.ARGB_8888);
		// 初始化画布对象
		Canvas canvas = new Canvas(newbm);
		canvas.drawColor(Color.TRANSPARENT);// 设置透明背景
		// 初始化画笔对象
		Paint paint = new Paint();
		// Hybrid hardware (0x40 to 0x7f) uses the blue colour when the high nibble of pv2 is 2,
		// and orange otherwise; other hardware is always orange.
		if (hard_ver >= 0x40 && hard_ver <= 0x7f) {// 混合型
			if ((pv2 >> 4) == 2) {
				paint.setColor(getResources().getColor(R.color.color_blue));
			} else {
				paint.setColor(Color.rgb(0xff, 0x8e, 0x00));// 橙色
			}
		} else {
			paint.setColor(Color.rgb(0xff, 0x8e, 0x00));// 橙色
		}

		float w = bitmapOrg.getWidth();
		float h = bitmapOrg.getHeight();
		float h2 = h / 2f;

		paint.setStyle(Paint.Style.STROKE);// 设置空心
		paint.setStrokeWidth(0); // 设置画笔宽度
		paint.setStyle(Paint.Style.FILL);// 设置实心
		// Example: a 470 px wide image gives 10 px columns, so hour n fills x from 20n to 20n +
		// 10.
		float st_w = w / 47f;// 每个时间段的宽度

		// Even column i is hour i / 2. In automatic mode an hour is yellow inside [timer_hour[1],
		// timer_hour[2]) or [timer_hour[3], timer_hour[4]); with 6 and 8, columns 12 and 14 (hours
		// 6 and 7) are yellow and hour 8 is not.
		for (int i = 0; i < 47; i++) { // 时间段色块
			if ((i % 2) != 1) {// 偶数点
				// Manual mode draws every hour as a grey outline and ignores the timers.
				if (loop == 0) {// 手动
					paint.setColor(Color.rgb(0x99, 0x99, 0x99));// 灰色
					paint.setStyle(Paint.Style.STROKE);// 设置空心
				} else {// 自动
						// 时间一时间二填充颜色
					if (i / 2 >= timer_hour[1] && i / 2 < timer_hour[2]) {// 时间一
						paint.setColor(Color.rgb(0xff, 0xf5, 0x19));// 时间一时间二：黄色
					} else if (i / 2 >= timer_hour[3] && i / 2 < timer_hour[4]) {// 时间二
						paint.setColor(Color.rgb(0xff, 0xf5, 0x19));// 时间一时间二：黄色
					} else {// 其他时段

						if (hard_ver >= 0x40 && hard_ver <= 0x7f) {// 混合型
							if ((pv2 >> 4) == 2) {
								paint.setColor(getResources().getColor(R.color.color_blue));
							} else {
								paint.setColor(Color.rgb(0xff, 0x8e, 0x00));// 橙色
							}
						} else {
							paint.setColor(Color.rgb(0xff, 0x8e, 0x00));// 橙色
						}
					}
					paint.setStyle(Paint.Style.FILL);// 设置实心
				}

				canvas.drawRect(i * st_w, 0,
						(i + 1) * st_w, h2, paint);
			}
		}

		// Labels and dots keep whatever colour the last block (hour 23) left in the paint.
		paint.setStyle(Paint.Style.FILL);// 设置实心
		paint.setTextSize(h2); // 文本字体大小
		float dis = h / 8f;
		for (int i = 0; i < 47; i++) { // 刻度文字和圆点
			if ((i % 2) != 1) {// 偶数点
				// Every sixth column is labelled, giving hours 0, 3, 6 up to 21; from column 20
				// on, the text moves half a column left to fit two digits. The other even columns
				// get a dot centred in the column, at three quarters of the height, with radius h
				// / 8.
				if (i % 6 == 0) {
					if (i < 20) { // 一位数的小时
						canvas.drawText(Integer.toString(i / 2), st_w * i, h, paint);
					} else {
						canvas.drawText(Integer.toString(i / 2), (float) (st_w * (i - 0.5)), h, paint);
					}
				} else {
					canvas.drawCircle((float) (st_w * (i + 0.5)), h * 3 / 4, dis, paint);

				}
			}
		}

		time_schedule.setImageBitmap(newbm);
	}
	
	
	/**
	 * Attaches all click, long-click and dial listeners. Device writes run on new threads and
	 * change views only through myHandler.
	 */
	public void setListener() {
		mFinish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRefresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						Refresh();
					};
				}.start();

			}
		});
		img_temp_sub.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Progress is the half-degree offset from svl, so progress 10 with svl 5 gives 20,
				// shown as 10.0. The floor is svl * 2, but the write is still sent when nothing
				// changed.
				int temp_sv = myArcView.getProgress() + svl * 2;
				int progress = myArcView.getProgress();
				if (temp_sv > svl * 2) { // 最低就是svl
					temp_sv--;
					myArcView.setProgress(--progress);
				}
				if (power == 0) { // 关机
					disable(R.string.close);
				} else {
					enable();
					if (temp_sv % 2 == 0) { // 偶数
						txt_set_temp.setText((temp_sv / 2) + ".0");
					} else { // 奇数
						txt_set_temp.setText((temp_sv / 2) + ".5");
					}
				}
				// Set_Temp_Thread reads the dial itself rather than temp_sv, so the dial has to be
				// updated before the thread starts.
				new Set_Temp_Thread().start();
			}
		});
		img_temp_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int temp_sv = 0;
				int progress;
				// A disabled dial (sv 0) starts half a degree below svl with progress -1, so the
				// increment lands on progress 0 and temp_sv svl * 2.
				if (myArcView.isEnabled()) { // 使能
					progress = myArcView.getProgress();
					temp_sv = progress + svl * 2;
				} else {
					myArcView.setEnabled(true); // 每次按都设置一下
					progress = -1;
					temp_sv = svl * 2 - 1; // 下面加一后即为最低值svl
				}

				// At svh * 2 nothing changes and no write is sent.
				if (temp_sv < svh * 2) { // 最高不能超过svh
					temp_sv++;

					myArcView.setProgress(++progress);

					if (power == 0) { // 关机
						disable(R.string.close);
					} else {
						enable();
						if (temp_sv % 2 == 0) { // 偶数
							txt_set_temp.setText((temp_sv / 2) + ".0");
						} else { // 奇数
							txt_set_temp.setText((temp_sv / 2) + ".5");
						}
					}
					new Set_Temp_Thread().start();
				}
			}
		});

		// Dragging only updates the text; the write is sent once, when the touch ends.
		myArcView.setOnSeekArcChangeListener(new OnSeekArcChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekArc seekBar) {
				int progress = myArcView.getProgress();
				int temp_sv = progress + svl * 2;

				if (power == 0) { // 关机
					disable(R.string.close);
				} else {
					enable();
					if (temp_sv % 2 == 0) { // 偶数
						txt_set_temp.setText((temp_sv / 2) + ".0");
					} else { // 奇数
						txt_set_temp.setText((temp_sv / 2) + ".5");
					}
				}

				new Set_Temp_Thread().start();
			}

			@Override
			public void onStartTrackingTouch(SeekArc seekBar) {

			}

			@Override
			public void onProgressChanged(SeekArc seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					int temp_sv = progress + svl * 2;

					if (power == 0) { // 关机
						disable(R.string.close);
					} else {
						enable();
						if (temp_sv % 2 == 0) { // 偶数
							txt_set_temp.setText((temp_sv / 2) + ".0");
						} else { // 奇数
							txt_set_temp.setText((temp_sv / 2) + ".5");
						}
					}
				}
			}
		});
		time_schedule.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				Intent intent = new Intent();
				intent.setClass(mContext, TimeScheduleSettingActivity.class);
				mContext.startActivity(intent);

				return true;
			}
		});
		
		// Register 0 holds the lock byte and the power byte together, so the write sends the
		// current remote value to leave the lock unchanged, plus the inverted power value.
		ll_power.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("电源按下");
				new Thread() {
					@Override
					public void run() {
						myHandler.sendEmptyMessage(progress_msg);

						// Frame: address 1, function 6 (write one register), register 0x0000,
						// value high byte then low byte, then CRC low byte first. Only the first 8
						// of the 10 bytes are encoded and sent.
						byte[] msg = new byte[10];
						msg[0] = 0x01;
						msg[1] = 0x06;
						msg[2] = 0x00;
						msg[3] = 0x00;
						msg[4] = (byte) (remote & 0xff);
						if (power == 0) { // 开机
							msg[5] = 0x01;
						} else {
							msg[5] = 0x00;
						}

						msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0xff);
						msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0xff);
						String hex = "";
						// Each byte is masked to 0 to 255 and padded to two digits, so 0x06
						// becomes 06 and -1 becomes ff.
						for (int i = 0; i < 8; i++) {
							String temp = Integer.toHexString(msg[i] & 0xFF);
							if (temp.length() == 1) {
								hex += '0';
							} 
							hex += temp;
						}
						JsonObject object=openSdkPackaging.passThrough(selectDeviceMac, hex);
						int code=object.get("code").getAsInt();
						errorCode=code;
						byte[] ret;
						if(code==0){
							String string =  object.get("data").getAsString();
							ret= new byte[string.length()/2];
							for (int i = 0; i < string.length()/2; i++) {
								ret[i]= (byte) Integer.parseInt(string.substring(2*i, 2*i+2), 16);
							}
						}else{
							System.out.println("开关机失败");
							myHandler.sendEmptyMessage(power_msg3);
							return;
						}
						int crc1, crc2;
						crc2 = (ret[ret.length - 2] & 0xff) | ((ret[ret.length - 1] & 0xff) << 8); // 合成16位
						crc1 = MyApplication.Modbus_CRC16(ret, (ret.length - 2));
						if (crc1 != crc2) {
							System.out.println("开关机,校验失败");
							System.out.println("开关机失败");
							// 提示校验错误
							myHandler.sendEmptyMessage(power_msg3);
							return;
						}
						System.out.println("开关机,校验正确");
						// power flips only after the reply passes its CRC check. The cached flag
						// byte keeps its other bits.
						if (power == 0) { // 开机
							power = 1;
							MyApplication.ret[4] = (byte) ((MyApplication.ret[4] & ~0x01) | power);
							myHandler.sendEmptyMessage(power_msg2);
						} else { // 关机
							power = 0;
							MyApplication.ret[4] = (byte) ((MyApplication.ret[4] & ~0x01) | power);
							myHandler.sendEmptyMessage(power_msg1);
						}
						// The follow-up refresh redraws from the device's reply and so replaces
						// the icons set by the success message.
						new Thread() {
							public void run() {
								Refresh();
							};
						}.start();
					}
				}.start();
			}
		});

		// Register 2 takes the mode byte in its high half and sen in its low half. The mode byte
		// is loop_backup in the high nibble and the new loop in the low nibble: manual goes to
		// loop_backup, automatic goes to 0 unless temp_manual is 1, which goes to loop_backup
		// again.
		ll_mode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("模式按下");
				new Thread() {
					@Override
					public void run() {
						myHandler.sendEmptyMessage(progress_msg);

						byte[] msg = new byte[10];
						msg[0] = 0x01;
						msg[1] = 0x06;
						msg[2] = 0x00;
						msg[3] = 0x02;
						if (loop == 0) {
							msg[4] = (byte) (loop_backup & 0xff); // 手动->自动
						} else {
							if (temp_manual == 0) {
								msg[4] = 0x0; // 自动->手动
							} else {
								msg[4] = (byte) (loop_backup & 0xff);
							}
						}
						// With loop_backup 3 this gives 0x33 for a switch to automatic and 0x30
						// for a switch to manual.
						msg[4] = (byte) ((loop_backup << 4) | msg[4]);
						msg[5] = (byte) (sen & 0xff);
						msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0xff);
						msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0xff);
						String hex = "";
						for (int i = 0; i < 8; i++) {
							String temp = Integer.toHexString(msg[i] & 0xFF);
							if (temp.length() == 1) {
								hex += '0';
							} 
							hex += temp;
						}
						JsonObject object=openSdkPackaging.passThrough(selectDeviceMac, hex);
						int code=object.get("code").getAsInt();
						errorCode=code;
						byte[] ret;
						if(code==0){
							System.out.println("模式切换成功");
							String string =  object.get("data").getAsString();
							ret= new byte[string.length()/2];
							for (int i = 0; i < string.length()/2; i++) {
								ret[i]= (byte) Integer.parseInt(string.substring(2*i, 2*i+2), 16);
							}
						}else{
							System.out.println("模式切换失败");
							myHandler.sendEmptyMessage(loop_msg3);
							return;
						}
						int crc1, crc2;
						crc2 = (ret[ret.length - 2] & 0xff) | ((ret[ret.length - 1] & 0xff) << 8); // 合成16位
						crc1 = MyApplication.Modbus_CRC16(ret, (ret.length - 2));
						if (crc1 != crc2) {
							System.out.println("模式切换,校验失败");
							System.out.println("模式切换失败");
							// 提示校验错误
							myHandler.sendEmptyMessage(loop_msg3);
							return;
						}
						System.out.println("模式切换,校验正确");
						// 查看当前模式，不同模式不同处理
						if (loop == 0) { // 手动
							loop = (loop_backup & 0xff);
							MyApplication.ret[7] = (byte) ((loop_backup << 4) | loop);
							myHandler.sendEmptyMessage(loop_msg2);
						} // 自动
						else if (temp_manual == 0) {
							loop = 0;
							MyApplication.ret[7] = (byte) ((loop_backup << 4) | loop);
							myHandler.sendEmptyMessage(loop_msg1);
						} else {
							loop = (loop_backup & 0xff);
							MyApplication.ret[7] = (byte) ((loop_backup << 4) | loop);
							myHandler.sendEmptyMessage(loop_msg2);
						}

						new Thread() {
							public void run() {
								Refresh();
							};
						}.start();
					}
				}.start();
			}
		});
		
		// hard_ver is masked so the 0x80 to 0x8f range compares correctly: a byte 0x85 reads as
		// -123, and masked it is 133. Hybrid here is 0x40 to 0x4f, narrower than the 0x40 to 0x7f
		// test in disp_time_schedule; any other version only gets a toast.
		ll_setting.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				Intent intent = new Intent();
				if ((hard_ver & 0xff) >= 0 && (hard_ver & 0xff) <= 0xf) {
					intent.setClass(ControlDeviceGeneral.this, AdvanceSettingGeneral.class);
					startActivity(intent);

				} else if ((hard_ver & 0xff) >= 0x40 && (hard_ver & 0xff) <= 0x4f) {
					intent.setClass(ControlDeviceGeneral.this, AdvanceSettingHybrid.class);
					startActivity(intent);
				} else if ((hard_ver & 0xff) >= 0x80 && (hard_ver & 0xff) <= 0x8f) {
					intent.setClass(ControlDeviceGeneral.this, AdvanceSettingRF.class);
					startActivity(intent);
				} else {
					Toast.makeText(ControlDeviceGeneral.this, "unknown error", Toast.LENGTH_SHORT).show();
				}

				return true;
			}
		});

		// Uses the same register 0 as power, with the new lock value in the high byte and the
		// current power in the low byte. No refresh follows, so only remote and cache index 3
		// change.
		ll_lock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("键锁按下");
				new Thread() {
					@Override
					public void run() {
						myHandler.sendEmptyMessage(progress_msg);

						byte[] msg = new byte[10];
						msg[0] = 0x01;
						msg[1] = 0x06;
						msg[2] = 0x00;
						msg[3] = 0x00;
						if (remote == 0) {
							msg[4] = 1; // 解锁->上锁
						} else {
							msg[4] = 0; // 上锁->解锁
						}
						msg[5] = (byte) (power & 0xff);

						msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0xff);
						msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0xff);
						String hex = "";
						for (int i = 0; i < 8; i++) {
							String temp = Integer.toHexString(msg[i] & 0xFF);
							if (temp.length() == 1) {
								hex += '0';
							} 
							hex += temp;
						}
						JsonObject object=openSdkPackaging.passThrough(selectDeviceMac, hex);
						int code=object.get("code").getAsInt();
						errorCode=code;
						byte[] ret;
						if(code==0){
							System.out.println("键盘锁设置成功");
							String string =  object.get("data").getAsString();
							ret= new byte[string.length()/2];
							for (int i = 0; i < string.length()/2; i++) {
								ret[i]= (byte) Integer.parseInt(string.substring(2*i, 2*i+2), 16);
							}
						}else{
							System.out.println("键盘锁设置失败");
							myHandler.sendEmptyMessage(remote_msg3);
							return;
						}	
						int crc1, crc2;
						crc2 = (ret[ret.length - 2] & 0xff) | ((ret[ret.length - 1] & 0xff) << 8); // 合成16位
						crc1 = MyApplication.Modbus_CRC16(ret, (ret.length - 2));
						if (crc1 != crc2) {
							System.out.println("键盘锁设置,校验失败");
							System.out.println("键盘锁设置失败");
							// 提示校验错误
							myHandler.sendEmptyMessage(remote_msg3);
							return;
						}
						System.out.println("键盘锁设置,校验正确");
						if (remote == 0) { // 解锁->上锁
							remote = 1;
							MyApplication.ret[3] = (byte) remote;
							myHandler.sendEmptyMessage(remote_msg2);
						} else {// 上锁->解锁
							remote = 0;
							MyApplication.ret[3] = (byte) remote;
							myHandler.sendEmptyMessage(remote_msg1);
						}
					}
				}.start();
			}
		});

		// Register 6 takes the new fre flag in its high byte and the current poweron byte in its
		// low byte, matching cache indices 15 and 16. As with the lock, no refresh follows.
		ll_fre.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("键锁按下");
				new Thread() {
					@Override
					public void run() {
						myHandler.sendEmptyMessage(progress_msg);

						byte[] msg = new byte[10];
						msg[0] = 0x01;
						msg[1] = 0x06;
						msg[2] = 0x00;
						msg[3] = 0x06;
						if (fre == 0) { // 关闭->开启
							msg[4] = 1;
						} else {// 开启->关闭
							msg[4] = 0;
						}
						msg[5] = (byte) (poweron & 0xff);

						msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0xff);
						msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0xff);
						String hex = "";
						for (int i = 0; i < 8; i++) {
							String temp = Integer.toHexString(msg[i] & 0xFF);
							if (temp.length() == 1) {
								hex += '0';
							} 
							hex += temp;
						}
						JsonObject object=openSdkPackaging.passThrough(selectDeviceMac, hex);
						int code=object.get("code").getAsInt();
						errorCode=code;
						byte[] ret;
						if(code==0){
							System.out.println("防冻设置成功");
							String string =  object.get("data").getAsString();
							ret= new byte[string.length()/2];
							for (int i = 0; i < string.length()/2; i++) {
								ret[i]= (byte) Integer.parseInt(string.substring(2*i, 2*i+2), 16);
							}
						}else{
							System.out.println("防冻设置失败");
							myHandler.sendEmptyMessage(fre_msg3);
							return;
						}	
						int crc1, crc2;
						crc2 = (ret[ret.length - 2] & 0xff) | ((ret[ret.length - 1] & 0xff) << 8); // 合成16位
						crc1 = MyApplication.Modbus_CRC16(ret, (ret.length - 2));
						if (crc1 != crc2) {
							System.out.println("防冻设置,校验失败");
							System.out.println("防冻设置失败");
							// 提示校验错误
							myHandler.sendEmptyMessage(fre_msg3);
							return;
						}
						System.out.println("防冻设置,校验正确");
						if (fre == 0) { // 开启
							fre = 1;
							MyApplication.ret[15] = (byte) fre;
							myHandler.sendEmptyMessage(fre_msg2);
						} else {// 关闭
							fre = 0;
							MyApplication.ret[15] = (byte) fre;
							myHandler.sendEmptyMessage(fre_msg1);
						}
					}
				}.start();
			}
		});

		// Function 0x10 writes two registers from register 8: hour and minute, then second and
		// weekday, the same order as cache indices 19 to 22. All 13 bytes of this frame are sent.
		ll_time.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("时钟同步按下");
				new Thread() {
					@Override
					public void run() {
						myHandler.sendEmptyMessage(progress_msg);
						byte[] msg = new byte[13];
						msg[0] = 0x01;
						msg[1] = 0x10;
						msg[2] = 0x00;
						msg[3] = 0x08;
						msg[4] = 0x00;
						msg[5] = 0x02;
						msg[6] = 0x04;
						// Uses the phone's current local time; msg2 is only logged.
						Time t = new Time();
						t.setToNow();
						String msg2 = t.year + "年 " + (t.month + 1) + "月 " + t.monthDay + "日 " + t.hour + "h "
								+ t.minute + "m " + t.second;
						System.out.println("msg:" + msg2);
						Calendar c = Calendar.getInstance();
						// Calendar counts Sunday as 1, so Sunday becomes 7 and Monday (2) becomes
						// 1, the 1 to 7 scale initView expects.
						int week = c.get(Calendar.DAY_OF_WEEK);
						if (week >= 2)
							week = week - 1;
						else
							week = 7;
						msg[7] = (byte) (t.hour & 0xff);
						msg[8] = (byte) (t.minute & 0xff);
						msg[9] = (byte) (t.second & 0xff);
						msg[10] = (byte) (week & 0xff);
						msg[11] = (byte) (MyApplication.Modbus_CRC16(msg, 11) & 0xff);
						msg[12] = (byte) (MyApplication.Modbus_CRC16(msg, 11) >> 8 & 0xff);
						
						String hex = "";
						for (int i = 0; i < 13; i++) {
							String temp = Integer.toHexString(msg[i] & 0xFF);
							if (temp.length() == 1) {
								hex += '0';
							} 
							hex += temp;
						}
						JsonObject object=openSdkPackaging.passThrough(selectDeviceMac, hex);
						int code=object.get("code").getAsInt();
						errorCode=code;
						byte[] ret;
						if(code==0){
							System.out.println("时钟同步成功");
							String string =  object.get("data").getAsString();
							ret= new byte[string.length()/2];
							for (int i = 0; i < string.length()/2; i++) {
								ret[i]= (byte) Integer.parseInt(string.substring(2*i, 2*i+2), 16);
							}
						}else{
							System.out.println("时钟同步失败");
							myHandler.sendEmptyMessage(time_msg3);
							return;
						}
						int crc1, crc2;
						crc2 = (ret[ret.length - 2] & 0xff) | ((ret[ret.length - 1] & 0xff) << 8); // 合成16位
						crc1 = MyApplication.Modbus_CRC16(ret, (ret.length - 2));
						if (crc1 != crc2) {
							System.out.println("时钟同步,校验失败");
							System.out.println("时钟同步失败");
							myHandler.sendEmptyMessage(time_msg3); // 错误提示
							return;
						}
						System.out.println("时钟同步,校验正确");
						// Only the static clock fields take the sent values, not
						// MyApplication.ret, so time_msg1 can show them before the refresh
						// replaces everything.
						rtc_hour = t.hour;
						rtc_min = t.minute;
						rtc_sec = t.second;
						rtc_week = week;
						myHandler.sendEmptyMessage(time_msg1); // 提示设置成功

						new Thread() {
							public void run() {
								Refresh();
							};
						}.start();
					}
				}.start();
			}
		});
		
	}

	/**
	 * Writes the setpoint to register 1 (high byte 0, low byte the half-degree value) taken from
	 * the dial's current progress. After a confirmed reply it stores the value at cache index 6
	 * and in sv, then refreshes.
	 */
	private class Set_Temp_Thread extends Thread {
		public void run() {

			myHandler.sendEmptyMessage(progress_msg);

			int temp_sv = 0;
			byte[] msg;
			// The dial is read from this worker thread; when it is disabled temp_sv stays 0 and 0
			// is written.
			if (myArcView.isEnabled()) { // 使能
				int progress = myArcView.getProgress();
				temp_sv = progress + svl * 2;
			}

			msg = new byte[10]; // 10字节数据
			msg[0] = 0x01;
			msg[1] = 0x6;
			msg[2] = 0x00;
			msg[3] = 0x01;
			msg[4] = 0x00;
			// Example: svl 5 and progress 35 give 45, which is 22.5 degrees.
			msg[5] = (byte) temp_sv;
			msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0xff);
			msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0xff);
			String hex = "";
			for (int i = 0; i < 8; i++) {
				String temp = Integer.toHexString(msg[i] & 0xFF);
				if (temp.length() == 1) {
					hex += '0';
				} 
				hex += temp;
			}
			JsonObject object=openSdkPackaging.passThrough(selectDeviceMac, hex);
			int code=object.get("code").getAsInt();
			errorCode=code;
			byte[] ret;
			if(code==0){
				System.out.println("设置温度成功");
				String string = object.get("data").getAsString();
				 ret= new byte[string.length()/2];
				for (int i = 0; i < string.length()/2; i++) {
					ret[i]= (byte) Integer.parseInt(string.substring(2*i, 2*i+2), 16);
				}
			}else{
				System.out.println("设置温度失败");
				myHandler.sendEmptyMessage(sv_msg3);
				return;
			}
			// 校验
			int crc1, crc2;
			crc2 = (ret[ret.length - 2] & 0xff) | ((ret[ret.length - 1] & 0xff) << 8); // 合成16位
			crc1 = MyApplication.Modbus_CRC16(ret, (ret.length - 2));
			if (crc1 != crc2) {
				System.out.println("设置温度响应,校验失败");
				System.out.println("设置温度失败");
				// 提示校验错误
				myHandler.sendEmptyMessage(sv_msg3);
				return;
			}

			System.out.println("设置温度响应,校验正确");
			// Cache and field change only after the CRC check, so a failed write leaves the text
			// showing the attempted value while sv keeps the old one.
			MyApplication.ret[6] = (byte) temp_sv;
			sv = temp_sv;
			myHandler.sendEmptyMessage(sv_msg1);

			new Thread() {
				public void run() {
					Refresh();
				};
			}.start();

		}
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views. Every case except progress_msg and the empty ones hides the spinner and shows the
	 * refresh button again.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case progress_msg:
				progressbar.setVisibility(View.VISIBLE);
				mRefresh.setVisibility(View.GONE);
				break;
			case power_msg1:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_power.setImageResource(R.drawable.power2_off);
				img_valve.setVisibility(View.GONE);
				break;
			case power_msg2:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_power.setImageResource(R.drawable.btn_power);
				if (valve == 0) { // 阀门关闭
					img_valve.setVisibility(View.GONE);
				} else { // 阀门打开
					img_valve.setVisibility(View.VISIBLE);
				}
				break;
			case power_msg3:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(ControlDeviceGeneral.this, getString(R.string.control_device_poweron_fail),
						Toast.LENGTH_SHORT).show();
				break;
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
				Toast.makeText(ControlDeviceGeneral.this, R.string.control_device_mode_fail, Toast.LENGTH_SHORT).show();
				break;
			case sv_msg1:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				break;
			case sv_msg2:

				break;
			case sv_msg3:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(ControlDeviceGeneral.this, R.string.control_device_sv_fail, Toast.LENGTH_SHORT).show();
				break;
			// Redraws everything from the freshly copied cache before hiding the spinner.
			case refresh_msg1:
				initView();
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				break;
			case refresh_msg2:

				break;
			case refresh_msg3:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(ControlDeviceGeneral.this, getString(R.string.control_device_refresh_fail),
						Toast.LENGTH_SHORT).show();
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
				Toast.makeText(ControlDeviceGeneral.this, getString(R.string.control_device_lock_fail),
						Toast.LENGTH_SHORT).show();
				break;
			case fre_msg1:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_fre.setImageResource(R.drawable.cool_valid);// 防冻
				break;
			case fre_msg2:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				img_fre.setImageResource(R.drawable.cool_valid2);
				break;
			case fre_msg3:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(ControlDeviceGeneral.this, getString(R.string.control_device_fre_fail),
						Toast.LENGTH_SHORT).show();
				break;
			// Shows the clock from the fields the sync thread set, with the same padding and
			// weekday mapping as initView.
			case time_msg1:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				if (rtc_min < 10) { // 主机分钟<10
					txt_time.setText(rtc_hour + ":0" + rtc_min);
				} else { // 主机分钟>=10
					txt_time.setText(rtc_hour + ":" + rtc_min);
				}
				switch (rtc_week) { // 星期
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
				Toast.makeText(ControlDeviceGeneral.this, R.string.control_device_time_suc, Toast.LENGTH_SHORT).show();
				break;
			case time_msg2:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				break;
			case time_msg3:
				progressbar.setVisibility(View.GONE);
				mRefresh.setVisibility(View.VISIBLE);
				Toast.makeText(ControlDeviceGeneral.this, R.string.control_device_time_fail, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;

			}
		}
	};

	/**
	 * Turns query failures into messages using errorCode. 259 follows a non-zero pass-through
	 * code; 260 follows a CRC mismatch, where errorCode was 0, so it shows the generic
	 * query-failure text.
	 */
	Handler myHandler2 = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				progressbar.setVisibility(View.VISIBLE);
				break;
			case 258:
				progressbar.setVisibility(View.GONE);
				initView();
				break;
			case 259:

				progressbar.setVisibility(View.GONE);
				String string = "";
				if (errorCode == -1) {
					string = getString(R.string.probe_list_code_error_1);
				} else if (errorCode == -2) {
					string = getString(R.string.probe_list_code_error_2);
				} else if (errorCode == -3) {
					// The offline codes (-3, -7 and, for 259 only, -100) redraw first and then
					// call disable, so the status text overrides the power-dependent state
					// initView just drew.
					isOff = true;
					ControlDeviceGeneral.this.initView();
					disable(R.string.new_off_line);
					return;
				} else if (errorCode == -4) {
					string = getString(R.string.probe_list_code_error_4);
				} else if (errorCode == -5) {
					string = getString(R.string.probe_list_code_error_5);
				} else if (errorCode == -6) {
					string = getString(R.string.probe_list_code_error_6);
				} else if (errorCode == -7) {
					isOff = true;
					ControlDeviceGeneral.this.initView();
					disable(R.string.reset);
					return;
				} else if (errorCode == -100) {
					isOff = true;
					ControlDeviceGeneral.this.initView();
					disable(R.string.time_out);
					return;
				} else {
					string = getString(R.string.control_device_query_fail);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(
						string);
				builder.setPositiveButton(getString(R.string.yes), null);
				builder.create().show();

				break;
			case 260:

				progressbar.setVisibility(View.GONE);
				String string2 = "";
				if (errorCode == -1) {
					string2 = getString(R.string.probe_list_code_error_1);
				} else if (errorCode == -2) {
					string2 = getString(R.string.probe_list_code_error_2);
				} else if (errorCode == -3) {

					isOff = true;
					ControlDeviceGeneral.this.initView();
					disable(R.string.new_off_line);
					return;
				} else if (errorCode == -4) {
					string2 = getString(R.string.probe_list_code_error_4);
				} else if (errorCode == -5) {
					string2 = getString(R.string.probe_list_code_error_5);
				} else if (errorCode == -6) {
					string2 = getString(R.string.probe_list_code_error_6);
				} else if (errorCode == -7) {
					isOff = true;
					ControlDeviceGeneral.this.initView();
					disable(R.string.reset);
					return;
				} else {
					string2 = getString(R.string.control_device_query_fail);
				}
				AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(
						string2);
				builder1.setPositiveButton(getString(R.string.yes), null);
				builder1.create().show();

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows a status text in place of the setpoint and disables the controls. ll_power and
	 * mRefresh are not touched here, so they stay usable.
	 */
	private void disable(int _temp) {
		// _temp is a string resource id, not a temperature.
		txt_set_temp.setText(_temp);
		txt_set_temp0.setVisibility(View.GONE);
		ll_misc.setEnabled(false);
		ll_mode.setEnabled(false);
		ll_setting.setEnabled(false);
		ll_fre.setEnabled(false);
		ll_lock.setEnabled(false);
		ll_time.setEnabled(false);
		img_temp_sub.setEnabled(false);
		img_temp_add.setEnabled(false);
		myArcView.setEnabled(false);
		img_valve.setVisibility(View.GONE);
		time_schedule.setEnabled(false);
	}

	/**
	 * Undoes disable, except for the setpoint text, which each caller writes itself; the valve
	 * icon shows only when valve is 1.
	 */
	private void enable() {
		ll_misc.setEnabled(true);
		txt_set_temp0.setVisibility(View.VISIBLE);
		ll_mode.setEnabled(true);
		ll_setting.setEnabled(true);
		ll_fre.setEnabled(true);
		ll_lock.setEnabled(true);
		ll_time.setEnabled(true);
		img_temp_sub.setEnabled(true);
		img_temp_add.setEnabled(true);
		myArcView.setEnabled(true);
		time_schedule.setEnabled(true);
		
		if (valve == 0) { // 阀门关闭
			img_valve.setVisibility(View.GONE); 
		} else { // 阀门打开
			img_valve.setVisibility(View.VISIBLE); 
		}
	}
}
