/*
 * Reads an SSID and password from the form and hands them to openSdkPackaging.configWifi, then
 * reports the returned code as a toast. Only code 0 counts as success, and any other code gets the
 * failure toast.
 */
package com.bratator.heat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.bratator.heat.DVconstant.DVConstants;
import com.bratator.heat.openSdkPackaging.openSdkPackaging;
import com.bratator.heat.tools.ToastUtils;

/**
 * Puts a thermostat waiting for configuration on the WiFi named here; the next probe finds it.
 */
public class ConfigDeviceActivity extends Activity {
    private Context mContext;
    private EditText et_ssid, et_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.config_device);
        mContext = this;
        et_ssid = (EditText) findViewById(R.id.et_ssid);
        et_password = (EditText) findViewById(R.id.et_password);
        // The button is the only trigger, so opening the screen configures nothing.
        findViewById(R.id.btn_start).setOnClickListener(v -> config());
    }

    /**
     * An empty SSID stops here with a toast before the SDK is called. The password is sent as
     * typed, so an empty one is passed on unchanged.
     */
    private void config() {
        String ssid = et_ssid.getText().toString();
        if (ssid.isEmpty()) {
            ToastUtils.showToast(mContext, getString(R.string.config_ssid_empty));
            return;
        }
        JsonObject out = openSdkPackaging.configWifi(ssid, et_password.getText().toString());
        if (out.get(DVConstants.CODE).getAsInt() == 0) {
            ToastUtils.showToast(mContext, getString(R.string.config_success));
        } else {
            ToastUtils.showToast(mContext, getString(R.string.config_fail));
        }
    }
}
