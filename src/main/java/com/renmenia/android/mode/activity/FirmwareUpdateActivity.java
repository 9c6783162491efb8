/*
 * Downloads a firmware image over HTTP, checks it, and writes it block by block to a BLE device
 * through a GATT service with two characteristics: identify and block. initAfterViews fires a
 * start-button click; onStart then runs a download thread (loadFileByUrl), which checks the file,
 * parses its header and clicks again, so the next onStart goes to prepareProgramming. After a wait
 * counted by the Handler, startProgramming sends the header and starts OadTask. OadTask calls
 * correctBlock and programBlock on its own thread until the volatile mProgramming flag is cleared.
 * Device notifications arrive through mGattUpdateReceiver, and the progress bar runs from 0-5% for
 * the download, then 5-15% for the wait, then scaled block progress.
 */
package com.renmenia.android.mode.activity;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.bluetooth.BluetoothDeviceHandler;
import com.renmenia.android.bluetooth.DeviceInfo;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.mode.interfaces.ConfirmCallBack;
import com.renmenia.android.mode.interfaces.ILeftButton;
import com.renmenia.android.mode.net.entity.CheckFirmware;
import com.renmenia.android.utils.CRC16;
import com.renmenia.android.utils.ClsUtils;
import com.renmenia.android.utils.Conversion;
import com.renmenia.android.utils.DialogUtils;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.TitleBarUtils;
import com.renmenia.android.view.RoundProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Fields here are shared by the UI thread, the Handler, the download thread, the preparation
 * thread and the OadTask thread; mProgramming and isDestroy are the stop signals they all poll.
 */
@SuppressWarnings("deprecation")
@EActivity(R.layout.activity_firmwareupdate)
public class FirmwareUpdateActivity extends BaseActivity implements ILeftButton {

	/**
	 * Worker running OadTask; onDestroy polls it through waitThreadStop so the activity waits
	 * briefly for it to end.
	 */
	Thread threadOadTask;
	// Constants - User configurable
	private static final int FILE_BUFFER_SIZE = 0x40000;
	/**
	 * Broadcast sent by finishSelf; Extra_IsCancelUpdate is true on cancel or failure and false
	 * after showFinishDialog's confirm.
	 */
	public static final String Action_FirmwareUpdateFinished = "com.renmenia.bra.FirmwareUpdateFinished";
	public static final String Extra_IsCancelUpdate = "IsCancelUpdate";

	// Constants - Fixed
	private static final String FW_CUSTOM_DIRECTORY = Environment.DIRECTORY_DOWNLOADS;
	/**
	 * Download target inside getFilesDir(), chosen by the device's update image id ("A" picks this
	 * name, anything else the B name).
	 */
	private static final String FW_FILE_A = "SensorTagImgA.bin";
	private static final String FW_FILE_B = "SensorTagImgB.bin";
	/**
	 * ProgInfo.reset divides the header length by this to get the block count, so the header
	 * length counts 4-byte words: len 8000 gives 2000 blocks of 16 bytes, 32000 bytes in all.
	 */
	private static final int HAL_FLASH_WORD_SIZE = 4;
	/**
	 * OadTask sends up to this many blocks per loop pass, and resetBlockCount realigns the resume
	 * point to a multiple of it.
	 */
	private static final int BLOCKS_PER_CONNECTION = 4;// 每次连接传输的块数
	/**
	 * One block packet: 2 bytes of block index, OAD_BLOCK_SIZE (16) data bytes and 2 CRC bytes,
	 * 2+16+2 = 20.
	 */
	private static final int OAD_BUFFER_SIZE = 20;
	/**
	 * The 4-byte uid copied into the identify packet starts at this offset in the file.
	 */
	private static final int OAD_IMG_HDR_SIZE = 8;
	private static final int OAD_BLOCK_SIZE = 16;
	/**
	 * Delay after a successful result before checkOADResult disconnects the device.
	 */
	private static final int RESET_INTERVAL = 2000;
	/**
	 * Length in milliseconds of the wait the preparation thread counts out in 100 ms ticks; the
	 * Handler starts programming when a tick reaches it.
	 */
	private static final int CHANGEFREQUENCYFINISH_INTERVAL = 43000;// 43s延时
	/**
	 * The tick at which the Handler disconnects all devices during the slow-mode wait.
	 */
	private static final int CLOSENOTIFY_INTERVAL = 3000;// 3s延时

	/**
	 * Injected by AndroidAnnotations from the layout before initAfterViews runs.
	 */
	@ViewById
	View rootView;
	@ViewById
	Button btnStart;
	@ViewById
	RoundProgressBar pbProgress;
	@ViewById
	TextView tvLog;
	@ViewById
	TextView tvTitle;
	@ViewById
	View titleBar;

	/**
	 * Supplies the description, latest version, update token and per-side checksums;
	 * downloadFirmwareByDevice and showFinishDialog read it without a null check.
	 */
	@Extra
	CheckFirmware checkFirmware;

