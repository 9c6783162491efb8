/*
 * Shows live temperature and humidity for a left and a right thermometer device, and handles
 * switching the app's sampling mode. While the fragment is resumed, a timer refreshes both sides
 * and the curve chart every five seconds from data held by the application object. A mode switch
 * happens in stages: both devices must be connected, the user confirms, a history download starts,
 * and the broadcast receiver reports progress per device. Once both devices report the download as
 * finished, a second dialog applies the new mode. The download fields carry this state between the
 * dialogs, the receiver and the UI thread.
 */
package com.renmenia.android.mode.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.litesuits.android.log.Log;
import com.renmenia.android.R;
import com.renmenia.android.bluetooth.DeviceInfo;
import com.renmenia.android.mode.activity.SamplingMonitorActivity_;
import com.renmenia.android.mode.activity.SamplingPectoralHistoryActivity_;
import com.renmenia.android.mode.activity.SamplingPelmaticHistoryActivity_;
import com.renmenia.android.mode.base.BaseFragment;
import com.renmenia.android.mode.interfaces.ConfirmCallBack;
import com.renmenia.android.utils.DialogUtils;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.SettingShareData;
import com.renmenia.android.utils.Settings;
import com.renmenia.android.view.CurveChartLite;
import com.renmenia.android.view.data.TempDot;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_my_temp)
public class MyTempFragment extends BaseFragment {

    /**
     * Status texts start empty and are filled from string resources in initAfterViews, so they are
     * only valid once the views have been bound.
     */
    private String device_status_unbind = "";
    private String device_status_scan = "";
    private String device_status_disconnect = "";
    private String device_status_connecting = "";
    private String device_status_connect = "";
    private String device_download_format = "";

    private String temp_extra_empty = "";

    /**
     * Format string that takes the last reading's humidity as its single argument.
     */
    private String temp_extra_format = "";

    private String temp_value_empty = "";

    @ViewById CurveChartLite curveChartLite;

    @ViewById LinearLayout llMyTemp;

    @ViewById TextView tvTempValueLeft;
    @ViewById TextView tvExtraLeft;
    @ViewById TextView tvBatteryLeft;
    @ViewById TextView tvStatusLeft;

    @ViewById TextView tvTempValueRight;
    @ViewById TextView tvExtraRight;
    @ViewById TextView tvBatteryRight;
    @ViewById TextView tvStatusRight;

    @ViewById ImageView ivSamplingModeLeft;
    @ViewById ImageView ivSamplingModeRight;

    @ViewById TextView tvSamplingMoniterTips;

    @ViewById TextView tvChangeMode;
    @ViewById TextView tvModeTips;

    @ViewById LinearLayout llModeList;

    @ViewById Button btnChangeToLandscape;

    @ViewById ImageView ivGuide;


    /**
     * Built in initAfterViews and registered in onResume, so it exists before the first
     * registration.
     */
    private IntentFilter mFilter = null;
    /**
     * Index into guidS of the guide image currently shown; each tap on ivGuide advances it.
     */
    int guiIndex = 0;
    int[] guidS = new int[]{R.drawable.g1, R.drawable.g2, R.drawable.g3, R.drawable.g4, R.drawable.g5};
    /**
     * Only one refresh timer runs at a time: onResume stops any existing one before scheduling
     * anew, and onPause stops it.
     */
    private Timer refreshTimer;

    /**
     * Distinct names of devices that have finished a history download since the user confirmed a
     * mode switch.
     */
    private ArrayList<String> downloadFinishDevice = new ArrayList<>();
    /**
     * Set only after the user confirms a mode switch; finish broadcasts are ignored while it is
     * false.
     */
    private boolean downloadFinishWaiting = false;
    /**
     * Guards against opening the final confirm dialog twice; it is reset only when a new switch is
     * confirmed.
     */
    private boolean changeModeConfirmDialogShowing = false;
    /**
     * Mode the user picked, held from the first dialog until the final dialog applies it.
     */
    private int selectedSamplingMode = Settings.SamplingMode_Pectoral.intValue();

