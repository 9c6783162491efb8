/*
 * Keeps one BluetoothDeviceHandler per device name and drives reconnection for all of them.
 * connectDevice registers a handler and hands it this manager as its IConnectState.
 * startReconnectThread launches a loop that calls checkDeviceConnectStatus every 5 seconds. Each
 * pass either marks every handler disconnected and re-enables the adapter when Bluetooth is off,
 * or asks at most one due handler to reconnect, rotating through the map by name. Handler
 * callbacks arrive in status and failDevice, and both are turned into "connect_action" broadcasts
 * through the application.
 */
package com.renmenia.android.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.renmenia.android.MyApplication;
import com.renmenia.android.mode.data.DeviceTag;
import com.renmenia.android.utils.ThreadPool;

import java.util.HashMap;

public class BluetoothConnectManager implements IConnectState {

	/**
	 * This is a lazily created singleton, and getInstance takes no lock while creating it.
	 */
	private static BluetoothConnectManager bluetoothConnectManager;
	/**
	 * Keyed by DeviceTag.name, so each name has at most one handler. Connecting the same name
	 * again replaces the old handler.
	 */
	private HashMap<String, BluetoothDeviceHandler> handlerMap = new HashMap<String, BluetoothDeviceHandler>();
	private IConnectState mConnectState = this;
	/**
	 * Set by startReconnectThread and cleared by closeAll. HolterConnect re-checks it after each
	 * 5-second sleep and exits when it is false or a newer loop has been started.
	 */
	private volatile boolean isRun = false;
	private volatile HolterConnect holterConnect;
	/**
	 * Holds the key of the handler that was last asked to reconnect, so the next pass moves on to
	 * a different handler instead of retrying the same one first.
	 */
	String lastReconnectDeviceName = "";

	public static BluetoothConnectManager getInstance() {
		if (bluetoothConnectManager == null){
			bluetoothConnectManager = new BluetoothConnectManager();
		}
		return bluetoothConnectManager;
	}

	/**
	 * A null or empty name is only logged. Otherwise the new handler is built first, then any
	 * handler already under that name is marked disconnected and dropped before the new one takes
	 * its place.
	 */
	public synchronized void connectDevice(Context context, DeviceTag device, IDataCallBack dataCallBack) {
		if (!TextUtils.isEmpty(device.name)) {
			BluetoothDeviceHandler deviceHandler = new BluetoothDeviceHandler(context, dataCallBack, device);
			deviceHandler.setmConnectState(this);
			if (handlerMap.containsKey(device.name)) {
				Log.e("【connectDevice】", "setDisconnectedStatus");
				handlerMap.get(device.name).setDisconnectedStatus();
				handlerMap.remove(device.name);
			}
			handlerMap.put(device.name, deviceHandler);
		}else{
			Log.e("【Error】", "deviceName = null address:"+ device.address);
		}
	}
	
	/**
	 * Besides the named entry, this also removes and disconnects any entries stored under "" or
	 * null. HashMap accepts both as keys.
	 */
	public synchronized void cleanDevice(String deviceName){
		if(handlerMap.isEmpty()){
			return;
		}
		if(handlerMap.containsKey(deviceName)){
			BluetoothDeviceHandler bluetoothDeviceHandler = handlerMap.remove(deviceName);
			if(bluetoothDeviceHandler != null){
				Log.e("【cleanDevice】", "deviceName setDisconnectedStatus");
				bluetoothDeviceHandler.setDisconnectedStatus();
			}
		}
		
		if(handlerMap.containsKey("")){
			BluetoothDeviceHandler bluetoothDeviceHandler = handlerMap.remove("");
			if(bluetoothDeviceHandler != null){
				Log.e("【cleanDevice】", "Empty setDisconnectedStatus");
				bluetoothDeviceHandler.setDisconnectedStatus();
			}
		}
		
		if(handlerMap.containsKey(null)){
			BluetoothDeviceHandler bluetoothDeviceHandler = handlerMap.remove(null);
			if(bluetoothDeviceHandler != null){
				Log.e("【cleanDevice】", "null setDisconnectedStatus");
				bluetoothDeviceHandler.setDisconnectedStatus();
			}
		}
	}

