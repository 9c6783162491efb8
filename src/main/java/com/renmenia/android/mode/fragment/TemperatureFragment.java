/*
 * Shows live readings from a left and a right thermometer, their connection and battery state, a
 * two-series temperature chart and the time of each side's last history sync, and lets the user
 * switch the sampling mode. While the fragment is resumed, a Timer re-reads device state from mApp
 * every 5 seconds and a broadcast receiver listens for history-download progress and completion;
 * onPause stops both. The refresh methods set isConnectedLeft and isConnectedRight, which
 * refreshCurveChart then reads to decide whether a side is charted. A mode change is a two-step
 * handshake: with both devices connected, the user confirms a data download, and only after both
 * devices report completion does a second dialog apply the new mode.
 */
package com.renmenia.android.mode.fragment;

import android.annotation.SuppressLint;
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
import com.renmenia.android.bluetooth.BluetoothDeviceHandler;
import com.renmenia.android.bluetooth.DeviceInfo;
import com.renmenia.android.mode.activity.SamplingMonitorActivity_;
import com.renmenia.android.mode.activity.SamplingPectoralHistoryActivity_;
import com.renmenia.android.mode.activity.SamplingPelmaticHistoryActivity_;
import com.renmenia.android.mode.base.BaseFragment;
import com.renmenia.android.mode.interfaces.ConfirmCallBack;
import com.renmenia.android.mode.interfaces.ICurveChartTouchListener;
import com.renmenia.android.utils.DialogUtils;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.SettingShareData;
import com.renmenia.android.utils.Settings;
import com.renmenia.android.view.CurveChartLite;
import com.renmenia.android.view.data.TempDot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_temperature)
public class TemperatureFragment extends BaseFragment {
	/**
	 * Shared-data keys holding the epoch milliseconds at which each side's history download last
	 * finished; a missing key reads as -1, meaning that side was never synced.
	 */
	public static String SYN_LEFT_DATE = "syn_left_date";
	public static String SYN_RIGHT_DATE = "syn_right_date";
	
	@ViewById
	LinearLayout llMyTemp;
	@ViewById
	ImageView ivGuide;
	@ViewById
	CurveChartLite curveChartLite;
	@ViewById
	TextView tvTempValueLeft;
	@ViewById
	TextView tvExtraLeft;
	@ViewById
	TextView synDateLeft;
	@ViewById
	TextView tvBatteryLeft;
	@ViewById
	TextView tvStatusLeft;
	@ViewById
	TextView tvTempValueRight;
	@ViewById
	TextView tvExtraRight;
	@ViewById
	TextView synDateRight;
	@ViewById
	TextView tvBatteryRight;
	@ViewById
	TextView tvStatusRight;
	@ViewById
	ImageView ivSamplingModeLeft;
	@ViewById
	ImageView ivSamplingModeRight;
	@ViewById
	TextView tvChangeMode;
	@ViewById
	TextView tvModeTips;
	@ViewById
	TextView tvSamplingMoniterTips;
	@ViewById
	Button btnChangeToLandscape;
	@ViewById
	LinearLayout llModeList;
	
	SettingShareData shareData;
	
	/**
	 * Localized status and placeholder texts, filled once in initAfterViews so the 5-second
	 * refresh does not look them up on every tick.
	 */
	private String device_status_unbind = "";
	private String device_status_scan = "";
	private String device_status_disconnect = "";
	private String device_status_connecting = "";
	private String device_status_connect = "";
	private String device_download_format = "";
	private String temp_extra_empty = "";
	private String temp_extra_format = "";
	private String temp_value_empty = "";
	private Timer refreshTimer;
	private IntentFilter mFilter = null;
	
	/**
	 * Index into guidS of the guide image being shown; each tap on ivGuide advances it, and
	 * reaching guidS.length (5) ends the guide.
	 */
	int guiIndex = 0;
	int[] guidS = {R.drawable.g1, R.drawable.g2, R.drawable.g3, R.drawable.g4, R.drawable.g5};
	
