/*
 * Shows the left and right thermometers with name, connection state, battery state and hardware
 * and firmware versions, plus a button on each side to clear that device. refreshDeviceInfo
 * rebuilds both halves from mApp and runs from onResume, from the CONNECT_ACTION receiver and from
 * callBackRefresh. callBackRefresh is the IOnRefreshView hook, and this activity is handed to mApp
 * for it from onResume until onStop. The receiver is registered once the views are bound and
 * removed in onDestroy, so the two calls stay paired for the activity's life.
 */
package com.renmenia.android.mode.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmenia.android.R;
import com.renmenia.android.bluetooth.DeviceInfo;
import com.renmenia.android.bluetooth.IConnectState;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.mode.interfaces.ILeftButton;
import com.renmenia.android.mode.interfaces.IOnRefreshView;
import com.renmenia.android.utils.TitleBarUtils;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_device_info)
public class DeviceInfoActivity extends BaseActivity implements
        ILeftButton, IOnRefreshView{

    @ViewById
    View rootView;
    @ViewById
    TextView tvTitle;

    @ViewById
    View titleBar;

    @ViewById
    TextView tvLeftSide, tvLeftNameKey, tvLeftNameValue,leftClear;

    @ViewById
    TextView
            tvLeftStatusKey,
            tvLeftStatusValue,
            tvLeftBatteryKey,
            tvLeftBatteryValue,
            tvLeftHardwareVersionKey,
            tvLeftHardwareVersionValue,
            tvLeftFirmwareVersionKey,
            tvLeftFirmwareVersionValue;

    @ViewById
    TextView tvRightSide, tvRightNameKey, tvRightNameValue,rightClear;

    @ViewById
    TextView
            tvRightStatusKey,
            tvRightStatusValue,
            tvRightBatteryKey,
            tvRightBatteryValue,
            tvRightHardwareVersionKey,
            tvRightHardwareVersionValue,
            tvRightFirmwareVersionKey,
            tvRightFirmwareVersionValue;

    @AfterViews
    public void initAfterViews() {
        ArrayList<Integer> textIds = new ArrayList<Integer>();
        textIds.add(tvTitle.getId());

        TitleBarUtils titleBarUtils = new TitleBarUtils(titleBar, this);
        // The title reads device info, and this activity is passed as the ILeftButton handler
        // whose inVokeLeft sets up the title bar buttons.
        titleBarUtils.setTitle("设备信息");
        titleBarUtils.setLeftHandler(this);
        mApp.setTextFace((ViewGroup) rootView, textIds);

        // Registered here rather than in onResume so that it pairs with the single unregister in
        // onDestroy.
        registerReceiver(connectReceiver,new IntentFilter(IConnectState.CONNECT_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the refresh, so a change mApp reports after this point also redraws the page;
        // onStop sets it back to null.
        mApp.setmOnRefreshView(this);
        refreshDeviceInfo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mApp.setmOnRefreshView(null);
    }
    @Click
    public void leftClear() {
        // A false result only shows the toast; the left list is still cleared and the page redrawn
        // either way.
        if(!mApp.cleanLeftDevice()){
            showToastForBServiceNull();
        }
        mApp.leftList.clear();
        refreshDeviceInfo();
    }
    @Click
    public void rightClear() {
        if(!mApp.cleanRightDevice()){
            showToastForBServiceNull();
        }
        mApp.rightList.clear();
        refreshDeviceInfo();
    }

    @Click
    void tvLeftFirmwareVersionValue() {

    }

    @Click
    void tvRightFirmwareVersionValue() {

    }


    private void refreshDeviceInfo() {
        String leftMac = mApp.getLeftDeviceMac();
        // With a stored MAC the left half first shows the fixed name and a searching status, which
        // stay only while findDevice returns null; a found device overwrites them.
        if (!TextUtils.isEmpty(leftMac)) {
            leftClear.setVisibility(View.VISIBLE);
            tvLeftNameValue.setText("Thermometer_L");
            tvLeftStatusValue.setText("搜索中");
            DeviceInfo deviceInfo1 = mApp.findDevice("Thermometer_L");
            if (deviceInfo1 != null) {
                tvLeftNameValue.setText(deviceInfo1.getDeviceName());
                // Picks connected or not connected from isConnected, adding one shared suffix.
                tvLeftStatusValue.setText((deviceInfo1.isConnected() ? "已" : "未") + "连接");
                if (!deviceInfo1.isConnected()) {
                    // The battery text is hidden while disconnected but is still set below, so it
                    // is ready when a later refresh shows it.
                    tvLeftBatteryValue.setVisibility(View.GONE);
                } else {
                    tvLeftBatteryValue.setVisibility(View.VISIBLE);
                }
                if (deviceInfo1.isLowBattery()) {
                    tvLeftBatteryValue.setText("电量不足");
                    // Both colours are opaque ARGB values passed straight to setTextColor.
                    tvLeftBatteryValue.setTextColor(0xFFFECD01);
                } else {
                    tvLeftBatteryValue.setText("电量充足");
                    tvLeftBatteryValue.setTextColor(0xFF9BCD32);
                }
                tvLeftHardwareVersionValue.setText(deviceInfo1.getHardwareVersion());
                tvLeftFirmwareVersionValue.setText(deviceInfo1.getFirmwareVersion());
            }
        } else {
            // With no MAC stored, the side shows unbound and empties every value, including the
            // name; the name click handlers use that empty text to skip the MAC toast.
            leftClear.setVisibility(View.GONE);
            tvLeftNameValue.setText("");
            tvLeftStatusValue.setText("未绑定");
            tvLeftBatteryValue.setText("");
            tvLeftHardwareVersionValue.setText("");
            tvLeftFirmwareVersionValue.setText("");
        }

        String rightMac = mApp.getRightDeviceMac();
        // Follows the same steps as the left side, keyed on the right MAC and the name
        // Thermometer_R.
        if (!TextUtils.isEmpty(rightMac)) {
            rightClear.setVisibility(View.VISIBLE);
            tvRightNameValue.setText("Thermometer_R");
            tvRightStatusValue.setText("搜索中");
            DeviceInfo deviceInfo2 = mApp.findDevice("Thermometer_R");
            if (deviceInfo2 != null) {
                tvRightNameValue.setText(deviceInfo2.getDeviceName());
                tvRightStatusValue.setText((deviceInfo2.isConnected() ? "已" : "未") + "连接");
                if (!deviceInfo2.isConnected()) {
                    tvRightBatteryValue.setVisibility(View.GONE);
                } else {
                    tvRightBatteryValue.setVisibility(View.VISIBLE);
                }
                if (deviceInfo2.isLowBattery()) {
                    tvRightBatteryValue.setText("电量不足");
                    tvRightBatteryValue.setTextColor(0xFFFECD01);
                } else {
                    tvRightBatteryValue.setText("电量充足");
                    tvRightBatteryValue.setTextColor(0xFF9BCD32);
                }
                tvRightHardwareVersionValue.setText(deviceInfo2.getHardwareVersion());
                tvRightFirmwareVersionValue.setText(deviceInfo2.getFirmwareVersion());
            }
        } else {
            rightClear.setVisibility(View.GONE);
            tvRightNameValue.setText("");
            tvRightStatusValue.setText("未绑定");
            tvRightBatteryValue.setText("");
            tvRightHardwareVersionValue.setText("");
            tvRightFirmwareVersionValue.setText("");

        }
    }

    @Override
    public void inVokeLeft(TextView btn_left, TextView btn_right) {
        btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // INVISIBLE rather than GONE keeps the right button's space in the title bar, so the title
        // layout does not shift.
        btn_right.setVisibility(View.INVISIBLE);
    }

    @Override
    public void callBackRefresh() {
        refreshDeviceInfo();
    }

    @Click
    void tvLeftNameValue() {
        // An empty name means the side has no stored MAC, so nothing is shown.
        if (!TextUtils.isEmpty(tvLeftNameValue.getText().toString())) {
            String mac = mApp.getLeftDeviceMac();
            showToast("MAC: " + mac);
        }
    }

    @Click
    void tvRightNameValue() {
        if (!TextUtils.isEmpty(tvRightNameValue.getText().toString())) {
            String mac = mApp.getRightDeviceMac();
            showToast("MAC: " + mac);
        }
    }

    @Click
    void tvTitle() {

    }


    /**
     * Any CONNECT_ACTION broadcast redraws both sides; the intent's extras are not read.
     */
    BroadcastReceiver connectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDeviceInfo();
        }
    };

}
