/*
 * Singleton wrapper around the Android BluetoothAdapter. init takes the adapter from the system
 * BluetoothManager, and later calls query it, turn it on or off, and start or stop LE scans. The
 * adapter may be null until init runs, or until isBluetoothEnable fills it from the default
 * adapter. isScan records whether a scan was started, so scanBleDevice toggles between starting
 * and stopping. disableBluetooth counts its calls and shows a reset dialog once its limit is
 * reached.
 */
package com.renmenia.android.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.renmenia.android.MyApplication;

import java.util.UUID;

/**
 * Targets API 18, the level that added BluetoothManager and LE scanning.
 */
@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothManagerUtils {

	private static BluetoothManagerUtils instance;
	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Passed as EXTRA_DISCOVERABLE_DURATION, which is in seconds, so 3600 is one hour.
	 */
	private final int DEVICES_DISCOVERABLE_DURATION = 3600;
	private boolean isScan = false;

	public static BluetoothManagerUtils getInstance() {

		if (instance == null) {
			instance = new BluetoothManagerUtils();
		}
		return instance;

	}

	/**
	 * Must run before bluetoothDeviceVisible or isHasBle, because both use mContext.
	 */
	public void init(Context mContext) {
		this.mContext = mContext;
		BluetoothManager bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

	}

	public boolean onBluetooth() {

		return mBluetoothAdapter == null ? false : mBluetoothAdapter.enable();

	}

	/**
	 * Falls back to the default adapter when init has not run, and keeps it for later calls.
	 */
	public boolean isBluetoothEnable() {
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		return mBluetoothAdapter == null ? false : mBluetoothAdapter.isEnabled();
	}

	public void bluetoothDeviceVisible() {
		Intent discoverableIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);

		discoverableIntent.putExtra(
				BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
				DEVICES_DISCOVERABLE_DURATION);

		mContext.startActivity(discoverableIntent);
	}

	/**
	 * Returns without scanning if there is no adapter or it is off. A call made while a scan is
	 * running stops that scan instead of starting one. A null serviceUuids scans without a service
	 * filter.
	 */
	@SuppressWarnings("deprecation")
	public void scanBleDevice(UUID[] serviceUuids,
			BluetoothAdapter.LeScanCallback leScanCallback) {

		if ((mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()))
			return;

		if (!isScan) {
			isScan = true;
			if (serviceUuids == null) {

				mBluetoothAdapter.startLeScan(leScanCallback);
			} else {
				mBluetoothAdapter.startLeScan(serviceUuids, leScanCallback);
			}
		}else {
			stopScan(leScanCallback);
		}

	}

	/**
	 * isScan is cleared before stopLeScan, so the flag ends up false even if stopping throws.
	 */
	@SuppressWarnings("deprecation")
	public void stopScan(BluetoothAdapter.LeScanCallback leScanCallback) {

		if (isScan) {
			isScan = false;
			try {
				if (mBluetoothAdapter != null) {
					mBluetoothAdapter.stopLeScan(leScanCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public void isHasBle() {

		if (!mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(mContext, "不支付BLE", Toast.LENGTH_SHORT).show();
		}

	}



	public BluetoothAdapter getmBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	public boolean isScan() {
		return isScan;
	}

	public boolean isEnable() {
		return mBluetoothAdapter == null ? false : mBluetoothAdapter.isEnabled();
	}

	/**
	 * Trace: the first call (count 0) disables the adapter and count becomes 1. The second call
	 * (count 1) shows the reset dialog and count becomes 2. Later calls do nothing, and nothing
	 * shown here resets the count.
	 */
	private final int Max_BluetoothDisableCount = 1;
	private int bluetoothDisableCount = 0;

	public void disableBluetooth(BluetoothDevice device) {
		String name = device.getName();
		boolean result = false;
		boolean removeResult = false;
		if (bluetoothDisableCount < Max_BluetoothDisableCount) {
			result = BluetoothAdapter.getDefaultAdapter().disable();
			Log.e("【Bluetooch disable】 for " + name, "disable:" + result + " remove:" + removeResult);
			bluetoothDisableCount++;
		} else if (bluetoothDisableCount == Max_BluetoothDisableCount) {
			MyApplication.getInstance().showResetSystemDialog();
			Log.e("【Bluetooch disable】 for " + name, "bluetoochDisableCount:"+bluetoothDisableCount);
			bluetoothDisableCount++;
		}
	}

	/**
	 * Uses the default adapter directly rather than mBluetoothAdapter.
	 */
	public void enableBluetooth() {
		boolean result = BluetoothAdapter.getDefaultAdapter().enable();
		Log.e("【Bluetooch enable】", "result:"+result);
	}

}
