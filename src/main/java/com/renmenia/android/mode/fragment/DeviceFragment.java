/*
 * Shows whether the left and right thermometers are bound and connected, runs a timed BLE scan
 * that connects them, and cycles a fading help carousel. initViews registers the broadcast
 * receiver and either opens the connection guide or starts btnConnectDevice, which rebuilds the
 * bound MAC list, starts the scan, shows a countdown and schedules the scan's end. Scan results go
 * through scannedValidDevice, which connects bound devices at once. When the scan ends,
 * connectScannedDevice connects the strongest device per side still unbound, then refreshes the
 * labels. isScanning, the two result maps and the bound-device fields are shared between these
 * steps and are reset at each scan start.
 */
package com.renmenia.android.mode.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.bluetooth.BluetoothDeviceInfo;
import com.renmenia.android.bluetooth.BluetoothManagerUtils;
import com.renmenia.android.bluetooth.DeviceInfo;
import com.renmenia.android.bluetooth.IConnectState;
import com.renmenia.android.mode.activity.DeviceInfoActivity_;
import com.renmenia.android.mode.activity.FirmwareUpdateActivity;
import com.renmenia.android.mode.activity.UserHelpActivity_;
import com.renmenia.android.mode.base.BaseFragment;
import com.renmenia.android.mode.data.DeviceTag;
import com.renmenia.android.mode.interfaces.ILeftButton;
import com.renmenia.android.utils.Kit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

/**
 * 设备连接
 */
@SuppressLint("NewApi")
@EFragment(R.layout.fragment_device)
public class DeviceFragment extends BaseFragment implements ILeftButton {

	/**
	 * Hides both left-side title texts with INVISIBLE, so they keep their layout space.
	 */
	@Override
	public void inVokeLeft(TextView left, TextView leftSecond) {
		left.setVisibility(View.INVISIBLE);
		leftSecond.setVisibility(View.INVISIBLE);
	}

	/**
	 * Created with the fragment, so it runs posts on the looper of the thread that builds the
	 * fragment; the receiver, test timer and scan steps all post through it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Set by btnConnectDevice and cleared one second after the scan stops; while true,
	 * refreshDeviceStatus shows sides not yet found as scanning and leaves the button's visibility
	 * alone.
	 */
	private boolean isScanning = false;
	/**
	 * Used both as the scan length in delayStopScanDevice and as the countdown start in
	 * updateScanUI, so the countdown runs from 10 down to 0 while the scan lasts.
	 */
	private int scanTime = 10000;
	/** 待绑定序列号 */
	private ArrayList<String> bondDeviceMacList = new ArrayList<String>();
	/** 左右体温计设备 */
	private TreeMap<String, BluetoothDeviceInfo> leftDeviceInfoMap = new TreeMap<String, BluetoothDeviceInfo>();
	/**
	 * Both maps are keyed by MAC address, so a device seen again during a scan replaces its entry
	 * with the newest RSSI; TreeMap keeps the keys in ascending order.
	 */
	private TreeMap<String, BluetoothDeviceInfo> rightDeviceInfoMap = new TreeMap<String, BluetoothDeviceInfo>();
	/** 待绑定设备 */
	private BluetoothDevice leftBondDevice = null, rightBondDevice = null;
	/** 设备名称和状态信息 */
	private String device_status_unbind = "";// 未绑定
	private String device_status_scan = "";// 扫描中
	private String device_status_disconnect = "";// 未连接
	private String device_status_connecting = "";// 连接中
	private String device_status_connect = "";// 已连接
	/** 设备扫描 callback */
	private BluetoothAdapter.LeScanCallback mScanCallback;

	/**
	 * AndroidAnnotations binds these fields to views whose ids match the field names; they are
	 * only usable from initViews onwards.
	 */
	@ViewById
	RelativeLayout rlMyWener;
	@ViewById
	TextView tvConnectHelp, tvHelloName, tvRightDeviceStatus, tvLeftDeviceStatus, tvPaireFinish;
	@ViewById
	LinearLayout llConnecting, pointLayout;
	@ViewById
	Button btnConnectDevice;
	@ViewById
	TextView tvConnecting, lunboHintTv;
	@ViewById
	ImageView ivLoading2;
	@ViewById
	ViewPager viewPager;

