/*
 * Manages one Bluetooth LE thermometer link: it opens a GATT client, discovers services and picks
 * one of two command paths: a serial-port service driven by SerialportOperation byte commands, or
 * a function service driven by direct characteristic reads and writes. Both paths feed a TaskQueue
 * whose tasks run one at a time. Each GATT operation sets the shared mBusy flag, and the matching
 * callback clears it and calls executeTask for the next task. Parsed results go into deviceInfo,
 * the IDataCallBack, the application object and broadcast intents. The order is connect,
 * onConnectionStateChange, service discovery, onServicesDiscoverFinish, then callback-driven tasks
 * until notifications are registered.
 */
package com.renmenia.android.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.renmenia.android.MyApplication;
import com.renmenia.android.mode.data.DetectData;
import com.renmenia.android.mode.data.DeviceTag;
import com.renmenia.android.mode.data.UploadData;
import com.renmenia.android.utils.Conversion;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Passes itself to its TaskQueue as the IQueuePushListener; executeTask is the override of that
 * interface and runs the queue's next task.
 */
public class BluetoothDeviceHandler implements IQueuePushListener {
	/**
	 * waitIdle turns this into 3000 / 10 = 300 polls, of which at most 299 sleep 10 ms, so a busy
	 * wait gives up after about 2.99 seconds.
	 */
	public static final int GATT_WRITE_TIMEOUT = 3000; // Timeout in ms
	/**
	 * These three actions are sent by the characteristic form of broadcastUpdate from the read,
	 * write and changed callbacks, with the UUID, value and status as extras.
	 */
	public static final String ACTION_DATA_WRITE = "com.renmenia.bra.ACTION_DATA_WRITE";
	public static final String ACTION_DATA_READ = "com.renmenia.bra.ACTION_DATA_READ";
	public static final String ACTION_DATA_NOTIFY = "com.renmenia.bra.ACTION_DATA_NOTIFY";
	public static final String ACTION_GATT_SERVICE_DISCOVERED = "com.tm.action_gatt_service_discovered"; // gatt
																											// 已登录服务
	public static final String ACTION_GATT_CONNECTED = "com.tm.action_gatt_connected"; // GATT
																						// 已连接
	public static final String ACTION_GATT_DISCONNECTED = "com.tm.action_gatt_disconnected"; // GATT
																								// 已断开
	public static final String ACTION_GATT_READHISTORYDATA = "com.renmenia.bra.ACTION_GATT_READHISTORYDATA";
	/**
	 * Sent by setDataDownloadFinish, with the current task-queue size in EXTRA_DATA.
	 */
	public static final String ACTION_GATT_READHISTORYDATAFINISHED = "com.renmenia.bra.ACTION_GATT_READHISTORYDATAFINISHED";
	public static final String ACTION_DATA_AVAILABLE = "com.tm.action_data_available"; // GATT
																						// 可读数据
	public static final String EXTRA_UUID = "com.renmenia.bra.EXTRA_UUID";
	/**
	 * Carries the raw GATT status code of the read, write or notify that triggered the broadcast;
	 * notifications always carry GATT_SUCCESS.
	 */
	public static final String EXTRA_STATUS = "com.renmenia.bra.EXTRA_STATUS";
	public static final String EXTRA_DATA = "com.renmenia.bra.EXTRA_DATA";
	public static final String EXTRA_NAME = "com.renmenia.bra.EXTRA_NAME";
	public static final String EXTRA_ADDRESS = "com.renmenia.bra.EXTRA_ADDRESS";
	public static final String Action_CheckFirmware = "com.renmenia.bra.CheckFirmware";
	/**
	 * These state codes go to IConnectState through setStatus, and getStatusDesc turns them into
	 * log text.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_CONNECTING = 2;

	private MyApplication app;
	private Context mContext;
	private BluetoothGatt gatt;
	/**
	 * Cleared at each connect and filled in by the parsers; callbacks and app calls receive this
	 * same object.
	 */
	public DeviceInfo deviceInfo = new DeviceInfo();
	private IConnectState mConnectState;
	/**
	 * While true, discovery skips the history-count task and registerNotify skips the sampling
	 * subscription.
	 */
	public boolean isUpdatingFirmware = false; // 正在升级固件
	/**
	 * Set by the first successful characteristic write or the first successful descriptor write.
	 * tryConnect treats "connected and isFirstData" as a working link. On the serial-port path,
	 * onDescriptorWrite uses it to tell the first descriptor write from the second.
	 */
	private boolean isFirstData = false;

	/**
	 * Holds the pending reads and writes; it is cleared on discovery and on disconnect so tasks
	 * never carry over to a new link.
	 */
	private TaskQueue taskQueue = new TaskQueue(this);
	/**
	 * Set to connected as soon as the link comes up, before services are found;
	 * setDisconnectedStatus resets it.
	 */
	private int connectState = STATE_DISCONNECTED;
	private BluetoothGattCharacteristic charSamplingNotify = null;
	public BluetoothGattCharacteristic charChangeMode;
	private BluetoothGattCharacteristic charSticBattery;
	public BluetoothGattCharacteristic charBlockCount;
	private BluetoothGattCharacteristic charIdentify;
	/**
	 * When true, the next HistoryTemp read is parsed as a count header rather than as records; set
	 * when the 0xFFFE0000 value is written, and cleared after that header is read.
	 */
	private boolean isFirstLocalTemp = false;

	/**
	 * Reset in connect so that registerNotify subscribes once per connection.
	 */
	private boolean isRegisteredNotify = false;

	private IDataCallBack dataCallBack; // 回调接口

	// 串口服务相关
	private BluetoothGattService serviceSerialport;
	/**
	 * Filled only when the serial-port service exists; charSerialport02 is the one subscribed for
	 * indications, and its notifications are routed to onSerialportResponse.
	 */
	private BluetoothGattCharacteristic charSerialport01;
	private BluetoothGattCharacteristic charSerialport02;
	private BluetoothGattCharacteristic charSerialport03;

	// 串口服务-蓝牙服务相关
	public BluetoothGattService serviceOAD;
	/**
	 * Null on the serial-port path, because initService looks it up only when the serial-port
	 * service is absent.
	 */
	private BluetoothGattService serviceFunction;
	private BluetoothGattService serviceDeviceInfo;

	/**
	 * Stamped with the wall-clock time at each connect attempt.
	 */
	public long startConnectTime = 0;

	/**
	 * init must run first because connect and the broadcasts need mContext and app; connect later
	 * needs the address taken from the tag.
	 */
	public BluetoothDeviceHandler(Context context, IDataCallBack callBack, DeviceTag device) {
		init(context);
		dataCallBack = callBack;
		deviceInfo.setDeviceName(device.name);
		deviceInfo.setAddress(device.address);
	}