    @AfterViews
    void initAfterViews() {
        // Listens for two history-download actions: progress reports and completion.
        mFilter = new IntentFilter("com.renmenia.bra.ACTION_GATT_READHISTORYDATA");
        mFilter.addAction("com.renmenia.bra.ACTION_GATT_READHISTORYDATAFINISHED");

        device_status_unbind = getString(R.string.device_status_unbind);
        device_status_scan = getString(R.string.device_status_scan);
        device_status_disconnect = getString(R.string.device_status_disconnect);
        device_status_connecting = getString(R.string.device_status_connecting);
        device_status_connect = getString(R.string.device_status_connect);
        device_download_format = getString(R.string.device_download_format);

        temp_extra_empty = getString(R.string.temp_extra_empty);

        temp_extra_format = getString(R.string.temp_extra_format);

        temp_value_empty = getString(R.string.temp_value_empty);

        // Gives the part, unit and value labels on both sides the app's custom typeface via
        // setTextFace on the llMyTemp container.
        ArrayList<Integer> idList = new ArrayList<>();
        idList.add(R.id.tvTempPartLeft);
        idList.add(R.id.tvTempUnitLeft);
        idList.add(R.id.tvTempValueLeft);

        idList.add(R.id.tvTempPartRight);
        idList.add(R.id.tvTempUnitRight);
        idList.add(R.id.tvTempValueRight);

        mApp.setTextFace(llMyTemp, idList);

        // Fills both panels at once instead of waiting for the first timer tick in onResume.
        refreshSamplingLeft();
        refreshSamplingRight();

        refreshViewByMode(mApp.getSamplingMode());

        // The guide shows by default and stays hidden once ivGuide has stored false for this key
        // after the last image.
        if (SettingShareData.getInstance(mApp).getKeyValueBoolean("Guide_MyTemp", true)) {
            ivGuide.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        try {
            // Paired with the unregister in onPause; any exception from a repeated registration is
            // swallowed.
            context.registerReceiver(mReceiver, mFilter);
        } catch (Exception e) {
        }

        Kit.stopTimer(refreshTimer);
        refreshTimer = new Timer();
        // TimerTask runs on the timer's own thread, so all view updates are posted to the UI
        // thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshSamplingLeft();
                        refreshSamplingRight();
                        // Passes clones of the app's left and right lists to the chart instead of
                        // the lists themselves.
                        curveChartLite.setChartData((ArrayList) mApp.leftList.clone(), (ArrayList) mApp.rightList.clone());

                        System.gc();
                    }
                });
            }
        }, 1, 5000);
    }


    /**
     * Fills the left panel for one of five states. With no left MAC stored it shows unbind. With a
     * MAC but no device named Thermometer_L it shows scan. Otherwise it shows connected,
     * connecting or disconnected. Value and extra keep their empty texts unless the device is
     * connected.
     */
    private void refreshSamplingLeft() {

        boolean isDownloaded = true;
        boolean isLowBattery = false;
        String device_status = device_status_unbind;
        String value = temp_value_empty;
        String extra = temp_extra_empty;

        String deviceName = "Thermometer_L";
        String mac = mApp.getLeftDeviceMac();
        if (!TextUtils.isEmpty(mac)) {
            DeviceInfo deviceInfo = mApp.findDevice(deviceName);
            if (deviceInfo != null) {
                if (deviceInfo.isConnected()) {
                    isDownloaded = deviceInfo.isDataDownloaded();
                    device_status = device_status_connect;
                    // Reads the latest left-side dot only in the connected branch; value and
                    // humidity come from it.
                    TempDot tdot = mApp.getLastDotByLeftSide();
                    value = tdot.getTemp();
                    extra = String.format(temp_extra_format, tdot.getHumidity());
                    isLowBattery = deviceInfo.isLowBattery();

                } else if (deviceInfo.isConnecting()) {
                    device_status = device_status_connecting;
                } else {
                    device_status = device_status_disconnect;
                }
            } else {
                device_status = device_status_scan;
            }
        }

        tvTempValueLeft.setText(value);
        tvExtraLeft.setText(extra);

        if (isLowBattery) {
            tvBatteryLeft.setVisibility(View.VISIBLE);
        } else {
            tvBatteryLeft.setVisibility(View.GONE);
        }

        // While a connected device is still downloading, the status is left alone, so the
        // percentage written by refreshDownloadStatus is not overwritten every five seconds.
        if (isDownloaded) {
            tvStatusLeft.setText(device_status);
        }
    }


    /**
     * Same logic as refreshSamplingLeft, for the right MAC, the device named Thermometer_R and the
     * right-side views.
     */
    private void refreshSamplingRight() {

        boolean isDownloaded = true;
        boolean isLowBattery = false;
        String device_status = device_status_unbind;
        String value = temp_value_empty;
        String extra = temp_extra_empty;

        String deviceName = "Thermometer_R";
        String mac = mApp.getRightDeviceMac();
        if (!TextUtils.isEmpty(mac)) {
            DeviceInfo deviceInfo = mApp.findDevice(deviceName);
            if (deviceInfo != null) {
                if (deviceInfo.isConnected()) {
                    isDownloaded = deviceInfo.isDataDownloaded();
                    device_status = device_status_connect;
                    TempDot tdot = mApp.getLastDotByRightSide();
                    value = tdot.getTemp();
                    extra = String.format(temp_extra_format, tdot.getHumidity());
                    isLowBattery = deviceInfo.isLowBattery();

                } else if (deviceInfo.isConnecting()) {
                    device_status = device_status_connecting;
                } else {
                    device_status = device_status_disconnect;
                }
            } else {
                device_status = device_status_scan;
            }
        }

        tvTempValueRight.setText(value);
        tvExtraRight.setText(extra);

        if (isLowBattery) {
            tvBatteryRight.setVisibility(View.VISIBLE);
        } else {
            tvBatteryRight.setVisibility(View.GONE);
        }

        if (isDownloaded) {
            tvStatusRight.setText(device_status);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic refresh while the fragment is not visible; onResume starts a new
        // timer.
        Kit.stopTimer(refreshTimer);
        try {
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Any mode other than pectoral is shown as pelmatic, with matching texts and left and right
     * background images.
     */
    private void refreshViewByMode(int samplingMode) {
        if (samplingMode == Settings.SamplingMode_Pectoral.intValue()) {
            tvChangeMode.setText(R.string.temp_mode_pectoral);
            tvModeTips.setText(R.string.temp_mode_pectoral_tips);
            tvSamplingMoniterTips.setText(R.string.temp_mode_pectoral_tips2);
            ivSamplingModeLeft.setImageResource(R.drawable.bg_breast_left);
            ivSamplingModeRight.setImageResource(R.drawable.bg_breast_right);
        } else {
            tvChangeMode.setText(R.string.temp_mode_pelmatic);
            tvModeTips.setText(R.string.temp_mode_pelmatic_tips);
            tvSamplingMoniterTips.setText(R.string.temp_mode_pelmatic_tips2);
            ivSamplingModeLeft.setImageResource(R.drawable.bg_sleep_left);
            ivSamplingModeRight.setImageResource(R.drawable.bg_sleep_right);
        }
    }

    @Click
    void btnChangeToLandscape() {
        SamplingMonitorActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    }

    @Click
    void tvChangeMode() {
        showChangeMode();
    }

    @Click
    void ivChangeMode() {
        showChangeMode();
    }

    /**
     * Toggles the mode list; both the mode text and its icon open or close it.
     */
    private void showChangeMode() {
        if (llModeList.getVisibility() == View.VISIBLE) {
            llModeList.setVisibility(View.GONE);
        } else {
            llModeList.setVisibility(View.VISIBLE);
        }
    }

    @Click
    void tvMode2Breast() {
        setSamplingMode(Settings.SamplingMode_Pectoral);
        llModeList.setVisibility(View.GONE);
    }

    /**
     * Does nothing when the requested mode is already active. Otherwise it needs both thermometers
     * connected: if either one is not, it shows an information dialog with no callback. If both
     * are connected, it asks for confirmation before starting a download.
     */
    private void setSamplingMode(final int samplingMode) {
        if (mApp.getSamplingMode() != samplingMode) {

            boolean isConnected = isDeviceConected("Thermometer_L") && isDeviceConected("Thermometer_R");
            if (!isConnected) {
                DialogUtils.showConfirmDialog(context, "切换模式需要两个设备同时保持连接的状态。", false, null);
            } else {
                DialogUtils.showConfirmDialog(context, "切换监测模式，需要同步数据，\n请保持设备连接。并开始同步数据。\n当同步完成会提醒您是否切换监测模式", true, new ConfirmCallBack() {
                    @Override
                    public void onConfirm() {
                        // Resets download tracking and the dialog guard, records the chosen mode,
                        // then starts the download whose broadcasts mReceiver handles.
                        downloadFinishDevice.clear();
                        downloadFinishWaiting = true;
                        changeModeConfirmDialogShowing = false;
                        selectedSamplingMode = samplingMode;

                        // 开始同步数据
                        mApp.startDataDownload();
                    }

                    @Override
                    public void onCancel() {
                        // do nothing
                    }
                });
            }
        }
    }

    /**
     * Returns false when no device with this name is known, as well as when it is known but not
     * connected.
     */
    private boolean isDeviceConected(String name) {
        boolean isConnected = false;
        DeviceInfo deviceInfo = mApp.findDevice(name);
        if (deviceInfo != null) {
            isConnected = deviceInfo.isConnected();
        }
        return isConnected;
    }

    @Click
    void tvMode2Sleep() {
        setSamplingMode(Settings.SamplingMode_Pelmatic);
        llModeList.setVisibility(View.GONE);
    }

    @Click
    void ibShowHistory() {
        // Opens the history screen for the mode currently stored in the app, not the one selected
        // in a pending switch.
        if (mApp.getSamplingMode() == Settings.SamplingMode_Pectoral.intValue()) {
            SamplingPectoralHistoryActivity_.intent(context).start();
        } else {
            SamplingPelmaticHistoryActivity_.intent(context).start();
        }
    }

    /**
     * Runs on the UI thread, so the list and flags are only touched there. Example: L finishes,
     * list [L]; a second L finish is ignored as a duplicate; R finishes, size reaches 2, tracking
     * resets and the final dialog opens.
     */
    private void refreshDownloadFinish(final String deviceName) {
        // 收取数据后，刷新视图
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (downloadFinishWaiting) {
                    if (!downloadFinishDevice.contains(deviceName)) {
                        downloadFinishDevice.add(deviceName);
                    }

                    if (downloadFinishDevice.size() == 2) {
                        downloadFinishDevice.clear();
                        downloadFinishWaiting = false;

                        showChangeModeConfirmDialog();
                    }
                }
            }
        });
    }

    /**
     * Builds the confirm message from the selected mode's name. On confirm, it stores the mode in
     * the app, clears instant sampling data and redraws the mode views. Cancelling leaves the
     * current mode unchanged.
     */
    private synchronized void showChangeModeConfirmDialog() {

        if (!changeModeConfirmDialogShowing) {
            changeModeConfirmDialogShowing = true;

            String mode;
            if (selectedSamplingMode == Settings.SamplingMode_Pectoral.intValue()) {
                mode = context.getString(R.string.temp_mode_pectoral);
            } else {
                mode = context.getString(R.string.temp_mode_pelmatic);
            }

            DialogUtils.showConfirmDialog(context, "已同步完数据，并可以进入" + mode, true, new ConfirmCallBack() {
                @Override
                public void onConfirm() {
                    mApp.setSamplingMode(selectedSamplingMode);
                    mApp.clearInstantSamplingData();

                    refreshViewByMode(mApp.getSamplingMode());

                }

                @Override
                public void onCancel() {
                    // do nothing
                }
            });
        }
    }

    /**
     * Writes the percentage into the status text of the matching side; names other than the two
     * thermometers are ignored.
     */
    protected void refreshDownloadStatus(final String deviceName, final int percent) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String status = String.format(device_download_format, String.valueOf(percent));
                if ("Thermometer_L".equals(deviceName)) {
                    tvStatusLeft.setText(status);
                } else if ("Thermometer_R".equals(deviceName)) {
                    tvStatusRight.setText(status);
                }
            }
        });
    }

    @Click
    public void ivGuide() {
        // With five images, taps one to four show g2 to g5; the fifth tap reaches index 5, hides
        // the guide and stores false so it is not shown again.
        guiIndex++;
        if (guiIndex >= guidS.length) {
            mActivity.optButtomTab(true);
            ivGuide.setVisibility(View.GONE);
            SettingShareData.getInstance(mApp).setKeyValue("Guide_MyTemp", false);
        } else {
            ivGuide.setImageResource(guidS[guiIndex]);
        }
    }

    /**
     * Receives download broadcasts while the fragment is resumed and routes them to the progress
     * or completion handlers by action.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String name = intent.getStringExtra("com.renmenia.bra.EXTRA_NAME");
            // Defaults to 0 when the extra is absent; in progress reports the formula below treats
            // it as the count of records still to read.
            int data = intent.getIntExtra("com.renmenia.bra.EXTRA_DATA", 0);
            if ("com.renmenia.bra.ACTION_GATT_READHISTORYDATA".equals(action)) {
                int total = mApp.getHistoryDataCount(name);
                // Progress is the share already read: total 200, data 50 gives (200 - 50) / 200 *
                // 100 = 75.
                int percent = (int) (((float) (total - data) / (float) total) * 100f);
                Log.e("【mReceiver " + name + "】", "Total Count:" + total + " data:" + data + " percent:" + percent);

                refreshDownloadStatus(name, percent);

            } else if ("com.renmenia.bra.ACTION_GATT_READHISTORYDATAFINISHED".equals(action)) {
                Log.e("【mReceiver " + name + "】", "ACTION_GATT_READHISTORYDATAFINISHED");

                refreshDownloadFinish(name);
            }
        }
    };

}