	/** 扫描时间计算 */
	private volatile int scanCount;
	/**
	 * Holds the help carousel's current fade timer; startHelpAnimTime replaces it on each page
	 * change and onDestroy stops it.
	 */
	private Timer animTimer;

	@AfterViews
	public void initViews() {
		device_status_unbind = getString(R.string.device_status_unbind);// 未绑定
		device_status_scan = getString(R.string.device_status_scan);// 扫描中
		device_status_disconnect = getString(R.string.device_status_disconnect);// 未连接
		device_status_connecting = getString(R.string.device_status_connecting);// 连接中
		device_status_connect = getString(R.string.device_status_connect);// 已连接
		// The connect button and both greeting texts are passed with the root layout to
		// mApp.setTextFace.
		ArrayList<Integer> idList = new ArrayList<Integer>();
		idList.add(btnConnectDevice.getId());
		idList.add(R.id.tvHelloName);
		idList.add(R.id.tvHello);// 你好

		mApp.setTextFace(rlMyWener, idList);
		Kit.addUnderLine(tvConnectHelp);
		// The greeting gets a full-width comma and the real name only when a user and name are
		// known; otherwise it stays blank.
		if (mApp.userInfo == null || TextUtils.isEmpty(mApp.userInfo.userRealname)) {
			tvHelloName.setText("");
		} else {
			tvHelloName.setText("，" + mApp.userInfo.userRealname);
		}
		// In debug mode the app version check is skipped and queued test messages are shown as
		// toasts instead.
		if (!MyConstants.isDebugMode) {
			mApp.checkAppVersion(context);// 检查app版本
		} else {
			startTestTimer();
		}

		initHelpView();// 设置帮助图片

		// Connection-state broadcasts refresh the labels, and the firmware-update broadcast
		// triggers the next firmware check.
		IntentFilter mFilter = new IntentFilter(IConnectState.CONNECT_ACTION);
		mFilter.addAction(FirmwareUpdateActivity.Action_FirmwareUpdateFinished);
		mActivity.registerReceiver(mReceiver, mFilter);
		// The first time, the connection guide opens instead of a scan; after that, each fragment
		// start scans straight away.
		if (!mApp.isGuidedDeviceConnect()) {// 连接设备向导
			mActivity.showGuideDeviceConnectActivity();
		} else {
			btnConnectDevice();
		}
		// btnConnectDevice asks to enable Bluetooth itself, so only the guide's path asks here.
		if (!mApp.isGuidedDeviceConnect() && !BluetoothManagerUtils.getInstance().isEnable()) {// 没打开蓝牙
			showDialogOpenBle();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Labels are rebuilt on resume so that changes made while the fragment was hidden show up.
		refreshDeviceStatus();// 刷新设备状态
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver was registered in initViews and is unregistered here, together with the
		// test timer, the help-page timer and what a scan leaves running: the BLE scan, the
		// countdown loop and the posts that would touch the destroyed views.
		Kit.stopTimer(testTimer);
		Kit.stopTimer(animTimer);
		BluetoothManagerUtils.getInstance().stopScan(mScanCallback);
		// The countdown thread tests scanCount >= 0 after each sleep; -1 ends its loop at the next
		// check.
		scanCount = -1;
		uiHandler.removeCallbacksAndMessages(null);
		mHandler.removeCallbacksAndMessages(null);
		context.unregisterReceiver(mReceiver);
	}

	/** 帮助轮播文字和图片 */
	int[] helpTextArray = new int[] { R.string.device_connect_help1, R.string.device_connect_help2,
			R.string.device_connect_help3, R.string.device_connect_help4, R.string.device_connect_help5 };
	int[] helpImageArray = new int[] { R.drawable.l_1_03, R.drawable.l_2_03, R.drawable.l_3_03, R.drawable.l_4_03,
			R.drawable.l_5_03 };
	/** 将要被循环显示的图片的View */
	ImageView[] lViews = new ImageView[helpImageArray.length];

	/**
	 * One ImageView is built per drawable and reused by the adapter for its page.
	 */
	private void initHelpView() {
		for (int i = 0; i < helpImageArray.length; i++) {
			ImageView imageView = new ImageView(mActivity);
			imageView.setImageResource(helpImageArray[i]);
			lViews[i] = imageView;
		}
		// A limit of 5 with five pages keeps every page attached, so each prebuilt view is added
		// to the pager once and not removed while swiping.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(new MyPagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Each selected page restarts the fade on its own image and syncs the hint text
				// and dot.
				startHelpAnimTime(lViews[position]);
				lunboHintTv.setText(helpTextArray[position]);
				changePoint(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Page 0 is shown without an onPageSelected call, so its text, fade and dot are set here.
		lunboHintTv.setText(helpTextArray[0]);
		startHelpAnimTime(lViews[0]);
		changePoint(0);

	}

	/** 点点 */
	private void changePoint(int index) {
		// Expects one ImageView child per page; only the child at index gets the highlighted dot,
		// all others the plain one.
		for (int i = 0; i < pointLayout.getChildCount(); i++) {
			ImageView point = (ImageView) pointLayout.getChildAt(i);
			if (index == i) {
				point.setImageResource(R.drawable.x1_05);
			} else {
				point.setImageResource(R.drawable.x1_03);
			}
		}
	}

	/**
	 * Each page's key object is its prebuilt view itself, which is why isViewFromObject is a plain
	 * identity check.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return lViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(lViews[position]);
			return lViews[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Shared between the timer thread, which changes it, and the UI runnables that read it for
	 * alpha.
	 */
	float fadeTick = 0;
	boolean fadingIn = true;

	/**
	 * Any running fade timer is cancelled first, then the count is reset and the image hidden, so
	 * each page starts fully transparent.
	 */
	private void startHelpAnimTime(final ImageView imageView) {
		if (animTimer != null) {
			animTimer.cancel();
			animTimer = null;
		}
		fadingIn = true;
		fadeTick = 0;
		imageView.setAlpha(0f);
		// The task stops its own timer, never a newer one a swipe has started since.
		final Timer timer = animTimer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (fadingIn) {
					fadeTick++;
				} else {
					fadeTick--;
				}
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						// One tick every 100 ms moves fadeTick by 1, so alpha changes by 1/30 per
						// tick and reaches 1.0 at fadeTick = 30, after 3 s. fadeTick keeps climbing
						// to 60, which is 6 s, then counts back down.
						imageView.setAlpha(0.033333334f * fadeTick);
					}
				});
				// Each tick moves the count by 1: it climbs from 0 to 60 over 6 s, then falls back
				// to 0 over another 6 s, so a page lasts about 12 s before the pager advances.
				if (fadeTick >= 60) { // 6秒完成
					fadingIn = false;
				} else if (fadeTick <= 0) {
					fadingIn = true;
					Kit.stopTimer(timer);
					mActivity.runOnUiThread(new Runnable() {// 切换到下一页
								public void run() {
									int index = viewPager.getCurrentItem();
									// Wraps to the first page after the last; with five attached
									// pages, index 4 gives 4 + 1 >= 5, so index becomes 0, and the
									// new page's onPageSelected starts its own fade.
									if (index + 1 >= viewPager.getChildCount()) {
										index = 0;
									} else
										index = index + 1;
									viewPager.setCurrentItem(index, true);
								}
							});
				}
			}
		}, 0, 100);
	}

	private Timer testTimer = null;

	/**
	 * Every second the head of mApp.testInfoList is shown as a long toast and removed, so queued
	 * messages appear one per second on mHandler's thread.
	 */
	private void startTestTimer() {
		testTimer = new Timer();
		testTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mApp.testInfoList.size() > 0) {
							Toast.makeText(mActivity, mApp.testInfoList.get(0), Toast.LENGTH_LONG).show();
							mApp.testInfoList.remove(0);
						}
					}
				});
			}
		}, 1, 1000);
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(FirmwareUpdateActivity.Action_FirmwareUpdateFinished)) {
				// 固件升级完成广播
				boolean isCancel = intent.getBooleanExtra(FirmwareUpdateActivity.Extra_IsCancelUpdate, true);
				if (!isCancel) {
					onFirmwareUpdateFinished();
				} else {
					mApp.setLowFrequency();// 设回低频率刷新
				}
			} else {
				// Any other action (the connection-state broadcast) refreshes the labels through
				// mHandler rather than inside onReceive.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						refreshDeviceStatus();
					}
				});
			}
		}
	};

	/**
	 * 刷新设备状态显示
	 */
	private synchronized void refreshDeviceStatus() {
		// Posted refreshes can arrive after the fragment is detached; getString would throw then,
		// so the method returns early.
		if (isAdded() == false) {
			Log.e("【refreshDeviceStatus】", "isAdded = false");
			return;
		}
		String status;
		int deviceCount = 0;
		// 左体温计
		String leftDeviceMac = mApp.getLeftDeviceMac();
		if (!TextUtils.isEmpty(leftDeviceMac)) {
			DeviceInfo leftDeviceInfo = mApp.findDevice("Thermometer_L");
			if (leftDeviceInfo != null) {
				// deviceCount counts the sides that mApp.findDevice returns, whether they are
				// connected or not.
				deviceCount++;
				if (leftDeviceInfo.isConnected()) {
					status = device_status_connect;
				} else if (leftDeviceInfo.isConnecting()) {
					status = device_status_connecting;
				} else {
					status = device_status_disconnect;
				}
			} else {
				if (isScanning) {
					status = device_status_scan;
				} else {
					status = device_status_disconnect;
				}
			}
			tvLeftDeviceStatus.setText(getString(R.string.device_left) + status);
		} else {
			tvLeftDeviceStatus.setText(getString(R.string.device_left) + device_status_unbind);

		}
		// 右体温计
		String rightDeviceMac = mApp.getRightDeviceMac();
		if (!TextUtils.isEmpty(rightDeviceMac)) {
			DeviceInfo rightDeviceInfo = mApp.findDevice("Thermometer_R");
			if (rightDeviceInfo != null) {
				deviceCount++;
				if (rightDeviceInfo.isConnected()) {
					status = device_status_connect;
				} else if (rightDeviceInfo.isConnecting()) {
					status = device_status_connecting;
				} else {
					status = device_status_disconnect;
				}
			} else {
				if (isScanning) {
					status = device_status_scan;
				} else {
					status = device_status_disconnect;
				}
			}
			tvRightDeviceStatus.setText(getString(R.string.device_right) + status);
		} else {
			tvRightDeviceStatus.setText(getString(R.string.device_right) + device_status_unbind);
		}
		// During a scan the button stays hidden as updateScanUI left it; afterwards, two known
		// sides show the paired text, otherwise the button and help link return.
		if (!isScanning) {
			if (deviceCount == 2) {
				btnConnectDevice.setVisibility(View.INVISIBLE);
				tvConnectHelp.setVisibility(View.INVISIBLE);
				tvPaireFinish.setVisibility(View.VISIBLE);
			} else {
				btnConnectDevice.setVisibility(View.VISIBLE);
				tvConnectHelp.setVisibility(View.VISIBLE);
				tvPaireFinish.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Click
	void ibDeviceHelp() {
		UserHelpActivity_.intent(this).start();
	}

	@Click
	void tvLeftDeviceStatus() {
		// A disconnected side is connected again by its saved MAC, and the label shows connecting.
		if (tvLeftDeviceStatus.getText().toString().contains(device_status_disconnect) && mApp.mBluetoothService != null) {
			tvLeftDeviceStatus.setText(getString(R.string.device_left) + device_status_connecting);
			mApp.mBluetoothService.connectDevice(mActivity, new DeviceTag("Thermometer_L", mApp.getLeftDeviceMac()));
		}
	}

	@Click
	void tvRightDeviceStatus() {
		// Mirrors the left side: a disconnected label reconnects the right thermometer by its
		// saved MAC and shows connecting at once.
		if (tvRightDeviceStatus.getText().toString().contains(device_status_disconnect) && mApp.mBluetoothService != null) {
			tvRightDeviceStatus.setText(getString(R.string.device_right) + device_status_connecting);
			mApp.mBluetoothService.connectDevice(mActivity, new DeviceTag("Thermometer_R", mApp.getRightDeviceMac()));
		}
	}

	/**
	 * 打开设备信息
	 */
	@Click
	public void tvDeviceInfo() {
		DeviceInfoActivity_.intent(this).start();
	}

	private void showDialogOpenBle() {
		Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Asks the system to turn Bluetooth on, with request code 1.
		startActivityForResult(mIntent, 1);
	}

	/**
	 * After one thermometer's firmware update finishes, the other side's firmware is checked next:
	 * a finished left device leads to the right check, and the reverse.
	 */
	private void onFirmwareUpdateFinished() {
		String deviceName = mApp.oadDeviceName;
		Log.e("【onFirmwareUpdateFinished】", "oadDeviceName:" + deviceName);
		if (!TextUtils.isEmpty(deviceName)) {
			if (deviceName.equals("Thermometer_L")) {
				mApp.checkFirmwareRight(false);
			} else if (deviceName.equals("Thermometer_R")) {
				mApp.checkFirmwareLeft(false);
			}
		}
	}

	@Click
	void tvConnectHelp() {// 连接帮助
		mActivity.showHelpDeviceConnectActivity();
	}

	/**
	 * 更新左右已绑定设备列表
	 */
	private void updateBondDeviceMacList() {
		// Rebuilt from the saved MACs at every scan start, so scannedValidDevice can recognise
		// bound devices as soon as they appear.
		bondDeviceMacList.clear();

		String leftDeviceMac = mApp.getLeftDeviceMac();
		if (!TextUtils.isEmpty(leftDeviceMac)) {
			bondDeviceMacList.add(leftDeviceMac);
		}
		String rightDeviceMac = mApp.getRightDeviceMac();
		if (!TextUtils.isEmpty(rightDeviceMac)) {
			bondDeviceMacList.add(rightDeviceMac);
		}
	}

	@Click
	public void btnConnectDevice() {
		// Bluetooth must be on and the service present before scanning; either failure leaves
		// isScanning false and the layout unchanged.
		if (!BluetoothManagerUtils.getInstance().isEnable()) {
			showDialogOpenBle();
			Log.e("btnConnectDevice", "Bluetooth is closed");
		} else if (mApp.mBluetoothService == null) {
			showToastForBServiceNull();
			Log.e("btnConnectDevice", "mBluetoothService is null");
		} else {
			isScanning = true;
			updateBondDeviceMacList();
			scanDevice();
			updateScanUI();
			delayStopScanDevice();
		}
	}

	/**
	 * 更新扫描ui
	 */
	private void updateScanUI() {
		btnConnectDevice.setVisibility(View.INVISIBLE);
		tvConnectHelp.setVisibility(View.INVISIBLE);
		llConnecting.setVisibility(View.VISIBLE);
		ivLoading2.startAnimation(AnimationUtils.loadAnimation(context, R.anim.progress_login));

		// The countdown thread sends one message per second: with scanTime 10000 it sends 11
		// messages, for counts 10000 down to 0, then ends.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					scanCount = scanTime;
					while (scanCount >= 0) {
						Message msg = new Message();
						msg.what = 1;
						uiHandler.sendMessage(msg);
						Thread.sleep(1000);
						scanCount -= 1000;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// scanCount is read when the message is handled, so the text shows the current whole
			// seconds left, e.g. 7000 shows 7.
			tvConnecting.setText(mApp.getResources().getString(R.string.device_connecting) + (scanCount / 1000));
		};
	};

	/**
	 * 延时停止设备扫描
	 */
	private void delayStopScanDevice() {
		// After scanTime ms the scan is stopped and the collected results are used for connecting,
		// unless the service has gone away.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				BluetoothManagerUtils.getInstance().stopScan(mScanCallback);
				if (mApp.mBluetoothService == null) {
					showToastForBServiceNull();
				} else {
					connectScannedDevice();
				}
			}
		}, scanTime);
	}

	/**
	 * 扫描BLE设备
	 */
	private void scanDevice() {
		leftDeviceInfoMap.clear();
		rightDeviceInfoMap.clear();
		leftBondDevice = null;
		rightBondDevice = null;
		Log.e("scanDevice", "begin");
		BluetoothManagerUtils.getInstance().scanBleDevice(null, mScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				// Only results with |rssi| under 95 count, so -94 is kept and -95 dropped; devices
				// with no name or a filtered name are ignored.
				if (Math.abs(rssi) < 95) {
					String name = device.getName();
					// 过滤无效设备名
					if (Kit.isNullOrEmpty(name) || Kit.isFilteredName(name)) {
						return;
					} else {
						scannedValidDevice(rssi, name, device);
					}
				}
			}
		});
	}

	/**
	 * 加入有效设备
	 */
	private void scannedValidDevice(int rssi, String deviceName, BluetoothDevice device) {
		BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
		deviceInfo.setBluetoothDevice(device);
		deviceInfo.setRssi(rssi);
		String address = device.getAddress();
		// The advertised name picks the side; a bound MAC connects at the first sighting, and the
		// non-null bound field stops it reconnecting on later results of the same scan.
		if ("Thermometer_L".equals(deviceName)) {// 左
			leftDeviceInfoMap.put(address, deviceInfo);
			if (bondDeviceMacList.contains(address) && leftBondDevice == null) {
				leftBondDevice = device;
				connectDevice(leftBondDevice);
			}
		} else if ("Thermometer_R".equals(deviceName)) {// 右
			rightDeviceInfoMap.put(address, deviceInfo);
			if (bondDeviceMacList.contains(address) && rightBondDevice == null) {
				rightBondDevice = device;
				connectDevice(rightBondDevice);
			}
		}
	}

	/**
	 * 遍历已扫描设备列表，连接指定设备
	 */
	private void connectScannedDevice() {
		try {
			BluetoothManagerUtils.getInstance().stopScan(mScanCallback);// 先停止扫描
			Log.e("scanDevice", "end");
			// The UI reset and fallback connections run one second after the scan is stopped.
			mHandler.postDelayed(new Runnable() {// 延时1秒后连接信号最好的设备
						@Override
						public void run() {
							isScanning = false;
							llConnecting.setVisibility(View.INVISIBLE);
							ivLoading2.setAnimation(null);
							// The strongest device of a side is connected only when no bound
							// device of that side was seen.
							if (leftBondDevice == null && leftDeviceInfoMap.size() > 0) {
								connectDevice(getHighRssiDevice(leftDeviceInfoMap));
							}
							if (rightBondDevice == null && rightDeviceInfoMap.size() > 0) {
								connectDevice(getHighRssiDevice(rightDeviceInfoMap));
							}
							refreshDeviceStatus();
						}
					}, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取信号好的设备
	 */
	private BluetoothDevice getHighRssiDevice(TreeMap<String, BluetoothDeviceInfo> deviceInfoMap) {
		// Picks the entry with the largest RSSI, i.e. the one closest to zero: of -60 and -80, -60
		// wins; on equal RSSI the lower address stays, since TreeMap iterates in ascending order.
		// Callers only pass non-empty maps, because result would be null otherwise.
		BluetoothDeviceInfo result = null;
		for (Iterator<String> it = deviceInfoMap.keySet().iterator(); it.hasNext();) {
			String address = it.next();
			BluetoothDeviceInfo deviceInfo = deviceInfoMap.get(address);
			if (result == null) {
				result = deviceInfo;
			} else {
				if (result.getRssi() < deviceInfo.getRssi()) {
					result = deviceInfo;
				}
			}
		}
		return result.getBluetoothDevice();
	}

	/**
	 * 连接到蓝牙设备
	 */
	private void connectDevice(BluetoothDevice device) {
		// The name decides the left or right tag; a device already connected under that name is
		// left alone, otherwise it is saved, the alert time reset and the service asked to
		// connect.
		String deviceName = device.getName();
		if (!mApp.checkDeviceConnected(deviceName)) {// 避免重复连接
			mApp.saveDeviceInfo(device);// 保存表示这可能是有效设备，如果一直连不到设备状态显示未连接，否则显示连接中
			mApp.resetLatestAlertTime();
			mApp.mBluetoothService.connectDevice(mActivity, new DeviceTag(deviceName, device.getAddress()));
		}

	}
}