	/**
	 * 连接|重连
	 * 
	 * @return
	 */
	public boolean connect() {
		boolean result = false;
		// Each attempt resets the first-data flag, the device info and the notify-registration
		// guard, so nothing from an earlier link is reused.
		startConnectTime = System.currentTimeMillis();
		isFirstData = false;
		// The address is read again right after clean, so connect relies on DeviceInfo keeping it.
		deviceInfo.clean();
		isRegisteredNotify = false;
		if (TextUtils.isEmpty(deviceInfo.getAddress())) {
			Log.e(getSide("_connect"), "--- address = null");
		} else {
			// Any earlier GATT client is disconnected and closed before connectGatt, so this
			// handler keeps a single client for the address.
			disconnect(deviceInfo.getAddress());
			if (gatt != null) {
				try {
					gatt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceInfo.getAddress());
			if (mBluetoothDevice == null) {
				Log.e(getSide("_connect"), "not found connect fail");
			} else {
				// autoConnect is false, so this is a direct attempt; the outcome arrives later in
				// mGattCallback.onConnectionStateChange.
				gatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
				if (gatt != null) {
					String deviceName = "";
					// If the device reports no name, the application's stored name for the address
					// is used instead.
					if (TextUtils.isEmpty(mBluetoothDevice.getName())) {
						deviceName = app.getDeviceNameByAddress(deviceInfo.getAddress());
					} else {
						deviceName = mBluetoothDevice.getName();
					}
					deviceInfo.setDeviceName(deviceName);
				}
				Log.d(getSide("_connect"), "try address = " + deviceInfo.getAddress() + "connect");
				// The state becomes connecting even when connectGatt returned null; the size of -1
				// passed to setStatus means there is no count.
				connectState = STATE_CONNECTING;
				deviceInfo.setConnecting(true);
				setStatus(STATE_CONNECTING, -1);

				// True only means the attempt was issued; the link is reported as connected later,
				// by onDescriptorWrite.
				result = true;
			}
		}
		return result;
	}

	/**
	 * 设置连接状态监听
	 * 
	 * @param mConnectState
	 */
	public void setmConnectState(IConnectState mConnectState) {
		this.mConnectState = mConnectState;
	}

	public void init(Context c) {
		mContext = c;
		// The application context must be a MyApplication; the cast throws otherwise.
		app = (MyApplication) c.getApplicationContext();
	}

	// 连接状态回调
	public void setDisconnectedStatus() {
		Log.e(getSide("【setDisconnectedStatus】"), "begin");
		connectState = STATE_DISCONNECTED;
		deviceInfo.setConnecting(false);
		setStatus(STATE_DISCONNECTED, -1);
		taskQueue.clear();
		notifyStatus(false);
		notificationAction(ACTION_GATT_DISCONNECTED);
		disconnect(deviceInfo.getAddress());
		if (gatt != null) {
			try {
				gatt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.e(getSide("【setDisconnectedStatus】"), "end");
	}

	/**
	 * 断开当前连接设备
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void disconnect(String address) {
		// gatt.disconnect is called only when BluetoothManager reports the GATT profile as not
		// disconnected for this address; any exception is logged and swallowed.
		if (!TextUtils.isEmpty(address)) {
			try {
				BluetoothManager mBtManager = (BluetoothManager) mContext
						.getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter mBtAdapter = mBtManager.getAdapter();
				if (mBtAdapter != null) {
					BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
					int connectionState = mBtManager.getConnectionState(device,
							BluetoothProfile.GATT);
					if (gatt != null && connectionState != BluetoothProfile.STATE_DISCONNECTED) {
						gatt.disconnect();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives every GATT event for this client; each success handler ends by advancing the task
	 * queue, and each failure tears the link down through setDisconnectedStatus.
	 */
	public BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.e(getSide("【onStateChange】"), "status:" + status + " newState:" + newState);
			// Any newState other than connected, including connecting and disconnecting, takes the
			// full disconnect path.
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				connectState = STATE_CONNECTED;
				notificationAction(ACTION_GATT_CONNECTED);
				Log.e(getSide("【onStateChange】"), "discoverServices begin");
				gatt.discoverServices();
			} else {
				setDisconnectedStatus();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.e(getSide("【onServicesDiscovered】"), "GATT_SUCCESS");
				notificationAction(ACTION_GATT_SERVICE_DISCOVERED);
				// Notification status is only marked true once the discovery setup succeeds;
				// otherwise the link is dropped and the device is passed to removeBLEInfoByBond.
				if (onServicesDiscoverFinish()) {
					notifyStatus(true); // 订阅gatt成功后开启状态通知
				} else {
					setDisconnectedStatus();
					removeBLEInfoByBond();
				}
			} else {
				Log.e(getSide("【onServicesDiscovered Error】"), "status:" + status);
				setDisconnectedStatus();
				// A failed discovery with status 129 calls BluetoothManagerUtils.disableBluetooth
				// for this device; any other failure status goes to removeBLEInfoByBond.
				if (status == 129) {
					BluetoothManagerUtils.getInstance().disableBluetooth(gatt.getDevice());
				} else {
					removeBLEInfoByBond();
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic c, int status) {
			// broadcastUpdate also clears mBusy, so it has to run before the executeTask call at
			// the end of this method.
			broadcastUpdate(ACTION_DATA_READ, c, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				notificationAction(ACTION_DATA_AVAILABLE);
				// 广播数据更新的通知
				byte[] bResult = c.getValue();
				if (c.getUuid().equals(DeviceUUID.Charact_BlockCount)) {
					int blockCount = 0;
					if (bResult.length == 2) {
						// Little-endian 16-bit value: bytes 0x10, 0x02 give 16 + 2 * 256 = 528.
						// Any length other than 2 stores 0.
						blockCount = (bResult[0] & 0xFF) + (bResult[1] & 0xFF) * 256;
						Log.e(getSide("【onCRead】"), "blockCount:" + blockCount);
					} else {
						Log.e(getSide("【onCRead】"), "blockCount = 0");
					}
					// The count is stored per side, and only a name equal to "Thermometer_L"
					// counts as left.
					if (isLeftSide()) {
						app.setLeftBlockCount(blockCount);
					} else {
						app.setRightBlockCount(blockCount);
					}
				} else if (c.getUuid().equals(DeviceUUID.Charact_TempCalibration)) {
					Log.e(getSide("【onCRead】"), "calibration:" + Kit.byte2List(bResult));
					int calibrationValue = Kit.bytes2Int(bResult);
					// A new calibration value is flagged as not uploaded; the next sampling
					// notification then uploads it.
					deviceInfo.setCalibrationValue(calibrationValue);
					deviceInfo.setCalibrationValueUpload(false);
				} else if (c.getUuid().equals(DeviceUUID.Charact_SamplingNotify)) {
					// A direct read of the sampling characteristic is handled like a sampling
					// notification and goes to callBackTemp.
					HashMap<String, Object> hashMap = parserDataTemp(bResult);
					if (hashMap != null) {
						String testInfo = deviceInfo.getDeviceName() + " temp:" + hashMap.get("temp")
								+ " humidity:" + hashMap.get("humidity") + " envTemp:"
								+ hashMap.get("envTemp") + "\nbytes:" + Kit.byte2List(bResult);
						app.addTestInfo(testInfo); // for test
						Log.e(getSide("【Read SamplingNotify】"), "temp:" + hashMap.get("temp")
								+ " time:" + hashMap.get("time") + " humidity:"
								+ hashMap.get("humidity") + " envTemp:" + hashMap.get("envTemp")
								+ " bResult:" + Kit.byte2List(bResult));
						if (dataCallBack != null) {
							dataCallBack.callBackTemp(deviceInfo, hashMap);
						}
					}
				} else if (c.getUuid().equals(DeviceUUID.Charact_Battery)) {
					int b = parserBattery(bResult);
					deviceInfo.setBattery(b);
				} else if (c.getUuid().equals(DeviceUUID.Charact_SystemID)) {
					deviceInfo.setSystemID(parserSystemId(bResult));
					Log.e(getSide("_SystemID"), "result:" + deviceInfo.getSystemID());
				} else if (c.getUuid().equals(DeviceUUID.Charact_FirmwareRevision)) {
					// Decoded with the platform default charset and not trimmed, unlike the
					// hardware version below.
					deviceInfo.setFirmwareVersion(new String(bResult));
					Log.e(getSide("_FirmwareVersion"),
							"result:" + deviceInfo.getFirmwareVersion());
				} else if (c.getUuid().equals(DeviceUUID.Charact_HardwareRevision)) {
					deviceInfo.setHardwareVersion(new String(bResult).trim());
					Log.e(getSide("_HardwareVersion"),
							"result:" + deviceInfo.getHardwareVersion());
				} else if (c.getUuid().equals(DeviceUUID.Charact_HistoryTemp)) {
					Log.e(getSide("【HistoryTemp】"),
							"status:" + status + " bResult:" + Kit.byte2List(bResult));
					// One characteristic serves two uses: after the 0xFFFE0000 write it returns a
					// count header, and after an index write it returns records.
					if (!isFirstLocalTemp) {
						// 读取离线数据
						ArrayList<byte[]> historyTempList = buildHistoryTempList(bResult);
						for (byte[] historyTemp : historyTempList) {
							if (isValidHistoryTemp(historyTemp)) {
								HashMap<String, Object> map = parserDataTemp(historyTemp);
								if (map != null && dataCallBack != null) {
									dataCallBack.callLocalData(deviceInfo, map);
								}
							}
						}
						// Progress is reported as the number of tasks still queued; an empty queue
						// means this was the last history read.
						broadcastUpdate(ACTION_GATT_READHISTORYDATA, deviceInfo.getDeviceName(),
								deviceInfo.getAddress(), taskQueue.getSize());
						if (taskQueue.isEmpty()) {
							setDataDownloadFinish();
						}
					} else {
						// 读取个数信息
						isFirstLocalTemp = false;
						byte[] b0_3 = new byte[4];
						byte[] b4_5 = new byte[2];
						// Header layout: bytes 0 to 3 hold a little-endian byte count and bytes 4
						// and 5 hold a little-endian record length, so the value needs at least 6
						// bytes.
						System.arraycopy(bResult, 0, b0_3, 0, 4);
						System.arraycopy(bResult, 4, b4_5, 0, 2);
						int byteCount = bytesToInt(b0_3, true);
						int lengthCount = bytesToInt(b4_5, true);
						Log.e(getSide("_onReadHistoryTemp"), "lengthCount：" + lengthCount);

						if (byteCount >= 8) {
							// 读取历史温度数据
							int tempCount;
							if (lengthCount > 0) {
								// Each read returns two records, so the number of reads is the
								// byte count divided by twice the record length, rounded up. For
								// example, 40 bytes of 10-byte records give ceil(40 / 20) = 2
								// reads and a reported count of 4. A record length of 0 falls back
								// to 16 bytes per read.
								tempCount = (int) Math.ceil(byteCount / (2D * lengthCount));
							} else {
								tempCount = (int) Math.ceil(byteCount / 16D);
							}
							app.setHistoryDataCount(tempCount * 2,
									deviceInfo.getDeviceName());
							Log.e(getSide("_onReadHistoryTemp"), "离线数据总数：" + tempCount);
							if (tempCount == 0) {
								setDataDownloadFinish();
							} else {
								short value = 0;
								// For each read, an index write and then a read are queued, with
								// the index going 0, 2, 4 and so on, since each read returns two
								// records.
								for (int i = 0; i < tempCount; i++) {
									byte[] readCountByte = Kit.short2Byte(value);
									taskQueue.buildTaskForSetHistoryDataIndex(serviceFunction,
											readCountByte);
									taskQueue.buildTaskForReadHistoryData(serviceFunction);
									value += 2;
								}
							}
						} else {
							setDataDownloadFinish();
						}

					}
				}
				// Once the queue is finished, has been started and is empty, the function-service
				// path subscribes to notifications; registerNotify's own flag keeps this to one
				// time.
				if (taskQueue.state == TaskQueue.QueueState.FINISH && !taskQueue.isFirst() && taskQueue.isEmpty()
						&& !enableSerialport()) {
					registerNotify();
				}
				executeTask();
			} else {
				// Any failed read drops the whole link instead of skipping the task.
				Log.e("【Error onCRead】", "status:" + status + " uuid:"
						+ c.getUuid().toString() + " value:" + Kit.byte2List(c.getValue()));
				setDisconnectedStatus();
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic c, int status) {
			broadcastUpdate(ACTION_DATA_WRITE, c, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The first successful write marks the link as carrying data, which tryConnect
				// checks.
				if (!isFirstData) {
					isFirstData = true;
				}
				byte[] bResult = c.getValue();
				if (c.getUuid().equals(DeviceUUID.Charact_ReadCount)) {
					Log.e(getSide("【onCWrite】"),
							"status:" + status + " bResult:" + Kit.byte2List(bResult) + " int:"
									+ bytesToInt(bResult, false));
					// bytesToInt with false reads the value big-endian. Writing this marker makes
					// the next HistoryTemp read return the count header, so a read task is
					// appended and isFirstLocalTemp is set for it.
					if (bytesToInt(bResult, false) == -131072) { // 0xFFFE0000
						isFirstLocalTemp = true; // 第一次读取历史数据，读取数据个数
						Taskinfo readTemp = new Taskinfo();
						readTemp.setUuid(DeviceUUID.Charact_HistoryTemp);
						readTemp.setRead();
						readTemp.setGattService(serviceFunction);
						taskQueue.addTask(readTemp);
					}
				} else if (c.getUuid().equals(DeviceUUID.Charact_Serialport01)) {
					Log.e("【onCWrite】", "status:" + status + " uuid:" + c.getUuid().toString());
				}

				if (taskQueue.state == TaskQueue.QueueState.FINISH && !taskQueue.isFirst() && taskQueue.isEmpty()
						&& !enableSerialport()) {
					registerNotify();
				}
				executeTask();
			} else {
				Log.e(getSide("【Error onCWrite】"), "status:" + status + " uuid:"
						+ c.getUuid().toString());
				// Unlike a failed read, a failed write also passes the device to
				// removeBLEInfoByBond.
				setDisconnectedStatus();
				removeBLEInfoByBond();
			}
		}

		// Looks up the device by the stored address and passes it to Kit.createBond; the log lines
		// reuse the write-error tag.
		private void removeBLEInfoByBond() {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = adapter.getRemoteDevice(deviceInfo.getAddress());
			if (device == null) {
				Log.e(getSide("【Error onCWrite】"), "device == null");
			} else {
				Kit.createBond(device);
				Log.e(getSide("【Error onCWrite】"), "createBond end");
			}
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		@Override
		public void onCharacteristicChanged(BluetoothGatt bluetoothGatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications carry no status, so GATT_SUCCESS is sent. broadcastUpdate leaves mBusy
			// set for Serialport02, so serial-port responses do not release the pending command.
			broadcastUpdate(ACTION_DATA_NOTIFY, characteristic, BluetoothGatt.GATT_SUCCESS);
			byte[] bResult = characteristic.getValue();
			UUID uuid = characteristic.getUuid();
			// A serial-port response can span several notifications; onSerialportResponse
			// assembles them before acting.
			if (uuid.equals(DeviceUUID.Charact_Serialport02)) {
				onSerialportResponse(bResult);
			} else if (uuid.equals(DeviceUUID.Charact_SamplingNotify)) {
				parseSamplingNotify(bResult);
				// When OAD exists and no image id is known yet, the image query runs on a new
				// thread, because getTargetImageInfo blocks in waitIdle.
				if (enableOAD() && TextUtils.isEmpty(deviceInfo.getImageId())) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							getTargetImageInfo();
						}
					}).start();
				}
				// The hardware info, including the calibration value, is uploaded once per
				// calibration value that has been read.
				if (!deviceInfo.isCalibrationValueUpload()) {
					app.uploadHardwareInfo(deviceInfo);
					deviceInfo.setCalibrationValueUpload(true);
				}
			} else if (uuid.equals(DeviceUUID.Charact_Battery)) {
				Log.e(getSide("_onCharacteristicChanged"), "Battery bResult:"
						+ Kit.byte2List(bResult));
				int b = parserBattery(bResult);
				deviceInfo.setBattery(b);
				if (dataCallBack != null) {
					dataCallBack.callBackBattery(deviceInfo, b);
				}
			} else if (uuid.equals(DeviceUUID.Charact_Identify)) {
				// Three-byte Identify values are selected by their first byte; the block count is
				// built by passing byte 2 and then byte 1 to Conversion.buildUint16.
				if (bResult.length == 3) {
					if (bResult[0] == -6) { // 0xFA block count
						int blockCount = Conversion.buildUint16(bResult[2], bResult[1]);
						Log.e(getSide("【onCChanged】"), "blockCount:" + blockCount);
						app.setBlockCount(blockCount);
					} else if (bResult[0] == -4) { // 0xFC
						Log.e("【FFC1】", "0xFC result:" + Kit.byte2List(bResult));
					}

				} else {
					// Any other length is read as an image version: an odd 16-bit value (for
					// example 0x0003) gives "B" and an even one gives "A". The value needs at
					// least 2 bytes.
					short ver = Conversion.buildUint16(bResult[1], bResult[0]);
					String s;
					if ((ver & 0x0001) == 1) {
						s = "B";
					} else {
						s = "A";
					}
					deviceInfo.setImageId(s);
					Log.e(getSide("【getImageId】"), "result:" + s);
					// On the function-service path, the firmware check follows the image id; the
					// serial-port path requests it from checkHistoryData instead.
					if (!enableSerialport()) {
						app.requestForCheckFirmware(BluetoothDeviceHandler.this);
					}
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			Log.e(getSide("【onDescriptorRead】"), "uuid:" + descriptor.getUuid().toString()
					+ " status:" + status);
			super.onDescriptorRead(gatt, descriptor, status);
			// Descriptor callbacks clear mBusy, which releases the waitIdle loops in the
			// subscription helpers.
			mBusy = false;
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			Log.e(getSide("【onDescriptorWrite】"), "uuid:" + descriptor.getUuid().toString()
					+ " status:" + status);
			super.onDescriptorWrite(gatt, descriptor, status);
			mBusy = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// A successful descriptor write, not the link-up event, is what reports the device
				// as connected to the listener, with a size of 1.
				connectState = STATE_CONNECTED;
				deviceInfo.setConnecting(false);
				setStatus(STATE_CONNECTED, 1);
				// On the serial-port path, the first descriptor write is the OAD subscription made
				// during discovery; it triggers the Serialport02 indication. The second write, for
				// that indication, queues the startup commands.
				if (enableSerialport()) { // 串口服务
					if (!isFirstData) {
						isFirstData = true;
						enableSerialportIndication();
					} else { // 第二次的Descriptor处理
						onSerialportNotifyOpened();
					}
				}
			} else {
				Log.e(getSide("【onDescriptorWrite Error】"), "status:" + status);
				setDisconnectedStatus();
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		// Splits a history read into its two fixed-size records; callers receive an empty list for
		// unexpected lengths and then deliver nothing.
		private ArrayList<byte[]> buildHistoryTempList(byte[] rawData) {
			ArrayList<byte[]> tempList = new ArrayList<byte[]>();
			if (rawData.length == 16) {
				byte[] temp1 = new byte[8];
				byte[] temp2 = new byte[8];
				System.arraycopy(rawData, 0, temp1, 0, 8);
				System.arraycopy(rawData, 8, temp2, 0, 8);
				tempList.add(temp1);
				tempList.add(temp2);
			} else if (rawData.length == 20) {
				byte[] temp1 = new byte[10];
				byte[] temp2 = new byte[10];
				System.arraycopy(rawData, 0, temp1, 0, 10);
				System.arraycopy(rawData, 10, temp2, 0, 10);
				tempList.add(temp1);
				tempList.add(temp2);
			}
			return tempList;
		}

		private boolean isValidHistoryTemp(byte[] tempArray) {
			// Only the low 32 bits of Kit.bytes2long's result are checked; a record whose value is
			// 0 or 0xFFFFFFFF is skipped.
			long tLong = Kit.bytes2long(tempArray) & 0xFFFFFFFFL;
			return tLong != 0L && tLong != 0xFFFFFFFFL;
		}
	};

	/**
	 * Holds the serial-port response being assembled; a new event starts only when the current one
	 * reports isFinish.
	 */
	private SerialportEvent sEvent = new SerialportEvent();

	/**
	 * Marks the history as downloaded and broadcasts completion with the current queue size; it
	 * can run more than once per download.
	 */
	private void setDataDownloadFinish() {
		deviceInfo.setDataDownloaded(true);
		broadcastUpdate(ACTION_GATT_READHISTORYDATAFINISHED, deviceInfo.getDeviceName(),
				deviceInfo.getAddress(), taskQueue.getSize());
	}

	/**
	 * Queues the serial-port startup commands in order: time calibration, system ID, versions, OAD
	 * image info, temperature calibration, battery and finally the history count. The HIS_TOTAL
	 * response to the last command starts the history download.
	 */
	private void onSerialportNotifyOpened() {
		taskQueue.setServiceSerialport(serviceSerialport);
		taskQueue.addTaskForSerialport(SerialportOperation.getCalibrateTime(app.serverTimeOffset));
		taskQueue.addTaskForSerialport(SerialportOperation.getSystemId());
		taskQueue.addTaskForSerialport(SerialportOperation.getFirmwareVersion());
		taskQueue.addTaskForSerialport(SerialportOperation.getHardwareVersion());
		taskQueue.buildTaskForReadImageInfo(serviceOAD);
		taskQueue.addTaskForSerialport(SerialportOperation.getCalibrateTemp());
		taskQueue.addTaskForSerialport(SerialportOperation.getBattery());
		taskQueue.addTaskForSerialport(SerialportOperation.getHistoryDataCount());
		taskQueue.startTask();
	}

	/**
	 * Delivers a parsed sample to callBackTemp; undecodable bytes give a null map and are dropped
	 * without a callback.
	 */
	private void parseSamplingNotify(byte[] bResult) {
		HashMap<String, Object> hashMap = parserDataTemp(bResult);
		if (hashMap != null) {
			String testInfo = deviceInfo.getDeviceName() + " temp:" + hashMap.get("temp")
					+ " humidity:" + hashMap.get("humidity") + " envTemp:"
					+ hashMap.get("envTemp") + "\nbytes:" + Kit.byte2List(bResult);
			app.addTestInfo(testInfo); // for test
			Log.e(getSide("【onCChanged】"), "temp:" + hashMap.get("temp") + " time:"
					+ hashMap.get("time") + " humidity:" + hashMap.get("humidity") + " envTemp:"
					+ hashMap.get("envTemp") + " bResult:" + Kit.byte2List(bResult));
			if (dataCallBack != null) {
				dataCallBack.callBackTemp(deviceInfo, hashMap);
			}
		}
	}

	private void onSerialportResponse(byte[] bResult) {
		Log.e(getSide("【onSerialportResponse】"), "bytes:" + Kit.byte2List(bResult));
		// A finished event means this notification starts a new response; otherwise the bytes are
		// appended to the response being assembled.
		if (sEvent.isFinish) {
			sEvent = new SerialportEvent(bResult);
		} else {
			sEvent.addResponse(bResult);
		}
		if (sEvent.isFinish) {
			processSerialportResponse(sEvent);
		}
	}

	private void processSerialportResponse(SerialportEvent sEvent) {
		// Codes not listed are ignored; each case copies the decoded field into deviceInfo.
		switch (sEvent.code) {
		case SerialportEvent.HIS_DATA: // 历史数据
			// Each chunk of history records is stored, and then checkHistoryData queues the
			// request for the next chunk.
			parseHistoryData(sEvent.dataArray);
			checkHistoryData();
			break;
		case SerialportEvent.SYSTEM_ID: // 系统 ID
			deviceInfo.setSystemID(sEvent.getSystemId());
			Log.e(getSide("_SystemID"), "result:" + deviceInfo.getSystemID());
			break;
		case SerialportEvent.FIRMWARE_VER: // 固件版本
			deviceInfo.setFirmwareVersion(sEvent.getFirmwareVersion());
			Log.e(getSide("_FirmwareVersion"), "result:" + deviceInfo.getFirmwareVersion());
			break;

		case SerialportEvent.HARDWARE_VER: // 硬件版本
			deviceInfo.setHardwareVersion(sEvent.getHardwareVersion());
			Log.e(getSide("_HardwareVersion"), "result:" + deviceInfo.getHardwareVersion());
			break;
		case SerialportEvent.TEMP_MEAS: // 采样数据
			parseSamplingNotify(sEvent.dataArray);
			break;
		case SerialportEvent.BATT_PERCENT: // 电量
			deviceInfo.setBattery(sEvent.getBattery());
			Log.e(getSide("_Battery"), "result:" + deviceInfo.getBattery());
			break;
		case SerialportEvent.TEMP_MODIF: // 温度校准值
			// The calibration value is flagged as not uploaded and then uploaded at once, so each
			// TEMP_MODIF response triggers one upload.
			deviceInfo.setCalibrationValue(sEvent.getCalibrateTemp());
			deviceInfo.setCalibrationValueUpload(false);
			Log.e(getSide("_CalibrateTemp"), "result:" + deviceInfo.getCalibrationValue());
			if (!deviceInfo.isCalibrationValueUpload()) {
				app.uploadHardwareInfo(deviceInfo);
				deviceInfo.setCalibrationValueUpload(true);
			}
			break;
		case SerialportEvent.HIS_TOTAL: // 历史数据个数
			// The count and record size must be stored before checkHistoryData, which uses them to
			// pick the start index and to split records.
			deviceInfo.setHistoryDataCount(sEvent.getHistoryDataCount());
			deviceInfo.setHistoryDataSize(sEvent.getHistoryDataSize());
			Log.e(getSide("_HistoryData"), "Count:" + deviceInfo.getHistoryDataCount()
					+ " Size:" + deviceInfo.getHistoryDataSize());
			app.setHistoryDataCount(deviceInfo.getHistoryDataCount(), deviceInfo.getDeviceName());
			checkHistoryData();
			break;
		default:
			break;
		}
	}

	private void parseHistoryData(byte[] rawData) {
		// Records are HistoryDataSize bytes each, and trailing bytes short of a full record are
		// ignored; for example, 45 bytes with a size of 10 give 4 records. That size, set by
		// HIS_TOTAL, is the divisor, so it must be nonzero.
		int dataCount = rawData.length / deviceInfo.getHistoryDataSize();
		short newDownloadIndex;
		if (dataCount > 0) {
			ArrayList<UploadData> saveList = new ArrayList<UploadData>();
			for (int i = 0; i < dataCount; i++) {
				byte[] newArray = new byte[deviceInfo.getHistoryDataSize()];
				System.arraycopy(rawData, deviceInfo.getHistoryDataSize() * i, newArray, 0,
						deviceInfo.getHistoryDataSize());
				DetectData detectData = new DetectData(newArray);
				if (detectData.IsInitSuccess()) {
					UploadData uploadData = new UploadData();
					uploadData.temperature = detectData.getTemperature();
					uploadData.humidity = detectData.getHumidity();
					uploadData.roomTemperature = detectData.getEnvTemp();
					uploadData.measureTime = detectData.getSamplingTime();
					uploadData.deviceName = deviceInfo.getAddress();
					uploadData.cellphone = app.userInfo.username;
					uploadData.userId = app.userInfo.userid;
					// L maps to part 0 in pectoral mode and 2 otherwise, and R maps to 1 or 3; any
					// other name leaves devicePart unset.
					if (deviceInfo.getDeviceName().equals("Thermometer_L")) {
						uploadData.devicePart = (app.getSamplingMode() == Settings.SamplingMode_Pectoral
								) ? "0" : "2";
					} else if (deviceInfo.getDeviceName().equals("Thermometer_R")) {
						uploadData.devicePart = (app.getSamplingMode() == Settings.SamplingMode_Pectoral
								) ? "1" : "3";
					}
					saveList.add(uploadData);
				} else {
					Log.e(getSide("_parseHistoryData"), "Error data:" + Kit.byte2List(newArray));
				}
			}
			app.getDataManager().saveTempInfoBatch(saveList);
			// The download index advances only by the records that decoded, as a short.
			newDownloadIndex = (short) (deviceInfo.getHistoryDataDownloadIndex() + saveList.size());
		} else {
			// A response with no whole record moves the index to the total, which ends the
			// download on the next check.
			newDownloadIndex = (short) deviceInfo.getHistoryDataCount();
		}
		Log.e(getSide("_parseHistoryData"), "newDownloadIndex:" + newDownloadIndex);
		deviceInfo.setHistoryDataDownloadIndex(newDownloadIndex);
	}

	/**
	 * 检查是否有历史数据需要下载
	 */
	private void checkHistoryData() {
		// With a count of 0, finish is marked here and again in the else branch below.
		if (deviceInfo.getHistoryDataCount() == 0) {
			setDataDownloadFinish();
		}
		if (deviceInfo.getHistoryDataCount() > deviceInfo.getHistoryDataDownloadIndex()) {
			taskQueue.addTaskForSerialport(SerialportOperation.getHistoryData(deviceInfo
					.getHistoryDataDownloadIndex()));
			// Remaining records are reported: with a count of 10 and an index of 4, the next
			// request starts at 4 and 6 is broadcast.
			int subCount = deviceInfo.getHistoryDataCount() - deviceInfo.getHistoryDataDownloadIndex();
			broadcastUpdate(ACTION_GATT_READHISTORYDATA, deviceInfo.getDeviceName(),
					deviceInfo.getAddress(), subCount);
			// The queue is started only if the previous operation went idle within the timeout;
			// otherwise the request waits in the queue.
			if (waitIdle()) {
				taskQueue.startTask();
			}
		} else {
			// Once the index reaches the count, one more request at that index is queued if the
			// download is not yet flagged done, and then finish and the firmware check follow.
			if (!deviceInfo.isDataDownloaded()) {
				taskQueue.addTaskForSerialport(SerialportOperation.getHistoryData(deviceInfo
						.getHistoryDataDownloadIndex()));
				if (waitIdle()) {
					taskQueue.startTask();
				}
			}
			setDataDownloadFinish();
			app.requestForCheckFirmware(this);
		}
	}

	/**
	 * 已订阅服务完成后的数据处理
	 */
	private boolean onServicesDiscoverFinish() {
		// Returns true only if services exist and setup raised no exception. On the
		// function-service path, a missing function service throws inside initService and yields
		// false. The serial-port path queues nothing here; its chain continues from the OAD
		// descriptor write.
		boolean result = false;
		try {
			if (gatt.getServices().size() > 0) {
				Log.e(getSide("【onServicesDiscoverFinish】"), "Service size = "
						+ gatt.getServices().size());
				isFirstLocalTemp = false;
				initService();
				taskQueue.clear();
				if (enableSerialport()) {
					enableOADNotify();
				} else {
					taskQueue.buildTaskForCalibrateTime(serviceFunction, app.serverTimeOffset);
					taskQueue.buildTaskForReadDeviceInfo(serviceDeviceInfo);
					taskQueue.buildTaskForReadTempCalibration(serviceFunction);
					taskQueue.buildTaskForReadTemp(serviceFunction);
					taskQueue.buildTaskForReadBattery(serviceFunction);
					if (!isUpdatingFirmware) {
						taskQueue.buildTaskForReadHistoryDataCount(serviceFunction);
					}
				}
				deviceInfo.setDataDownloaded(false);
				Log.e(getSide("【onServicesDiscoverFinish】"), "startTask:" + taskQueue.getSize());
				taskQueue.startTask();
				result = true;
			} else {
				Log.e(getSide("【onServicesDiscoverFinish】"),
						"mBluetoothGatt.getServices().size() == 0");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends the action with no extras; receivers learn only that the event happened.
	 */
	public void notificationAction(String action) {
		Intent intent = new Intent(action);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 通知连接状态监听
	 */
	private void setStatus(int status, int size) {
		// The status is forwarded under the device name; size is -1 for connecting and
		// disconnected, and 1 for connected.
		Log.e(getSide("_SetStatus"), "status:" + getStatusDesc(status) + " size:" + size);
		if (mConnectState != null) {
			mConnectState.status(deviceInfo.getDeviceName(), status, size);
		}
	}

	private String getStatusDesc(int status) {
		String s;
		switch (status) {
		case STATE_DISCONNECTED:
			s = "STATE_DISCONNECTED";
			break;
		case STATE_CONNECTED:
			s = "STATE_CONNECTED";
			break;
		case STATE_CONNECTING:
			s = "STATE_CONNECTING";
			break;
		default:
			s = "unknown";
			break;
		}
		return s;
	}

	/**
	 * 解析系统 ID
	 * 
	 * @param data
	 * @return
	 */
	private String parserSystemId(byte[] data) {
		// Bytes are written in reverse order as two-digit lowercase hex joined by colons: bytes
		// 0x01, 0xAB, 0x0C give "0c:ab:01". An empty array gives "".
		StringBuffer sb = new StringBuffer();
		for (int i = data.length - 1; i >= 0; i--) {
			String hex = Integer.toHexString(data[i] & 0xff);
			if (hex.length() == 1) {
				hex = "0" + hex;
			}
			if (i > 0) {
				sb.append(hex + ":");
			} else {
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * 订阅与取消订阅同一通道
	 * 
	 * @param characteristic
	 * @param enable
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enable) {
		boolean ok = false;
		// Enables the local callback and then writes the client configuration descriptor. mBusy is
		// set before the write so that waitIdle blocks until onDescriptorWrite clears it or the
		// timeout ends. It returns false if the descriptor is missing or any step fails.
		if (gatt.setCharacteristicNotification(characteristic, enable)) {
			BluetoothGattDescriptor clientConfig = characteristic
					.getDescriptor(DeviceUUID.CLIENT_CHARACTERISTIC_CONFIG);
			if (clientConfig != null) {
				if (enable) {
					ok = clientConfig
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					ok = clientConfig
							.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				}
				if (ok) {
					mBusy = true;
					ok = gatt.writeDescriptor(clientConfig);
					if (ok) {
						ok = waitIdle();
					}
				}
			}
		}
		return ok;
	}

	/**
	 * 订阅
	 * 
	 * @param characteristic
	 * @param enable
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean enableNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		boolean ok = false;
		// Same steps as setCharacteristicNotification, but mBusy is not set here, so waitIdle
		// returns at once unless another operation already holds the flag.
		if (gatt.setCharacteristicNotification(characteristic, enable)) {
			BluetoothGattDescriptor clientConfig = characteristic
					.getDescriptor(DeviceUUID.CLIENT_CHARACTERISTIC_CONFIG);
			if (clientConfig != null) {
				if (enable) {
					ok = clientConfig
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				} else {
					ok = clientConfig
							.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				}
				if (ok) {
					ok = gatt.writeDescriptor(clientConfig);
					if (ok) {
						ok = waitIdle();
					}
				}
			}
		}
		return ok;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean enableIndication(BluetoothGattCharacteristic characteristic, boolean enable) {
		boolean ok = false;
		// Writes the indication value to the descriptor; disabling writes the notification-disable
		// value, which per the Bluetooth specification clears indications as well.
		if (gatt.setCharacteristicNotification(characteristic, enable)) {
			BluetoothGattDescriptor clientConfig = characteristic
					.getDescriptor(DeviceUUID.CLIENT_CHARACTERISTIC_CONFIG);
			if (clientConfig != null) {
				if (enable) {
					ok = clientConfig
							.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				} else {
					ok = clientConfig
							.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				}
				if (ok) {
					ok = gatt.writeDescriptor(clientConfig);
					if (ok) {
						ok = waitIdle();
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Copies up to 4 bytes into a zero-padded buffer, so more than 4 bytes throws. With hl true
	 * the value is little-endian (0x64 gives 100); with false it is big-endian, so 0x01, 0x02 give
	 * 0x01020000.
	 */
	private static int bytesToInt(byte[] b, boolean hl) {
		byte[] oldBytes = new byte[4];
		for (int i = 0; i < b.length; i++) {
			oldBytes[i] = b[i];
		}
		int n;
		if (hl) {
			n = ((oldBytes[0] & 0xFF) | (oldBytes[1] << 8) & 0xFF00
					| (oldBytes[2] << 16) & 0xFF0000 | (oldBytes[3] << 24) & 0xFF000000);
		} else {
			n = ((oldBytes[0] << 24) & 0xFF000000 | (oldBytes[1] << 16) & 0xFF0000
					| (oldBytes[2] << 8) & 0xFF00 | ((oldBytes[3]) & 0xFF));
		}
		return n;
	}

	/**
	 * 订阅采样数据通道
	 */
	public void registerDataNotify() {
		// Keeps the sampling characteristic in a field so that enableSamplingNotify and
		// disableSamplingNotify can use it later; this call blocks until the descriptor write
		// completes or times out.
		if (serviceFunction != null) {
			charSamplingNotify = serviceFunction
					.getCharacteristic(DeviceUUID.Charact_SamplingNotify);
			Log.e(getSide("_registerDataNotify"), "Begin");
			setCharacteristicNotification(charSamplingNotify, true);
			Log.e(getSide("_registerDataNotify"), "End");
		}
	}

	/**
	 * 订阅电量通知
	 */
	public void registerBatteryNotify() {
		if (serviceFunction != null) {
			charSticBattery = serviceFunction.getCharacteristic(DeviceUUID.Charact_Battery);
			Log.e(getSide("_registerBatteryNotify"), "begin");
			setCharacteristicNotification(charSticBattery, true);
			Log.e(getSide("_registerBatteryNotify"), "end");
		}
	}

	/**
	 * 订阅 OAD 相关服务
	 */
	public void registerOADIdentifyNotify() {
		// Uses the helper that sets mBusy and waits for the descriptor callback, unlike
		// enableOADNotify.
		if (enableOAD()) {
			Log.e(getSide("_registerOADIdentifyNotify"), "begin");
			setCharacteristicNotification(charIdentify, true);
			Log.e(getSide("_registerOADIdentifyNotify"), "end");
		}
	}

	/**
	 * 订阅 OAD 相关服务，用于升级设备固件
	 * */
	public void enableOADNotify() {
		// Called during discovery on the serial-port path; its descriptor callback is the first of
		// the two that onDescriptorWrite counts.
		if (enableOAD()) {
			Log.e(getSide("_enableOADNotify"), "begin");
			enableNotification(charIdentify, true);
			Log.e(getSide("_enableOADNotify"), "end");
		}
	}

	/**
	 * 订阅串口服务
	 */
	public void enableSerialportIndication() {
		// Its descriptor callback is the second one on the serial-port path, which queues the
		// startup commands.
		if (enableSerialport()) {
			Log.e(getSide("_enableSerialportIndication"), "begin");
			enableIndication(charSerialport02, true);
			Log.e(getSide("_enableSerialportIndication"), "end");
		}
	}

	/**
	 * 是否启用 OAD 服务升级设备固件
	 * */
	public boolean enableOAD() {
		// True once initService has found the OAD service on the current client.
		return serviceOAD != null;
	}

	/**
	 * 是否启用 Serialport 服务
	 * */
	public boolean enableSerialport() {
		// True once initService found the serial-port service; this choice sets which command path
		// every later method takes.
		return serviceSerialport != null;
	}

	public boolean tryConnect() {
		boolean result = false;
		// A reconnect happens unless the link is connected and has already had a successful write.
		if (!(connectState == STATE_CONNECTED && isFirstData)) {
			Log.e(getSide("【tryConnect】"), "begin");
			connect();
			notifyStatus(false); // 先设置断开，待连接成功再设置连接状态
			Log.e(getSide("【notifyStatus】"), "reconnect");
			result = true;
		}
		return result;
	}

	private void initService() {
		if (gatt != null) {
			// The serial-port and function-service paths exclude each other: if the serial-port
			// service exists, the device-info and function services are not looked up.
			serviceSerialport = gatt.getService(DeviceUUID.Service_Serialport);
			if (enableSerialport()) {
				charSerialport01 = serviceSerialport.getCharacteristic(DeviceUUID.Charact_Serialport01);
				charSerialport02 = serviceSerialport.getCharacteristic(DeviceUUID.Charact_Serialport02);
				charSerialport03 = serviceSerialport.getCharacteristic(DeviceUUID.Charact_Serialport03);
			} else {
				serviceDeviceInfo = gatt.getService(DeviceUUID.Service_Device);
				serviceFunction = gatt.getService(DeviceUUID.Service_Function);
				// If the function service is missing, this line throws; onServicesDiscoverFinish
				// catches the exception and reports the setup as failed.
				charChangeMode = serviceFunction.getCharacteristic(DeviceUUID.Charact_ChangeMode);
				charBlockCount = serviceFunction.getCharacteristic(DeviceUUID.Charact_BlockCount);
			}
			serviceOAD = gatt.getService(DeviceUUID.Service_OAD);
			if (enableOAD()) {
				charIdentify = serviceOAD.getCharacteristic(DeviceUUID.Charact_Identify);
				if (enableSerialport()) {
					// On the serial-port path, block-count reads go through the OAD Identify
					// characteristic.
					charBlockCount = charIdentify;
				}
			}
		}
	}

	private HashMap<String, Object> parserDataTemp(byte[] data) {
		// Returns null when DetectData rejects the bytes or throws; otherwise the map holds time,
		// temp, humidity, envTemp and the raw bytes under "data".
		HashMap<String, Object> map = null;
		try {
			DetectData detectData = new DetectData(data);
			if (detectData.IsInitSuccess()) {
				map = new HashMap<String, Object>();
				map.put("time", detectData.getSamplingTime());
				map.put("temp", detectData.getTemperature());
				map.put("humidity", detectData.getHumidity());
				map.put("envTemp", detectData.getEnvTemp());
				map.put("data", data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	private int parserBattery(byte[] data) {
		// The battery level is the little-endian integer of the value: one byte 0x55 gives 85.
		int battery = bytesToInt(data, true);
		Log.e(getSide("_onCharacteristicChanged"), " 当前电量:" + battery + "%");
		return battery;
	}

	/**
	 * synchronized together with the flag means only the first caller per connection subscribes,
	 * even when the read and write callbacks race.
	 */
	private synchronized void registerNotify() {
		// 防止 onCWrite 中重复调用
		if (!isRegisteredNotify) {
			isRegisteredNotify = true;
			// Each subscription blocks in waitIdle for its descriptor callback, so the three run
			// in sequence on their own thread; callBackStatus fires without waiting for them.
			new Thread(new Runnable() {

				@Override
				public void run() {
					registerOADIdentifyNotify();
					if (!isUpdatingFirmware) {
						registerDataNotify();
					}
					registerBatteryNotify();
				}
			}).start();
			if (dataCallBack != null) {
				dataCallBack.callBackStatus(deviceInfo);
			}
		}
	}

	@Override
	public void executeTask() {
		// A null task means the queue is drained and nothing happens.
		Taskinfo taskinfo = taskQueue.getTask();
		boolean result = false;
		try {
			if (taskinfo != null) {
				if (taskinfo.getUuid() == null) {
					Log.e(getSide("_excuteTask_"), "uuid = null");
					result = false;
				} else {
					// Waits for the previous GATT operation to finish, then marks this one busy.
					// The matching callback clears mBusy and calls executeTask again.
					waitIdle();
					mBusy = true;
					// Write tasks send their stored value through ReadWriteHandler, and read tasks
					// only name the UUID; either way, the result comes in the matching callback.
					if (taskinfo.isWrite) {
						Log.e(getSide("_WriteTask"), "uuid:" + taskinfo.getUuid() + " values:"
								+ Kit.byte2List(taskinfo.getValue()));
						result = ReadWriteHandler.writeCommCharstic(gatt,
								taskinfo.getGattService(), taskinfo.getUuid(), taskinfo.getValue());
					} else {
						Log.e(getSide("_ReadTask"), "uuid:" + taskinfo.getUuid());
						result = ReadWriteHandler.readDeviceBaseInfo(gatt,
								taskinfo.getGattService(), taskinfo.getUuid());
					}
					Log.e(getSide("_TaskEnd"), "result:" + result);
					// A task that did not start gets no callback to clear mBusy; one that started
					// may already have had its callback, so only a failure clears it here.
					if (!result) mBusy = false;
				}
				// A task without a UUID, or one that failed to start, is skipped by moving
				// straight to the next task, so one bad task does not stall the queue.
				if (!result) {
					executeTask();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The connected flag seen by IDataCallBack is separate from connectState; it becomes true only
	 * after discovery setup succeeds.
	 */
	private void notifyStatus(boolean b) {
		deviceInfo.setConnected(b);
		if (dataCallBack != null) {
			dataCallBack.callBackStatus(deviceInfo);
		}
	}

	/**
	 * 广播历史数据下载进度
	 * 
	 * @param action
	 */
	private void broadcastUpdate(final String action, final String name, final String address,
			final int data) {
		// Reports history progress: the name and address identify the device, and the data is a
		// remaining count.
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_NAME, name);
		intent.putExtra(EXTRA_ADDRESS, address);
		intent.putExtra(EXTRA_DATA, data);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 订阅体温测量通道
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void enableSamplingNotify() {
		// Uses the first descriptor of the characteristic rather than looking it up by UUID, does
		// not touch mBusy and swallows every exception, for example when registerDataNotify has
		// not run yet.
		Log.e(getSide("【BTSet】"), "enableSamplingNotify");
		try {
			gatt.setCharacteristicNotification(charSamplingNotify, true);
			BluetoothGattDescriptor descriptor = charSamplingNotify.getDescriptors().get(0);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		} catch (Exception e) {
		}
	}

	/**
	 * 取消订阅体温测量通道
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void disableSamplingNotify() {
		try {
			gatt.setCharacteristicNotification(charSamplingNotify, false);
			BluetoothGattDescriptor descriptor = charSamplingNotify.getDescriptors().get(0);
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		} catch (Exception e) {
		}
	}

	/**
	 * volatile because it is written on GATT callback threads and polled by waitIdle on other
	 * threads.
	 */
	public volatile boolean mBusy = false;

	/**
	 * Returns true as soon as mBusy is clear, including at once when it is already clear; it
	 * returns false only if the flag stays set for all 299 polls.
	 */
	public boolean waitIdle() {
		int i = GATT_WRITE_TIMEOUT / 10;
		while (--i > 0) {
			if (mBusy) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
		return i > 0;
	}

	/**
	 * checkGatt
	 */
	private boolean checkGatt() {
		// A write is refused while another operation holds mBusy, rather than being queued.
		boolean result = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Log.e(getSide("_checkGatt"), "BluetoothAdapter not initialized");
		} else if (gatt == null) {
			Log.e(getSide("_checkGatt"), "BluetoothGatt not initialized");
		} else if (mBusy) {
			Log.e(getSide("_checkGatt"), "LeService busy");
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 写入成功与否依据 onCharacteristicWrite 中 status 的状态
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte b) {
		// Wraps one byte as the characteristic value, then applies the checks of the overload
		// below.
		byte[] val = new byte[1];
		val[0] = b;
		characteristic.setValue(val);
		return writeCharacteristic(characteristic);
	}

	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		boolean result = false;
		if (!checkGatt()) {
			result = false;
		} else {
			// 备注，该函数调用成功仅表示封包发送成功，无法确保写成功。回调函数 onCharacteristicWrite 执行的状态才能代表写操作的真实状态
			mBusy = true;
			result = gatt.writeCharacteristic(characteristic);
		}
		return result;
	}

	/**
	 * 读取 BlockCount
	 * 
	 * @return
	 */
	public boolean readBlockCount() {
		// On the serial-port path, the read is queued on the OAD service, and the queue is started
		// only when this is its only task; a longer queue is assumed to be running already. The
		// other path reads directly when the client is idle.
		boolean result = true;
		if (gatt != null) {
			if (charBlockCount != null) {
				if (enableSerialport()) {
					taskQueue.buildTaskForReadBlockCount(serviceOAD);
					if (taskQueue.getSize() == 1) {
						taskQueue.startTask();
					}
				} else if (!checkGatt()) {
					result = false;
				} else {
					mBusy = true;
					result = gatt.readCharacteristic(charBlockCount);
					Log.e(getSide("【readBlockCount】"), "result:" + result);
				}
			} else {
				Log.e(getSide("【readBlockCount】"), "charBlockCount != null");
				result = false;
			}
		} else {
			Log.e(getSide("【readBlockCount】"), "gatt != null");
			result = false;
		}
		return result;
	}

	/**
	 * True from link-up onward, even before services are discovered or notifications are
	 * subscribed.
	 */
	public boolean isConnected() {
		return connectState == STATE_CONNECTED;
	}

	/**
	 * Sending characteristics
	 */

	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic chr, int status) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_NAME, deviceInfo.getDeviceName());
		intent.putExtra(EXTRA_UUID, chr.getUuid().toString());
		intent.putExtra(EXTRA_DATA, chr.getValue());
		intent.putExtra(EXTRA_STATUS, status);
		mContext.sendBroadcast(intent);
		// Serial-port responses leave mBusy set, because a command is complete only when its
		// response has been assembled, not at each notification.
		if (!chr.getUuid().equals(DeviceUUID.Charact_Serialport02)) {
			mBusy = false;
		}
	}

	private void getTargetImageInfo() {
		// Runs on a worker thread; it writes only after any pending operation clears, and waits
		// again for the write callback.
		boolean ok = waitIdle();
		Log.e(getSide("_getTargetImageInfo"), "getTargetImageInfo:" + ok);
		if (ok) {
			if (charIdentify != null) {
				ok = writeCharByWaitMode(charIdentify, (byte) 0xFD);
				Log.e(getSide("_getTargetImageInfo"), "writeCharByWaitMode 0xFD:" + ok);
			} else {
				Log.e(getSide("_getTargetImageInfo"), "ok = true, charIdentify = null");
			}
		} else {
			Log.e(getSide("_getTargetImageInfo"), "ok = false 1");
		}
		if (!ok) {
			Log.e(getSide("_getTargetImageInfo"), "获取固件包信息失败！");
		}
	}

	/**
	 * Returns true only if the write started and mBusy cleared before the timeout.
	 */
	private boolean writeCharByWaitMode(BluetoothGattCharacteristic c, byte v) {
		boolean ok = writeCharacteristic(c, v);
		Log.e(getSide("【writeCharByWaitMode】"), "ok:" + ok);
		if (ok) {
			ok = waitIdle();
		}
		return ok;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	private String getSide(String tag) {
		String deviceName = deviceInfo.getDeviceName();
		if (!TextUtils.isEmpty(deviceName)) {
			// Log tags start with the last character of the device name: "Thermometer_L" and
			// "_connect" give "L_connect"; an empty name gives "?".
			return deviceName.substring(deviceName.length() - 1) + tag;
		} else {
			return "?" + tag;
		}
	}

	public boolean isLeftSide() {
		boolean result = false;
		String deviceName = deviceInfo.getDeviceName();
		if (!TextUtils.isEmpty(deviceName)) {
			// Only the exact name "Thermometer_L" counts as left; any other name, including an
			// empty one, counts as right.
			result = deviceName.equals("Thermometer_L");
		} else {
			Log.e("isLeftSide", "Error: deviceName is empty");
		}
		return result;
	}

	public synchronized void startDataDownload() {
		try {
			deviceInfo.setDataDownloaded(false);
			// The serial-port path restarts from record 0 and asks for the count, and the
			// HIS_TOTAL response then drives the download; the other path queues the count read.
			if (enableSerialport()) {
				deviceInfo.setHistoryDataDownloadIndex((short) 0);
				taskQueue.addTaskForSerialport(SerialportOperation.getHistoryDataCount());
			} else {
				taskQueue.buildTaskForReadHistoryDataCount(serviceFunction);
			}
			taskQueue.startTask();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isTaskQueueEmpty() {
		return taskQueue.isEmpty();
	}

	/**
	 * 设置为低采样频率
	 */
	public void setLowFrequency() {
		// Only the serial-port path has a low-frequency command; on the other path this call does
		// nothing.
		if (enableSerialport()) {
			byte[] values = SerialportOperation.getLowFrequency();
			taskQueue.addTaskForSerialport(values);
			taskQueue.startTask();
			Log.e(getSide("_setLowFrequency"), "values:" + Kit.byte2List(values));
		}
	}
}