	/**
	 * When Bluetooth is off, every handler is marked disconnected, failDevice is reported with a
	 * null name, and the adapter is asked to turn on. No reconnect is tried until a later pass
	 * finds Bluetooth on.
	 */
	public synchronized void checkDeviceConnectStatus() {
		try {
			if (!BluetoothManagerUtils.getInstance().isBluetoothEnable()) {
				for (String key : handlerMap.keySet()) {
					BluetoothDeviceHandler deviceHandler = handlerMap.get(key);
					if (deviceHandler != null) {
						Log.e("【checkDeviceConnectStatus】", "setDisconnectedStatus");
						deviceHandler.setDisconnectedStatus();
					}
				}

				if (mConnectState != null) {
					mConnectState.failDevice(null);
				}
				BluetoothManagerUtils.getInstance().enableBluetooth();
				return;
			}

			// Trace with handlers A, B, C in iteration order and last = A. At A the key matches
			// last, so last is cleared. At B the empty branch runs checkReconnect, and if it
			// returns true, last becomes B and the pass stops. If B is not due, C is tried the
			// same way.
			for (String key : handlerMap.keySet()) {
				BluetoothDeviceHandler handler = handlerMap.get(key);
				// With a single handler, the rotation is reset on every pass, so that handler is
				// tried each time.
				if (handlerMap.size() == 1)
					lastReconnectDeviceName = "";
				if (TextUtils.isEmpty(lastReconnectDeviceName)) {
					if (checkReconnect(handler)) {
						lastReconnectDeviceName = key;
						break;
					}

				} else if (key.equals(lastReconnectDeviceName)) {
					lastReconnectDeviceName = "";
				} else {
					if (checkReconnect(handler)) {
						lastReconnectDeviceName = key;
						break;

					}
				}
			}
		} catch (Exception e) {
			// Any exception is printed and swallowed, so one failed pass does not end the polling
			// thread.
			e.printStackTrace();
		}

	}