	// 快速升级速度参数
	private final int Fast_CorrectBlockSize = 400;// 块序号校正间隔
	/**
	 * With the fast offset of 5, block progress spans 5 to 100: iBlocks/nBlocks*100*0.95+5, so
	 * half the blocks gives 52.5.
	 */
	private final float Fast_BlockPercent = 0.95f;// 进度条放大倍数
	private final int Fast_DownloadPercent = 5;// 进度条偏移值
	private final int Fast_BlockSleep = 10;// 线程延时
	private final int Fast_BlockInterval = 20;// 计时
	// 当前速度参数
	private int CorrectBlockSize = 100;// 块序号校正间隔
	/**
	 * Working values, copied from the fast or slow set by prepareProgramming; the slow set also
	 * ends at 100 (100*0.85+15).
	 */
	private float BlockPercent = 0.85f;// 进度条放大倍数
	private int DownloadPercent = 15;// 进度条偏移值
	private int BlockSleep = 10;// 线程延时
	private int BlockInterval = 20;// 计时

	// 慢速升级速度参数
	private final int Slow_CorrectBlockSize = 100;// 块序号校正间隔
	private final float Slow_BlockPercent = 0.85f;// 进度条放大倍数
	private final int Slow_DownloadPercent = 15;// 进度条偏移值
	private final int Slow_BlockSleep = 50;// 线程延时
	private final int Slow_BlockInterval = 100;// 计时

	DeviceInfo deviceInfo;
	/**
	 * mServiceOk is true only when the OAD service exposes exactly two characteristics; onResume
	 * shows a failure dialog otherwise.
	 */
	private BluetoothGattService mOadService;
	private boolean mServiceOk = false;

	/**
	 * Index 0 of the service's characteristic list is used as identify, index 1 as block.
	 */
	private BluetoothGattCharacteristic mCharIdentify = null;
	private BluetoothGattCharacteristic mCharBlock = null;

	private List<BluetoothGattCharacteristic> mCharListOad;
	/**
	 * Holds the whole image; programBlock slices 16-byte blocks from it at mProgInfo.iBytes.
	 */
	private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
	/**
	 * Reused for every block packet, so only one thread may build packets at a time.
	 */
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
	/**
	 * Copy of the last identify payload; isBlockFinished overwrites its first byte with 0xFC and
	 * writes it again.
	 */
	private byte[] mOadBufferClone = new byte[12];
	/**
	 * mFileImgHdr is parsed from the downloaded file; mTargImgHdr comes from identify
	 * notifications or from the device's image id.
	 */
	private ImgHdr mFileImgHdr = new ImgHdr();
	private ImgHdr mTargImgHdr = new ImgHdr();
	private ProgInfo mProgInfo = new ProgInfo();

	/**
	 * Cleared to stop every programming loop; volatile because it is written on the UI thread and
	 * read by the workers.
	 */
	private volatile boolean mProgramming = false;
	/**
	 * These two flags choose onStart's branch: still downloading, downloaded, or neither.
	 */
	private boolean isFirmwareDownloaded = false;
	private boolean isFirmwareDownloading = false;
	String deviceName = "";
	String deviceAddress = "";
	String imageVerifyCode = "";

	// 页面是否已销毁，用于退出OAD线程
	private volatile boolean isDestroy = false;

	private IntentFilter mIntentFilter;

