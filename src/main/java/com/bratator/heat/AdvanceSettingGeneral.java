package com.bratator.heat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.bratator.heat.modbus.MyApplication;
import com.bratator.heat.openSdkPackaging.openSdkPackaging;
import com.bratator.heat.tools.ToastUtils;

/**
 * Advanced parameters of the cached register block MyApplication.ret: sen, osv, dif, svh, svl,
 * sc, fre, poweron (the hybrid screen calls osv dhp and adds dly). Finish writes registers 2..6
 * (2..7 for hybrid) in one 0x10 frame; the bytes not edited here (mode byte 7, byte 13, hybrid
 * byte 18) are resent as read.
 */
public class AdvanceSettingGeneral extends Activity {
    // Byte of MyApplication.ret and field of each parameter: sen, osv/dhp, dif, svh, svl, sc, fre,
    // poweron, dly. The general layout has no dly field.
    private static final int[] BYTES = {8, 9, 10, 11, 12, 14, 15, 16, 17};
    private static final int[] FIELDS = {R.id.et_sen, R.id.et_osv, R.id.et_dif, R.id.et_svh, R.id.et_svl,
            R.id.et_sc, R.id.et_fre, R.id.et_poweron, R.id.et_dly};
    private Context mContext;
    private EditText[] fields = new EditText[FIELDS.length];
    int layout = R.layout.advance_setting_general;
    // Registers written from register 2; they hold bytes 7 .. 6 + 2 * regCount of the block.
    int regCount = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        mContext = this;
        for (int i = 0; i < FIELDS.length; i++) {
            fields[i] = (EditText) findViewById(FIELDS[i]);
            if (fields[i] != null) {
                fields[i].setText(Integer.toString(MyApplication.ret[BYTES[i]]));
            }
        }
        findViewById(R.id.finish).setOnClickListener(v -> Synchronize());
    }

    private void Synchronize() {
        byte[] block = MyApplication.ret.clone();
        for (int i = 0; i < FIELDS.length; i++) {
            if (fields[i] == null) {
                continue;
            }
            int value;
            try {
                value = Integer.parseInt(fields[i].getText().toString().trim());
            } catch (NumberFormatException e) {
                value = Integer.MIN_VALUE;
            }
            if (value < -128 || value > 255) {
                ToastUtils.showToast(mContext, getString(R.string.adv_input_error));
                return;
            }
            block[BYTES[i]] = (byte) value;
        }
        int svh = block[11];
        int svl = block[12];
        if (svh < svl) {
            new AlertDialog.Builder(mContext).setTitle(R.string.remind_title)
                    .setMessage(getString(R.string.remind_svh_error) + svh + getString(R.string.remind_svh_svlerror)
                            + svl + getString(R.string.remind_sv_degree))
                    .setPositiveButton(getString(R.string.yes), null)
                    .create().show();
            return;
        }

        // 01 10 0002 count bytes data CRC; data bytes sit at the same indexes as in the block.
        byte[] pduBuf = new byte[9 + regCount * 2];
        pduBuf[0] = 0x01;
        pduBuf[1] = 0x10;
        pduBuf[2] = 0x00;
        pduBuf[3] = 0x02;
        pduBuf[4] = 0x00;
        pduBuf[5] = (byte) regCount;
        pduBuf[6] = (byte) (regCount * 2);
        System.arraycopy(block, 7, pduBuf, 7, regCount * 2);
        // CRC low byte first.
        int val = MyApplication.Modbus_CRC16(pduBuf, pduBuf.length - 2);
        pduBuf[pduBuf.length - 2] = (byte) (val & 0xff);
        pduBuf[pduBuf.length - 1] = (byte) ((val >> 8) & 0xff);

        String strpduBuf = "";
        for (int i = 0; i < pduBuf.length; i++) {
            String straBuf = Integer.toHexString(pduBuf[i] & 0xff);
            if (straBuf.length() == 1) {
                strpduBuf += "0";
            }
            strpduBuf += straBuf;
        }
        JsonObject jsonObject = openSdkPackaging.passThrough(MyApplication.selectDeviceMac, strpduBuf);
        if (jsonObject.get("code").getAsInt() == 0) {
            String SetReturn = jsonObject.get("data").getAsString();
            byte[] ret = new byte[SetReturn.length() / 2];
            for (int i = 0; i < SetReturn.length() / 2; i++) {
                ret[i] = (byte) (Integer.parseInt(SetReturn.substring(i * 2, i * 2 + 2), 16));
            }
            int val_return = (0xff & (ret[ret.length - 1])) << 8;
            val_return |= 0xff & (ret[ret.length - 2]);
            if (MyApplication.Modbus_CRC16(ret, ret.length - 2) == val_return) {
                System.arraycopy(block, 7, MyApplication.ret, 7, regCount * 2);
                finish();
                return;
            }
        }
        new AlertDialog.Builder(mContext).setTitle(R.string.advance_setting_retry_title)
                .setPositiveButton(getString(R.string.advance_setting_retry), (dialog, which) -> Synchronize())
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> finish())
                .create().show();
    }
}