	/**
	 * A handler is retried only when its last attempt began more than 10 s ago, i.e.
	 * startConnectTime + 10000 is less than now. While a firmware update is running, only the
	 * handler whose name matches the device being updated may reconnect. The method returns true
	 * only when tryConnect returns true.
	 */
	private boolean checkReconnect(BluetoothDeviceHandler handler) {
		boolean result = false;
		if ((handler.startConnectTime + 10 *1000) < System.currentTimeMillis()) {
			MyApplication app = MyApplication.getInstance();
			if(app == null){
				Log.e("【checkReconnect】", "app = null");
			}else if(app.getOAD() != null){
				if (app.getOAD().isUpdatingFirmware) {
					// 固件升级中只重连正在升级的设备
					if(!app.getOAD().getDeviceInfo().getDeviceName().equals( handler.getDeviceInfo().getDeviceName()))
						return false;
				}else {
					Log.e("【checkReconnect】", "isUpdatingFirmware:false oadDeviceName:"+app.oadDeviceName + " handler:"+handler.getDeviceInfo().getDeviceName());
				}
			}else{
				Log.e("【checkReconnect】", "app.getOAD() = null");
			}
		
			// A true result from tryConnect is passed on through mConnectState.failDevice with
			// this device's name.
			if (handler.tryConnect()) {
				if (mConnectState != null) {
					mConnectState.failDevice(handler.getDeviceInfo().getDeviceName());
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Stops the polling loop and empties the map. disconnectAll, by contrast, keeps the handlers
	 * registered.
	 */
	public synchronized void closeAll() {
		isRun = false;
		for (String key : handlerMap.keySet()) {
			BluetoothDeviceHandler deviceHandler = handlerMap.get(key);
			if (deviceHandler != null) {
				Log.e("【closeAll】", "setDisconnectedStatus");
				deviceHandler.setDisconnectedStatus();
			}
		}
		handlerMap.clear();
	}

	public synchronized void disconnectAll() {
		for (String key : handlerMap.keySet()) {
			BluetoothDeviceHandler deviceHandler = handlerMap.get(key);
			if (deviceHandler != null) {
				Log.e("【disconnectAll】", "setDisconnectedStatus");
				deviceHandler.setDisconnectedStatus();
			}
		}
	}

	/**
	 * Counts the handlers that report connected and broadcasts that count together with the status
	 * and device name.
	 */
	@Override
	public synchronized void status(String name, int status, int size) {
		int connectedCount = 0;
		for (String key : handlerMap.keySet()) {
			BluetoothDeviceHandler handler = handlerMap.get(key);
			if (handler.isConnected()) {
				connectedCount++;
			}
		}

		Intent intent = new Intent(CONNECT_ACTION);
		intent.putExtra(CONNECT_STATUS_KEY, status);
		intent.putExtra(CONNECT_SIZE_KEY, connectedCount);
		intent.putExtra(DEVICE_NAME, name);
		MyApplication.getInstance().sendBroadcast(intent);
	}

	public void setmConnectState(IConnectState mConnectState) {
		this.mConnectState = mConnectState;
	}

	/**
	 * Returns true as soon as one handler reports connected, and false for an empty map.
	 */
	public synchronized boolean hasDeviceConnected() {
		boolean connected = false;
		for (String key : handlerMap.keySet()) {
			BluetoothDeviceHandler handler = handlerMap.get(key);
			if (handler.isConnected()) {
				connected = true;
				break;
			}
		}
		return connected;
	}

	/**
	 * Counts registered handlers whether or not they are connected.
	 */
	public int connectCount() {
		return handlerMap.size();
	}

	/**
	 * Uses the same "connect_action" action as status, but carries only the fail_name extra.
	 */
	@Override
	public void failDevice(String deviceName) {
		Intent intent = new Intent(CONNECT_ACTION);
		intent.putExtra(FAIL_NAME_KEY, deviceName);
		MyApplication.getInstance().sendBroadcast(intent);
	}

	/**
	 * Synchronized so concurrent callers cannot start two loops. After closeAll clears isRun, the
	 * loop can be started again.
	 */
	public synchronized void startReconnectThread() {
		if (!isRun) {
			isRun = true;
			ThreadPool.getInstance().exeRun(holterConnect = new HolterConnect());
		}
	}

	public BluetoothDeviceHandler getBleHandDev(String deviceName) {
		return handlerMap.get(deviceName);
	}

	/**
	 * Returns false as soon as one device is not marked updated. An empty map returns true.
	 */
	public synchronized boolean checkUpdate() {
		boolean updated = true;
		for (String key : handlerMap.keySet()) {
			BluetoothDeviceHandler handler = handlerMap.get(key);
			DeviceInfo deviceInfo = handler.getDeviceInfo();
			if (!deviceInfo.isUpdate()) {
				updated = false;
				break;
			}
		}
		return updated;
	}
	/**
	 * 根据设备名，获取蓝牙设备详细信息
	 * @param deviceName
	 * @return
	 */
	public DeviceInfo getDeviceInfo(String deviceName) {
		if (handlerMap.containsKey(deviceName)) {
			return handlerMap.get(deviceName).getDeviceInfo();
		}
		return null;
	}

	public void startDataDownload(String deviceName) {
		if (handlerMap.containsKey(deviceName)) {
			handlerMap.get(deviceName).startDataDownload();
		}
	}

	/**
	 * Unlike cleanDevice, this leaves the handler in the map, so the reconnect loop may still
	 * reconnect it.
	 */
	public void disconnectDevice(String deviceName) {
		if(handlerMap.isEmpty()){
			return;
		}
		if(handlerMap.containsKey(deviceName)){
			BluetoothDeviceHandler bluetoothDeviceHandler = handlerMap.get(deviceName);
			if(bluetoothDeviceHandler != null){
				Log.e("【disconnectDevice】", "setDisconnectedStatus");
				bluetoothDeviceHandler.setDisconnectedStatus();	
			}
		}
	}
	
	/**
	 * Runs until isRun is false or another loop replaces it. An interrupt only cuts the current
	 * 5-second sleep short and the loop continues.
	 */
	class HolterConnect extends Thread {
		@Override
		public void run() {
			while (isRun && holterConnect == this) {
				checkDeviceConnectStatus();
				try {
					Thread.sleep(5 *1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}


}