	/**
	 * Handles only intents whose device name matches the current OAD device; on the identify
	 * characteristic, packets longer than 4 bytes update the target header, and 3-byte packets
	 * starting with 0xFC carry the device's result byte.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		public void onReceive(Context ctx, Intent intent) {
			String deviceName = intent.getStringExtra(BluetoothDeviceHandler.EXTRA_NAME);
			BluetoothDeviceHandler mOAD = mApp.getOAD();
			if (mOAD.deviceInfo.getDeviceName().equals(deviceName)) {
				String action = intent.getAction();
				if (BluetoothDeviceHandler.ACTION_DATA_NOTIFY.equals(action)) {
					final byte[] values = intent
							.getByteArrayExtra(BluetoothDeviceHandler.EXTRA_DATA);
					String revUuid = intent.getStringExtra(BluetoothDeviceHandler.EXTRA_UUID);
					if (revUuid.equals(mCharIdentify.getUuid().toString())) {
						if (values.length > 4) {
							mTargImgHdr.ver = Conversion.buildUint16(
									values[1], values[0]);
							// Only the lowest bit of ver picks the slot: odd is B, even is A, so
							// ver 3 gives B.
							mTargImgHdr.imgType = ((mTargImgHdr.ver & 0x01) == 0x01 ? 'B'
									: 'A');
							mTargImgHdr.len = Conversion.buildUint16(values[3],
									values[2]);
						} else if (values.length == 3 && values[0] == (byte) 0xFC) {
							checkOADResult(values[1]);
						}
					}
				} else if (BluetoothDeviceHandler.ACTION_DATA_WRITE.equals(action)) {
					// Defaults to success when the extra is absent, so only explicit failures are
					// logged.
					int status = intent
							.getIntExtra(BluetoothDeviceHandler.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
					if (status != BluetoothGatt.GATT_SUCCESS) {
						Log.e(Kit.getLine(), "蓝牙通讯错误: 状态=" + status);
					}
				}
			}
		}
	};
	/**
	 * Each message's what field carries elapsed milliseconds from prepareProgramming's tick loop.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int elapsed = msg.what;
			if (!mApp.getOAD().enableSerialport()) {
				// Maps the 43 s wait onto 5%-15% of the bar, e.g. elapsed 21500 gives
				// 21500/43000*100*0.1+5 = 10.
				float progressValue = ((float) elapsed) / CHANGEFREQUENCYFINISH_INTERVAL * 100 * 0.1f + 5;
				pbProgress.setProgress(progressValue);
				// Ticks step by 100 from 0, so this 3000 tick is hit exactly once; fast mode sends
				// only the final tick and skips it.
				if (elapsed == CLOSENOTIFY_INTERVAL) {
					Log.e("【handleMessage】", "disconnectAll begin");
					mApp.disconnectAll();
					Log.e("【handleMessage】", "disconnectAll end");
				}
			}
			// The fast path sends 43000 directly, so programming starts at once; the slow path
			// reaches it after about 43 s of ticks.
			if (elapsed >= CHANGEFREQUENCYFINISH_INTERVAL) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						startProgramming();
					}
				});
			}
		}
	};

	/**
	 * Ends the activity at once when no OAD handler exists, since every later step reads it.
	 */
	@AfterViews
	public void initAfterViews() {

		// 未找到升级设备则退出
		if (mApp.getOAD() == null) {
			finish();
			return;
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 指定字体
		ArrayList<Integer> fontIds = new ArrayList<Integer>();
		fontIds.add(tvTitle.getId());
		TitleBarUtils titleUtils = new TitleBarUtils(titleBar, this);
		deviceInfo = mApp.getOAD().getDeviceInfo();
		// Seeds the target image type from the first character of the device's image id, before
		// any identify notification arrives.
		if (!TextUtils.isEmpty(deviceInfo.getImageId())) mTargImgHdr.imgType = deviceInfo.getImageId().charAt(0);
		try {
			deviceName = deviceInfo.getDeviceName();
			deviceAddress = deviceInfo.getSystemID();
			// Any exception here is caught and only printed, leaving the verify code empty.
			imageVerifyCode = getImageVerifyCode(deviceInfo, checkFirmware);
			Log.e("init FirmwareUpdateActivity", "imageVerifyCode:"
					+ imageVerifyCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		titleUtils.setTitle("固件升级\n" + deviceName);
		titleUtils.setLeftHandler(this);
		mApp.setTextFace((ViewGroup) rootView, fontIds);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Must run before onResume, which reads mServiceOk to decide whether to register the
		// receiver.
		getBluetoothSet();

		tvLog.setMovementMethod(ScrollingMovementMethod.getInstance());
		pbProgress.setProgress(0);
		btnStart = findViewById(R.id.btnStart);
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(BluetoothDeviceHandler.ACTION_DATA_NOTIFY);
		mIntentFilter.addAction(BluetoothDeviceHandler.ACTION_DATA_WRITE);

		if (checkFirmware != null) {
			tvLog.append(checkFirmware.getDesc() + "\n");
			if (MyConstants.isDebugMode) {
				tvLog.append("\nMac:" + deviceAddress + "\n\n");
			}
			tvLog.append("升级注意事项\n\n");
			tvLog.append("1. 升级时保证手机与设备尽量靠近。\n\n");
			tvLog.append("2. 升级中保证手机网络通畅，避免其它操作。\n\n");
			tvLog.append("3. 升级后设备会自动关机，再次使用时需要手动开机。\n\n");
		}
		// Starts the download flow without a user tap; the click reaches onStart's first branch.
		btnStart.callOnClick();

	}

	/**
	 * Picks the checksum by update image id and side: for id "B" on "Thermometer_R" it returns the
	 * right B checksum. An empty id gives "", and any id other than "A" is treated as B.
	 */
	private String getImageVerifyCode(DeviceInfo deviceInfo,
			CheckFirmware checkFirmware) {
		if (TextUtils.isEmpty(deviceInfo.getUpdateImageId())) {
			return "";
		} else if (deviceInfo.getUpdateImageId().equals("A")) {
			if (deviceInfo.getDeviceName().equals("Thermometer_L")) {
				return checkFirmware.getLeft_a_md5();
			} else {
				return checkFirmware.getRight_a_md5();
			}
		} else {
			if (deviceInfo.getDeviceName().equals("Thermometer_L")) {
				return checkFirmware.getLeft_b_md5();
			} else {
				return checkFirmware.getRight_b_md5();
			}
		}
	}

	/**
	 * Takes the OAD service from the handler; enableSerialport is called here, and its result is
	 * ignored.
	 */
	private void getBluetoothSet() {
		// GattServiceOAD
		mOadService = mApp.getOAD().serviceOAD;
		if (mOadService != null) {
			mApp.getOAD().enableSerialport();
			mCharListOad = mOadService.getCharacteristics();
			mServiceOk = mCharListOad.size() == 2;
			if (mServiceOk) {
				mCharIdentify = mCharListOad.get(0);
				mCharBlock = mCharListOad.get(1);

			}
		}
	}

	/**
	 * Sets isDestroy so the tick loop, OadTask and correctBlock exit, then waits up to 10 × 500 ms
	 * = 5 s for the worker.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mProgramming = false;
		isDestroy = true;
		if (mApp.getOAD() != null) {
			mApp.getOAD().isUpdatingFirmware = false;
			mApp.setBlockCount(-1);
		}
		waitThreadStop();
	}

	/**
	 * Keeps clearing mProgramming while polling, in case another path set it again during the
	 * wait.
	 */
	private void waitThreadStop() {
		if (threadOadTask != null && threadOadTask.isAlive()) {
			int timeout = 10;
			while (timeout > 0 && threadOadTask.isAlive()) {
				mProgramming = false;
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				timeout--;
			}
		}
	}

	/**
	 * Blocks a plain back press while programming; onKeyDown sends first-press back keys to
	 * checkFinish.
	 */
	@Override
	public void onBackPressed() {
		Log.e(Kit.getLine(), "onBackPressed");
		if (mProgramming) {
			showToast(R.string.prog_ogoing);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Registration is tied to mServiceOk, which is why onPause swallows the exception from
	 * unregistering a receiver that was never registered.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mServiceOk) {
			registerReceiver(mGattUpdateReceiver, mIntentFilter);
		} else {
			DialogUtils.showConfirmDialog(context, "升级服务初始化失败！", false,
					new ConfirmCallBack() {

						@Override
						public void onConfirm() {
							finishSelf(true);
						}

						@Override
						public void onCancel() {

						}
					});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {

		}
	}

	@Override
	public void inVokeLeft(TextView leftIcon, TextView leftText) {
		leftIcon.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkFinish();
			}
		});
		leftText.setVisibility(View.INVISIBLE);
	}

	/**
	 * 检测是否退出
	 */
	private void checkFinish() {
		// Asks for confirmation only while programming; otherwise it finishes at once as a cancel.
		if (mProgramming) {
			DialogUtils.showConfirmDialog(context, "是否取消升级固件？", true,
					new ConfirmCallBack() {

						@Override
						public void onConfirm() {
							if (mProgramming) {
								stopProgramming();
							}
							finishSelf(true);
						}

						@Override
						public void onCancel() {

						}
					});
		} else {
			finishSelf(true);
		}
	}

	/**
	 * 点击设备返回键退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down is taken, so a held back key does not stack confirm dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			checkFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removes the phone's bond with the device, resets the shared update state and broadcasts the
	 * outcome before closing.
	 */
	private void finishSelf(boolean isCancel) {
		DeviceInfo deviceInfo = mApp.getOAD().deviceInfo;
		String deviceName = deviceInfo.getDeviceName();

		// 注销与设备的配对
		clearPairedDevice(deviceName);
		mProgramming = false;
		mApp.setBlockCount(-1);
		mApp.getOAD().isUpdatingFirmware = false;
		Intent intent = new Intent();
		intent.setAction(Action_FirmwareUpdateFinished);
		intent.putExtra(Extra_IsCancelUpdate, isCancel);
		sendBroadcast(intent);
		finish();
	}

	/**
	 * Runs on the receiver's thread; result 0 means success, and the disconnect is posted
	 * RESET_INTERVAL (2 s) later so the dialog shows first. Any other value offers a restart.
	 */
	private void checkOADResult(final byte result) {

		if (result == 0) {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showFinishDialog(getSideName() + "设备升级成功，稍后设备会自动重启");
				}
			});
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mApp.disconnectDeviceByName(deviceName);
				}
			}, RESET_INTERVAL);
		} else {
			// false 重置升级进度
			showResetDialog("固件校验失败 " + result);
		}
	}

	/**
	 * The first click starts the download. loadFileByUrl sets isFirmwareDownloaded and clicks
	 * again, which lands in the last branch, prepareProgramming. While downloading or programming,
	 * a click asks whether to cancel instead.
	 */
	public void onStart(View v) {
		if (!isFirmwareDownloaded) {
			if (!isFirmwareDownloading) {
				firstUpdate();
			} else {
				{
					DialogUtils.showConfirmDialog(context, "是否取消升级固件？",
							true, new ConfirmCallBack() {

								@Override
								public void onConfirm() {
									if (mProgramming) {
										stopProgramming();
									}
									finishSelf(true);
								}

								@Override
								public void onCancel() {

								}
							});
				}
			}
		} else if (mProgramming) {
			DialogUtils.showConfirmDialog(context, "是否取消升级固件？", true,
					new ConfirmCallBack() {

						@Override
						public void onConfirm() {
							if (mProgramming) {
								stopProgramming();
							}
							finishSelf(true);
						}

						@Override
						public void onCancel() {

						}
					});

		} else {
			prepareProgramming();
		}
	}

	/**
	 * Marks the download as running before the thread starts, so a second click meanwhile becomes
	 * a cancel prompt.
	 */
	private void firstUpdate() {
		isFirmwareDownloading = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				loadFileByUrl();
			}
		}).start();
	}

	/**
	 * Deletes any earlier file, streams the response in 1 KB chunks and maps it onto the first 5%
	 * of the bar: 51200 of 102400 bytes gives 2.5. An unknown length (-1) makes the value
	 * negative, which is clamped to 0. Any exception returns "", which loadFileByUrl treats as
	 * failure.
	 */
	@SuppressWarnings("resource")
	private String downloadFirmwareByDevice(DeviceInfo dev) {
		String newUrl = MyConstants.Url_DownloadFirmware + mApp.getAccount()
				+ "?firmware=" + checkFirmware.getLatestFirmware()
				+ "&hardware=" + dev.getHardwareVersion() + "&part="
				+ dev.getPart() + "&v="
				+ dev.getUpdateImageId().toLowerCase() + "&updatetoken="
				+ checkFirmware.getUpdateToken() + "&appversion="
				+ Kit.getAppVersionName(context) + "&platform="
				+ "android";
		Log.e("【downloadByDevice】", "url:" + newUrl);
		String newFilePath = "";
		if (dev.getUpdateImageId().equals("A")) {
			newFilePath = new File(getFilesDir(), FW_FILE_A).getAbsolutePath();
		} else {
			newFilePath = new File(getFilesDir(), FW_FILE_B).getAbsolutePath();
		}
		File file = new File(newFilePath);
		try {
			pbProgress.setProgress(0);
			if (file.exists()) {
				file.delete();
			}
			URL url = new URL(newUrl);
			URLConnection con = url.openConnection();
			con.setReadTimeout(15 * 1000);
			int contentLength = con.getContentLength();
			Log.e("【downloadByUrl】", "长度:" + contentLength);
			InputStream is = con.getInputStream();
			byte[] bs = new byte[1024];
			int len;
			int count = 0;
			OutputStream os = new FileOutputStream(newFilePath);
			while ((len = is.read(bs)) != -1) {
				os.write(bs, 0, len);
				count += len;
				float progressValue = ((float) (count * 100))
						/ ((float) (contentLength)) * 0.05f;
				if (progressValue < 0) {
					progressValue = 0;
				}
				pbProgress.setProgress(progressValue);
			}
			Log.e("【downloadByUrl】", "end");
			os.close();
			is.close();

		} catch (Exception e) {
			e.printStackTrace();
			newFilePath = "";
		}
		return newFilePath;
	}

	/**
	 * Runs on the download thread. One read fills at most FILE_BUFFER_SIZE (262144) bytes of
	 * mFileBuffer, and a missing or mismatched file offers a retry.
	 */
	private void loadFileByUrl() {
		InputStream inputStream = null;
		DeviceInfo dev = mApp.getOAD().deviceInfo;
		try {
			String filePath = downloadFirmwareByDevice(dev);
			if (Kit.isNullOrEmpty(filePath)) {
				Log.e("【loadFileByUrl】", "filePath is null");
				showReloadFile();
				return;
			}
			if (!Kit.checkFileVerifyCode(filePath, imageVerifyCode)) {
				Log.e("【loadFileByUrl】", "checkFileVerifyCode is false");
				showReloadFile();
				return;
			}
			Log.e("【loadFileByUrl】", "filePath:" + filePath);
			File file = new File(filePath);
			inputStream = new FileInputStream(file);
			inputStream.read(mFileBuffer, 0, mFileBuffer.length);
			inputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (inputStream != null) inputStream.close();
			} catch (Exception ignored) {
			}
			showReloadFile();
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Header bytes 4-5 hold ver and 6-7 hold len, with the byte order matching what
				// startProgramming writes back.
				mFileImgHdr.ver = Conversion.buildUint16(mFileBuffer[5],
						mFileBuffer[4]);
				mFileImgHdr.len = Conversion.buildUint16(mFileBuffer[7],
						mFileBuffer[6]);
				mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x01) == 0x01 ? 'B'
						: 'A');
				System.arraycopy(mFileBuffer, OAD_IMG_HDR_SIZE,
						mFileImgHdr.uid, 0, 4);

				boolean enabled;
				// Allowed only when the file's slot differs from the target's: file ver 2 (A)
				// against target B enables it. A target type that was never set also enables it,
				// because equals(null) is false.
				if (!mFileImgHdr.imgType.equals(mTargImgHdr.imgType)) {
					enabled = true;
				} else {
					enabled = false;
				}
				btnStart.setEnabled(enabled);

				isFirmwareDownloading = false;
				if (enabled) {
					isFirmwareDownloaded = true;
					btnStart.callOnClick();
				} else {
					DialogUtils.showConfirmDialog(context, "固件不兼容，无法升级!",
							false, new ConfirmCallBack() {

								@Override
								public void onConfirm() {
									finishSelf(true);
								}

								@Override
								public void onCancel() {

								}
							});
				}

			}
		});
	}

	/**
	 * Confirm downloads again through firstUpdate; cancel finishes as a cancel.
	 */
	private void showReloadFile() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtils.showConfirmDialog(context, "是否重新下载固件？", true,
						new ConfirmCallBack() {

							@Override
							public void onConfirm() {
								firstUpdate();
							}

							@Override
							public void onCancel() {
								finishSelf(true);
							}
						});
			}
		});
	}

	/**
	 * BlockSleep is always the slow value; the other four values follow the serial-port mode. Fast
	 * mode also disconnects the other side's device before the wait thread starts.
	 */
	private void prepareProgramming() {
		mProgramming = true;
		BlockSleep = Slow_BlockSleep;
		if (mApp.getOAD().enableSerialport()) {
			CorrectBlockSize = Fast_CorrectBlockSize;
			BlockPercent = Fast_BlockPercent;
			DownloadPercent = Fast_DownloadPercent;
			BlockInterval = Fast_BlockInterval;
			checkOADOtherSideStatus();
		} else {
			CorrectBlockSize = Slow_CorrectBlockSize;
			BlockPercent = Slow_BlockPercent;
			DownloadPercent = Slow_DownloadPercent;
			BlockInterval = Slow_BlockInterval;
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (!mApp.getOAD().enableSerialport()) {
						Log.e("【prepareProgramming】", "disableSamplingNotify");
						mApp.getOAD().disableSamplingNotify();
						mApp.getOAD().waitIdle();
						// Sends 431 ticks (0 to 43000 by 100); an early break from destroy or stop
						// means the 43000 tick never arrives and programming never starts.
						for (int elapsed = 0; elapsed <= CHANGEFREQUENCYFINISH_INTERVAL; elapsed += 100) {
							Message msg = new Message();
							msg.what = elapsed;
							handler.sendMessage(msg);
							Thread.sleep(100);
							// 页面已销毁或升级已停止则退出线程
							if (isDestroy)
								break;
							if (!mProgramming)
								break;
						}
					} else {
						Message msg = new Message();
						msg.what = CHANGEFREQUENCYFINISH_INTERVAL;
						handler.sendMessage(msg);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					mProgramming = false;
				}

			}
		}).start();
	}

	/**
	 * Disconnects the other side's device only if it exists and is connected.
	 */
	private void checkOADOtherSideStatus() {
		BluetoothDeviceHandler otherSideOAD = mApp.getOADOtherSide();
		if (otherSideOAD != null) {
			if (otherSideOAD.isConnected()) {
				String otherSideDeviceName = otherSideOAD.deviceInfo
						.getDeviceName();
				Log.e("【checkOADOtherSideStatus】", "disconnect otherSideDeviceName:"
						+ otherSideDeviceName);
				mApp.disconnectDeviceByName(otherSideDeviceName);
			}
		}
	}

	/**
	 * Set by startProgramming; OadTask logs the total time from it.
	 */
	private long ProgrammingStartTime = 0;

	/**
	 * Writes 0xFF to identify first and stops with a reset dialog if that fails. Then sends 12
	 * bytes: ver low and high, len low and high, the 4-byte uid and 4 zero bytes. ProgInfo.reset
	 * must follow the header parse, since it derives nBlocks from mFileImgHdr.len.
	 */
	private void startProgramming() {
		ProgrammingStartTime = System.currentTimeMillis();
		mProgramming = true;
		boolean isSuccess = mApp.getOAD().writeCharacteristic(mCharIdentify,
				(byte) 0xFF);
		Log.e(mApp.getSide("【startProgramming】"),
				"writeIdentify 0xFF = " + isSuccess);
		if (isSuccess) {
			isSuccess = mApp.getOAD().waitIdle();
			Log.e("【startProgramming】", "writeIdentify waitIdle = "
					+ isSuccess);
			byte[] bufIdentify = new byte[12];
			bufIdentify[0] = Conversion.loUint16(mFileImgHdr.ver);
			bufIdentify[1] = Conversion.hiUint16(mFileImgHdr.ver);
			bufIdentify[2] = Conversion.loUint16(mFileImgHdr.len);
			bufIdentify[3] = Conversion.hiUint16(mFileImgHdr.len);
			System.arraycopy(mFileImgHdr.uid, 0, bufIdentify, 4, 4);
			mOadBufferClone = bufIdentify.clone();
			String msg = Kit.byte2List(bufIdentify);
			Log.e("【startProgramming】", "bufIdentify = " + msg);
			mCharIdentify.setValue(bufIdentify);
			mApp.getOAD().writeCharacteristic(mCharIdentify);

			mApp.getOAD().waitIdle();
			mProgInfo.reset();
			threadOadTask = new Thread(new OadTask());
			threadOadTask.start();
		} else {
			showResetDialog("清理升级进度写入失败");
		}
	}

	/**
	 * Shows the success dialog here only in slow mode after every block is sent; in fast mode
	 * success comes from the 0xFC notification through checkOADResult.
	 */
	private void stopProgramming() {
		mProgramming = false;

		if (mProgInfo.iBlocks > 0 && mProgInfo.iBlocks == mProgInfo.nBlocks) {

			if (!mApp.getOAD().enableSerialport()) {
				showFinishDialog(getSideName() + "设备升级成功后会自动关机\n"
						+ "请2分钟后手动开机");
			}

		}
	}

	/**
	 * "左" for the left device, "右" for the right, empty for any other name.
	 */
	private String getSideName() {
		String sideName = "";
		if (mApp.oadDeviceName.equals("Thermometer_L")) {
			sideName = "左";
		} else if (mApp.oadDeviceName.equals("Thermometer_R")) {
			sideName = "右";
		}
		return sideName;
	}

	/**
	 * Commits the update token before finishing, and reports the update as not cancelled.
	 */
	private void showFinishDialog(String msg) {
		DialogUtils.showConfirmDialog(context, msg, false,
				new ConfirmCallBack() {

					@Override
					public void onConfirm() {
						mApp.commitUpdateToken(checkFirmware.getUpdateToken());
						finishSelf(false);
					}

					@Override
					public void onCancel() {

					}
				});
	}

	/**
	 * Sends one block per call. Block 5 takes file bytes 80-95 and is sent with index bytes 5 and
	 * 0, and the CRC covers only the 16 data bytes.
	 */
	private void programBlock() {
		if (mProgramming) {

			if (mProgInfo.iBlocks < mProgInfo.nBlocks) {

				String message = "";
				boolean bSuccess = false;

				mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
				mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
				System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2,
						OAD_BLOCK_SIZE);
				CRC16 crc16 = new CRC16();
				for (int i = 2; i < OAD_BUFFER_SIZE - 2; i++) {
					crc16.update(mOadBuffer[i]);
				}
				mOadBuffer[OAD_BUFFER_SIZE - 2] = crc16.getByte1();
				mOadBuffer[OAD_BUFFER_SIZE - 1] = crc16.getByte2();

				mCharBlock.setValue(mOadBuffer);
				bSuccess = mApp.getOAD().writeCharacteristic(mCharBlock);
				if (!bSuccess) {
					Log.e(mApp.getSide("【programBlock】"),
							"升级数据写入失败, block:" + mProgInfo.iBlocks);
					showResetDialog("升级数据写入失败");
					return;
				}
				// Progress and the index advance only after the write has gone idle, so a timeout
				// resends the same block after resynchronising.
				bSuccess = mApp.getOAD().waitIdle();
				if (!bSuccess) {
					message = "蓝牙通讯超时 ";
				} else {
					mProgInfo.iBlocks++;
					mProgInfo.iBytes = mProgInfo.iBlocks * OAD_BLOCK_SIZE;

					float progressValue = ((float) (mProgInfo.iBlocks * 100))
							/ ((float) (mProgInfo.nBlocks)) * BlockPercent
							+ DownloadPercent;
					pbProgress.setProgress(progressValue);
				}

				// On a timeout, asks the device for its block count every 2 s for up to 60 s. A
				// positive count resumes from it. A count of 0 after at least 7900 blocks ends the
				// transfer as complete.
				if (!bSuccess) {
					Log.e(mApp.getSide("【programBlock】"), message
							+ " mProgInfo.iBlocks = " + mProgInfo.iBlocks
							+ " mProgramming:" + mProgramming + " isConnected:"
							+ mApp.getOAD().isConnected());
					int timeout = 0;
					while (timeout < 60000 && mProgramming) {
						if (isDestroy || !mProgramming) {
							return;
						}
						if (mApp.getOAD().isConnected()) {
							mApp.readBlockCount();
						}
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						timeout += 2000;
						Log.e(mApp.getSide("【programBlock】"), message
								+ " mProgInfo.iBlocks = "
								+ mProgInfo.iBlocks);
						if (mApp.getBlockCount() > 0) {
							break;
						} else if (mApp.getBlockCount() == 0) {
							// 剩余块为0且已传输至少7900块时视为完成
							if (mProgInfo.iBlocks >= 7900) {
								mProgInfo.iBlocks = mProgInfo.nBlocks;
								mProgramming = false;
								break;
							}
						}
					}
					// Still programming after the wait means no usable count arrived in time
					// (under 1 shows a reset dialog) or one did (resume from it).
					if (mProgramming) {
						if (mApp.getBlockCount() < 1) {
							showResetDialog("续传信息异常");
						} else {
							resetBlockCount();
						}
					}

				} else if (mProgInfo.iBlocks >= mProgInfo.nBlocks) {
					if (isBlockFinished()) {
						mProgramming = false;
						Log.e("【stopProgramming】", "finished!");
					} else {
						resetBlockCount();
					}
				}
			} else {
				// 直接发0xFC
				if (isBlockFinished()) {
					mProgramming = false;
					Log.e("【stopProgramming】", "finished!");
				} else {
					resetBlockCount();
				}
			}
			// Any path that cleared the flag ends here, and stopProgramming goes to the UI thread
			// because it may show a dialog.
			if (!mProgramming) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						stopProgramming();
					}
				});
			}
		}
	}

	/**
	 * Resumes from the device's block count, cast to short; -1 means no count is known. It then
	 * sends up to the next multiple of BLOCKS_PER_CONNECTION: count 10 gives offset 4-2=2, so
	 * blocks 10 and 11 go now and OadTask's next batch starts at 12. A count that is already a
	 * multiple gives a full batch of 4. After the disconnect dialog has cleared mProgramming,
	 * these programBlock calls send nothing.
	 */
	private void resetBlockCount() {
		short iBlocks = (short) mApp.getBlockCount();
		if (iBlocks == -1) {
			showResetDialog("无法获取续传信息");
		} else {

			if (!mApp.getOAD().deviceInfo.isConnected()) {
				showResetDialog("蓝牙连接断开");
			}
			int offset = BLOCKS_PER_CONNECTION - iBlocks
					% BLOCKS_PER_CONNECTION;
			mProgInfo.iBlocks = iBlocks;
			mProgInfo.iBytes = mProgInfo.iBlocks * OAD_BLOCK_SIZE;
			Log.e(mApp.getSide("【programBlock】"), "【Restart】 mProgInfo.iBlocks = "
					+ mProgInfo.iBlocks);
			for (int i = 0; i < offset; i++) {
				programBlock();
			}
		}
	}

	/**
	 * 判断设备端是否已接收完全部块
	 */
	private boolean isBlockFinished() {
		// Polls the device count every 100 ms after requesting it. 0 means finished. A count equal
		// to nBlocks sends the saved identify packet with first byte 0xFC and counts as finished.
		// Any other positive count returns false. Negative counts are waited on for up to 21
		// polls, about 2.1 s.
		boolean isFinished = false;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		boolean bSuccess;
		mApp.readBlockCount();
		int timeOut = 0;
		while (mProgramming) {
			try {
				Thread.sleep(100);
				short currentCount = (short) mApp.getBlockCount();
				// 剩余块为0说明已经升级完成
				if (currentCount == 0) {
					Log.e("【isBlockFinished】", "blockCount = 0");
					isFinished = true;
					break;
				} else if (currentCount > 0) {
					if (currentCount == mProgInfo.nBlocks) {
						mOadBufferClone[0] = (byte) 0xfc;
						mCharIdentify.setValue(mOadBufferClone);
						bSuccess = mApp.getOAD().writeCharacteristic(
								mCharIdentify);
						Log.e("【isBlockFinished】", "writeIdentify ok = "
								+ bSuccess + " mOadBufferClone = "
								+ Kit.byte2List(mOadBufferClone));
						isFinished = true;
					}
					break;
				} else {
					int readCount = 20;
					timeOut++;
					if (timeOut > readCount) {
						break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				continue;
			}
		}
		return isFinished;
	}

	/**
	 * Clears mProgramming before showing the dialog so every worker loop stops. Confirm restarts
	 * from prepareProgramming, including the whole wait; cancel finishes.
	 */
	private void showResetDialog(final String resetReason) {
		mProgramming = false;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtils.showConfirmDialog(context, resetReason
						+ ", 是否重新升级固件？", true, new ConfirmCallBack() {

					@Override
					public void onConfirm() {
						prepareProgramming();
					}

					@Override
					public void onCancel() {
						finishSelf(true);
					}
				});
			}
		});
	}

	/**
	 * 按设备端的块序号校正当前进度
	 * 
	 * @return 校正后的块序号，连接异常或超时返回-1
	 */
	private int correctBlock(int count) {
		// Checks with the device only after at least CorrectBlockSize blocks since the last
		// checkpoint. In fast mode, count 0 and iBlocks 400 trigger a read; iBlocks 399 returns 0
		// unchanged. Returns the new checkpoint, 0 if destroyed, or -1 on disconnect or after 3000
		// polls without an answer, re-requesting every 200 polls. If mProgramming is already
		// false, it returns iBlocks.
		int result = count;

		if (mProgInfo.iBlocks - count >= CorrectBlockSize) {
			short oldCount = mProgInfo.iBlocks;
			result = oldCount;
			mApp.readBlockCount();
			int readCount = 0;
			while (mProgramming) {
				try {
					if (isDestroy) {
						return 0;
					}
					Thread.sleep(BlockSleep);
					if (mApp.getOAD().isConnected()) {
						mApp.getOAD().waitIdle();
						short currentCount = (short) mApp.getBlockCount();
						// A negative count means the device has not answered yet, so the loop
						// keeps polling.
						if (currentCount >= 0) {
							if (currentCount != oldCount) {
								Log.e("【correctBlock】", "oldCount = "
										+ oldCount + " to newCount = "
										+ currentCount);
								mProgInfo.iBlocks = currentCount;
								mProgInfo.iBytes = mProgInfo.iBlocks
										* OAD_BLOCK_SIZE;
							}
							result = mProgInfo.iBlocks;
							break;
						} else {
							// 等待设备端返回块序号，定期重新读取
							result = mProgInfo.iBlocks;
							readCount++;
							if (readCount % 200 == 0) {
								mApp.readBlockCount();
							}
							if (readCount > 3000) {
								result = -1;
								Log.e("【correctBlock】", "readCount > 3000");
								break;
							}
						}
					} else {
						result = -1;
						Log.e("【correctBlock】", "getOAD() is disconnected");
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
			}
		}

		return result;
	}

	/**
	 * Only the low bit of ver, the word-count len and the 4-byte uid are used; imgType stays null
	 * until set.
	 */
	private class ImgHdr {
		short ver;
		short len;
		Character imgType;
		byte[] uid = new byte[4];
	}

	/**
	 * iBytes is the offset into mFileBuffer and always iBlocks*16 after each update; iBlocks and
	 * nBlocks are shorts, set by the casts above.
	 */
	private class ProgInfo {
		int iBytes = 0;
		short iBlocks = 0;
		short nBlocks = 0;

		void reset() {
			iBytes = 0;
			iBlocks = 0;
			nBlocks = (short) (mFileImgHdr.len / HAL_FLASH_WORD_SIZE);
		}
	}

	/**
	 * Each pass sleeps BlockInterval, lets correctBlock resynchronise the index, then sends up to
	 * four blocks. A negative checkpoint stops the task and offers a restart. Exceptions from one
	 * block are printed and the batch continues.
	 */
	private class OadTask implements Runnable {

		@Override
		public void run() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.e("【OadTask】", "Begin");
			int oldCount = 0;
			while (mProgramming) {
				try {
					Thread.sleep(BlockInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				oldCount = correctBlock(oldCount);
				if (oldCount < 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							DialogUtils.showConfirmDialog(context,
									"设备链接异常断开\n是否重新升级固件？", true,
									new ConfirmCallBack() {

										@Override
										public void onConfirm() {
											prepareProgramming();
										}

										@Override
										public void onCancel() {
											finishSelf(true);
										}
									});

						}
					});
					break;
				} else {

					for (int iPackets = 0; iPackets < BLOCKS_PER_CONNECTION
							& mProgramming; iPackets++) {
						if (isDestroy)
							return;

						try {
							programBlock();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			Log.e("【OadTask】", "End, elapsed time:"
					+ (System.currentTimeMillis() - ProgrammingStartTime));
		}
	}

	/**
	 * 清除手机与设备的配对
	 * 
	 * @param deviceName
	 */
	private void clearPairedDevice(String deviceName) {
		// Removes the bond of every bonded device whose name equals the given name; devices with
		// no name are skipped.
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				if (device != null
						&& !TextUtils.isEmpty(device.getName())
						&& device.getName().equals(deviceName)) {
					try {
						ClsUtils.removeBond(device);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