	/**
	 * Only ever set to true, by the refresh methods, so once a side has connected its series keeps
	 * being charted even after it disconnects.
	 */
	private boolean isConnectedLeft = false;//监护界面的左右设备是否曾经连接过
	private boolean isConnectedRight = false;
	
	/**
	 * Collects distinct device names that finished downloading during a pending mode switch;
	 * refreshDownloadFinish treats two entries as both sides being done.
	 */
	private ArrayList<String> downloadFinishDevice = new ArrayList<String>();//记录在下载完成状态的设备
	private boolean downloadFinishWaiting = false;//下载完成是否需要判断当前模式（为true代表用户点击了切换模式，并且正在同步数据）
	/**
	 * Set true when the final switch dialog is shown and reset only when a new switch is
	 * confirmed, so repeated completion events show that dialog at most once per request.
	 */
	private boolean changeModeConfirmDialogShowing = false;//判断切换模式显示时，finish状态的确认框是否没显示出来
	/**
	 * Target mode kept between confirming the download and applying the switch in
	 * showChangeModeConfirmDialog.
	 */
	private int selectedSamplingMode = Settings.SamplingMode_Pectoral;
	
	@AfterViews
	void initAfterViews() {
		shareData = SettingShareData.getInstance(mActivity);
		
		// The filter is built here rather than in onResume, which registers mReceiver with it;
		// @AfterViews runs once the views are ready, before the fragment resumes.
		mFilter = new IntentFilter(BluetoothDeviceHandler.ACTION_GATT_READHISTORYDATA);
		mFilter.addAction(BluetoothDeviceHandler.ACTION_GATT_READHISTORYDATAFINISHED);
		
		device_status_unbind = getString(R.string.device_status_unbind);
		device_status_scan = getString(R.string.device_status_scan);
		device_status_disconnect = getString(R.string.device_status_disconnect);
		device_status_connecting = getString(R.string.device_status_connecting);
		device_status_connect = getString(R.string.device_status_connect);
		device_download_format = getString(R.string.device_download_format);
		temp_extra_empty = getString(R.string.temp_extra_empty);
		temp_extra_format = getString(R.string.temp_extra_format);
		temp_value_empty = getString(R.string.temp_value_empty);
		
		//需要改变字体样式(立即监护)
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(R.id.tvTempPartLeft);
		list.add(R.id.tvTempUnitLeft);
		list.add(R.id.tvTempValueLeft);
		list.add(R.id.tvTempPartRight);
		list.add(R.id.tvTempUnitRight);
		list.add(R.id.tvTempValueRight);
		mApp.setTextFace(llMyTemp, list);
		
		// Both panels are filled once right away; the timer started in onResume keeps them current
		// afterwards.
		refreshSamplingLeft();
		refreshSamplingRight();
		
		//刷新模式(左右侧文字信息和图片)
		refreshViewByMode(mApp.getSamplingMode());
		
		//是否显示向导
		if (SettingShareData.getInstance(mApp).getKeyValueBoolean("Guide_MyTemp", true)) {
			// "Guide_MyTemp" defaults to true, so the guide keeps appearing until ivGuide() stores
			// false after its last image.
			ivGuide.setVisibility(View.VISIBLE);
		}
		
		// Only a tap on the chart does anything, opening the full monitor screen; paging and scale
		// gestures are ignored here.
		curveChartLite.setOnCurveChartTouchListener(new ICurveChartTouchListener() {
			@Override
			public void onPrevious() {
				
			}
			@Override
			public void onNext() {
				
			}
			@Override
			public void onIncreaseScaleGesture() {
				
			}
			@Override
			public void onDecreaseScaleGesture() {
				
			}
			@Override
			public void onClick() {
				SamplingMonitorActivity_.intent(mActivity).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
			}
		});
		
		initSynDate();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void initSynDate() {
		// One day in milliseconds, 86,400,000.
		long H24 = 1000 * 60 * 60 * 24;
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HH:mm");
		Date now = new Date();
		Long lastSyncLeftTime = shareData.getKeyValueLong(SYN_LEFT_DATE,-1L);
		Long lastSyncRightTime = shareData.getKeyValueLong(SYN_RIGHT_DATE,-1L);
		// -1 is the default when no sync time was ever stored, so that side's label is left as the
		// layout has it.
		if(lastSyncLeftTime != -1){
			synDateLeft.setVisibility(View.VISIBLE);
			Date lastDate = new Date(lastSyncLeftTime);
			// Whole days are truncated: a sync 60 hours ago gives 216,000,000 / 86,400,000 = 2
			// days. Under a day, only the clock time is shown.
			if(now.getTime() - lastSyncLeftTime >= H24){
				//大于一天的处理
				synDateLeft.setText("上次同步" + (now.getTime() - lastDate.getTime()) / H24 + "天前");
			} else {
				// The pattern puts a dash between the date and time parts, so split[1] is the
				// "HH:mm" part, e.g. "14:05".
				String[] split = format.format(lastDate).split("-");
				synDateLeft.setText("上次同步" + split[1]);
			}
		}
		// Same rule as the left side, applied to the time stored under the right key.
		if(lastSyncRightTime != -1){
			synDateRight.setVisibility(View.VISIBLE);
			Date lastDate = new Date(lastSyncRightTime);
			if(now.getTime() - lastSyncRightTime >= H24){
				//大于一天的处理
				synDateRight.setText("上次同步" + (now.getTime() - lastDate.getTime()) / H24 + "天前");
			} else {
				String[] split = format.format(lastDate).split("-");
				synDateRight.setText("上次同步" + split[1]);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration errors are caught so the refresh timer below still starts.
		try {
			context.registerReceiver(mReceiver, mFilter);
		} catch (Exception e) {
		}
		// Any earlier timer is handed to Kit.stopTimer before a new one replaces the field, so
		// repeated resumes do not keep old timers referenced here.
		Kit.stopTimer(refreshTimer);
		refreshTimer = new Timer();
		// Timer.schedule(task, 1, 5000) first fires after 1 ms and then every 5 seconds on the
		// Timer's own thread, which is why the view work is posted to the UI thread.
		refreshTimer.schedule(new TimerTask() {
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						refreshSamplingLeft();
						refreshSamplingRight();
						refreshCurveChart();
					}
				});
			}
		}, 1, 5000L);
	}

	private void refreshCurveChart() {
		ArrayList<TempDot> leftTempList;
		// A side that has never connected gets an empty list, so nothing from mApp's list is
		// plotted for it.
		if(isConnectedLeft == true){
			//如果左侧曾经连接过，取左侧数据集合
			leftTempList = (ArrayList<TempDot>) mApp.leftList.clone();
		} else {
			//如果没有连接，取空集合
			leftTempList = new ArrayList<TempDot>();
		}
		ArrayList<TempDot> rightTempList;
		if(isConnectedRight == true){
			rightTempList = (ArrayList<TempDot>) mApp.rightList.clone();
		} else {
			rightTempList = new ArrayList<TempDot>();
		}
		// The chart receives clones of mApp's lists rather than the lists themselves, and a
		// garbage collection is then requested on every 5-second tick.
		curveChartLite.setChartData(leftTempList, rightTempList);
		System.gc();
	}

	/**
	 * Works out the left status through a fixed order of checks: no stored MAC gives "unbind", a
	 * MAC but no "Thermometer_L" device gives "scan", a known but unconnected device gives
	 * "connecting" or "disconnect", and a connected one gives "connect" plus its latest reading.
	 * Temperature and humidity stay at the empty placeholders unless the device is connected.
	 */
	private void refreshSamplingLeft() {
		String tip = device_status_scan;
		String tempvalue = temp_value_empty;
		String tempextra = temp_extra_empty;
		boolean battery = false;
		boolean showStatus = true;
		
		String left = mApp.getLeftDeviceMac();
		if (!TextUtils.isEmpty(left)) {
			//如果左侧监护mac地址不为空
			DeviceInfo deviceInfo = mApp.findDevice("Thermometer_L");
			if (deviceInfo != null) {
				if (deviceInfo.isConnected()) {
					isConnectedLeft = true;
					// While a connected device is still downloading, showStatus is false and the
					// status text is not overwritten, so the percentage set by
					// refreshDownloadStatus stays visible.
					showStatus = deviceInfo.isDataDownloaded();
					tip = device_status_connect;
					//查询左侧数据 给tempvalue,tempextra赋值
					TempDot lastDot = mApp.getLastDotByLeftSide();
					tempvalue = lastDot.getTemp();
					// temp_extra_format receives the humidity of the latest left dot; the battery
					// notice is shown only for a connected device that reports low battery.
					tempextra = String.format(temp_extra_format, lastDot.getHumidity());
					battery = deviceInfo.isLowBattery();
				} else {
					if (deviceInfo.isConnecting()) {
						tip = device_status_connecting;
					} else {
						tip = device_status_disconnect;
					}
				}
			} else {
				tip = device_status_scan;
			}

		} else {
			tip = device_status_unbind;
		}
		tvTempValueLeft.setText(tempvalue);
		tvExtraLeft.setText(tempextra);
		if (battery) {
			tvBatteryLeft.setVisibility(View.VISIBLE);
		} else {
			tvBatteryLeft.setVisibility(View.GONE);
		}
		//状态
		if (showStatus) {
			tvStatusLeft.setText(tip);
		}
	}

	/**
	 * Mirrors refreshSamplingLeft for "Thermometer_R" and the right-side views, including leaving
	 * the status text alone while a connected device is still downloading.
	 */
	private void refreshSamplingRight() {
		String tip = device_status_scan;
		String tempvalue = temp_value_empty;
		String tempextra = temp_extra_empty;
		boolean battery = false;
		boolean showStatus = true;

		String right = mApp.getRightDeviceMac();
		if (!TextUtils.isEmpty(right)) {
			DeviceInfo deviceInfo = mApp.findDevice("Thermometer_R");
			if (deviceInfo != null) {
				if (deviceInfo.isConnected()) {
					isConnectedRight = true;
					showStatus = deviceInfo.isDataDownloaded();
					tip = device_status_connect;
					TempDot lastDot = mApp.getLastDotByRightSide();
					tempvalue = lastDot.getTemp();
					tempextra = String.format(temp_extra_format, lastDot.getHumidity());
					battery = deviceInfo.isLowBattery();
				} else {
					if (deviceInfo.isConnecting()) {
						tip = device_status_connecting;
					} else {
						tip = device_status_disconnect;
					}
				}

			} else {
				tip = device_status_scan;
			}
		} else {
			tip = device_status_unbind;
		}
		tvTempValueRight.setText(tempvalue);
		tvExtraRight.setText(tempextra);
		if (battery) {
			tvBatteryRight.setVisibility(View.VISIBLE);
		} else {
			tvBatteryRight.setVisibility(View.GONE);
		}
		//状态
		if (showStatus) {
			tvStatusRight.setText(tip);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping the timer and unregistering here pairs with onResume, so no refresh or
		// broadcast updates the views while the fragment is paused.
		Kit.stopTimer(refreshTimer);
		try {
			context.unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
	} 

	/**
	 * Any mode value other than pectoral is shown with the pelmatic texts and images.
	 */
	private void refreshViewByMode(int mode) {
		if (mode == Settings.SamplingMode_Pectoral.intValue()) {
			//胸部模式
			tvChangeMode.setText(R.string.temp_mode_pectoral);
			tvModeTips.setText(R.string.temp_mode_pectoral_tips);
			tvSamplingMoniterTips.setText(R.string.temp_mode_pectoral_tips2);
			ivSamplingModeLeft.setImageResource(R.drawable.bg_breast_left);
			ivSamplingModeRight.setImageResource(R.drawable.bg_breast_right);
		} else {
			//触发模式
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
	 * Toggles the mode list; both the mode text and the mode icon open and close it.
	 */
	private void showChangeMode() {
		if(llModeList.getVisibility() == View.VISIBLE){
			llModeList.setVisibility(View.GONE);
		} else {
			llModeList.setVisibility(View.VISIBLE);
		}
	}
	
	@Click
	void tvMode2Breast(){
		setSamplingMode(Settings.SamplingMode_Pectoral);
		// The list is hidden whether or not setSamplingMode goes on to ask for a switch.
		llModeList.setVisibility(View.GONE);
	}

	/**
	 * Does nothing when toMode is already the current mode. Otherwise it refuses unless both
	 * thermometers are connected, and on the user's confirmation it only resets the handshake
	 * state and starts a download; the mode itself changes later, in showChangeModeConfirmDialog.
	 */
	private void setSamplingMode(final int toMode) {
		//判断当前值是否和要设置的值相同，如果不同，给出提示
		int mode = mApp.getSamplingMode();
		if(mode != toMode){
			//如果两边设备没有同时开启
			boolean connectedLeftRight = false;
			if(isDeviceConnected("Thermometer_L") && isDeviceConnected("Thermometer_R")){
				connectedLeftRight = true;
			}
			if(connectedLeftRight == false){//两侧设备未同时连接，直接给出提示
				DialogUtils.showConfirmDialog(context, "切换模式需要两个设备同时保持连接的状态。", false, null);
			} else {//两侧都有设备，要进行下载确认框的显示
				DialogUtils.showConfirmDialog(context, "切换监测模式，需要同步数据，\n" +
						"请保持设备连接。并开始同步数据。\n" +
						"当同步完成会提醒您是否切换监测模式", true,
						new ConfirmCallBack() {
							@Override
							public void onConfirm() {
								//清空列表
								downloadFinishDevice.clear();
								downloadFinishWaiting = true;//下载完成后才显示确认框
								changeModeConfirmDialogShowing = false;
								// The target has to be stored because the step that applies it
								// runs from a later broadcast, after this callback has returned.
								selectedSamplingMode = toMode;
								mApp.startDataDownload();
							}

							@Override
							public void onCancel() {
								
							}
						});
			}
		}
	}
	
	/**
	 * A device that mApp cannot find counts as not connected.
	 */
	private boolean isDeviceConnected(String device) {
		DeviceInfo deviceInfo = mApp.findDevice(device);
		if(deviceInfo != null){
			return deviceInfo.isConnected();
		} else {
			return false;
		}
	}
	
	@Click
	void tvMode2Sleep(){
		setSamplingMode(Settings.SamplingMode_Pelmatic);
		llModeList.setVisibility(View.GONE);
	}
	
	/**
	 * 历史回顾（跳转到胸部/触发切换）
	 */
	@Click
	void ibShowHistory() {
		// The history screen that opens follows the current mode, and any non-pectoral mode goes
		// to the pelmatic history.
		if (mApp.getSamplingMode() == Settings.SamplingMode_Pectoral.intValue()) {
			// 进入胸部时模式历史数据
			SamplingPectoralHistoryActivity_.intent(context).start();
		} else {
			// 进入触发式模式历史数据
			SamplingPelmaticHistoryActivity_.intent(context).start();
		}
	}

	/**
	 * Created together with the fragment, so it already exists when onResume registers it.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String name = intent.getStringExtra(BluetoothDeviceHandler.EXTRA_NAME);
			// A missing EXTRA_DATA reads as 0; mApp turns the raw value into a percentage for the
			// named device.
			int data = intent.getIntExtra(BluetoothDeviceHandler.EXTRA_DATA, 0);
			if (BluetoothDeviceHandler.ACTION_GATT_READHISTORYDATA.equals(action)) {
				int percent = mApp.getHistoryDataPercent(name, data);
				refreshDownloadStatus(name, percent);
			} else if (BluetoothDeviceHandler.ACTION_GATT_READHISTORYDATAFINISHED.equals(action)) {
				// On completion the handshake is updated first, then the finishing side's sync
				// time is stored and both sync labels are recomputed; names other than the two
				// thermometers store no time.
				Log.e("【mReceiver " + name + "】","ACTION_GATT_READHISTORYDATAFINISHED");
				refreshDownloadFinish(name);
				if("Thermometer_L".equals(name)){
					shareData.setKeyValue(SYN_LEFT_DATE, new Date().getTime());
				}
				if("Thermometer_R".equals(name)){
					shareData.setKeyValue(SYN_RIGHT_DATE, new Date().getTime());
				}
				initSynDate();
			}
		}
	};
	
	/**
	 * 下载完成状态刷新
	 * @param deviceName
	 */
	private void refreshDownloadFinish(final String deviceName){
		// Runs on the UI thread, so the list and flags are only changed there. Completions outside
		// a pending switch are ignored. Within one, duplicates are skipped: L, then L again, then
		// R gives a size of 2, which clears the list, stops waiting and shows the final dialog.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(downloadFinishWaiting){//当前正在历史下载的过程中
					if(!downloadFinishDevice.contains(deviceName)){
						downloadFinishDevice.add(deviceName);
					}
					if(downloadFinishDevice.size() == 2){//两个设备的离线数据都已经同步成功
						downloadFinishDevice.clear();//清空集合
						downloadFinishWaiting = false;
						//下载完成,对话框显示
						showChangeModeConfirmDialog();
					}
				}
			}
		});
	}
	
	/**
	 * On confirmation the stored target is applied: the mode is saved in mApp, instant sampling
	 * data is cleared, and the views are redrawn from the mode read back from mApp.
	 */
	private synchronized void showChangeModeConfirmDialog(){
		if(changeModeConfirmDialogShowing == false){
			changeModeConfirmDialogShowing = true;
			//选择的模式
			String changeModeName = "";
			if(selectedSamplingMode == Settings.SamplingMode_Pectoral.intValue()){
				//胸部
				changeModeName = context.getString(R.string.temp_mode_pectoral);
			} else {
				//触发
				changeModeName = context.getString(R.string.temp_mode_pelmatic);
			}
			DialogUtils.showConfirmDialog(context, "已同步完数据，并可以进入" + changeModeName, true,
					new ConfirmCallBack() {
						@Override
						public void onConfirm() {
							mApp.setSamplingMode(selectedSamplingMode);
							mApp.clearInstantSamplingData();
							refreshViewByMode(mApp.getSamplingMode());
						}
						@Override
						public void onCancel() {
						}
					});
		}
	}
	
	/**
	 * 刷新下载状态
	 * @param name
	 * @param percent
	 */
	protected void refreshDownloadStatus(final String name, final int percent) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The percentage is passed as a string, so 42 fills device_download_format with
				// "42"; a name other than the two thermometers changes no text.
				String status = String.format(device_download_format,
						String.valueOf(percent));
				if ("Thermometer_L".equals(name)) {
					tvStatusLeft.setText(status);
				} else if ("Thermometer_R".equals(name)) {
					tvStatusRight.setText(status);
				}
			}
		});
	}
	
	/**
	 * Each tap shows the next guide image; the tap after the last image hides the guide, calls
	 * optBottomTab(true) and stores "Guide_MyTemp" as false so the guide is not shown again.
	 */
	@Click
	public void ivGuide() {
		guiIndex++;
		if (guiIndex >= guidS.length) {
			mActivity.optBottomTab(true);
			ivGuide.setVisibility(View.GONE);
			SettingShareData.getInstance(mApp).setKeyValue("Guide_MyTemp", false);
		} else {
			ivGuide.setImageResource(guidS[guiIndex]);
		}
	}
}
