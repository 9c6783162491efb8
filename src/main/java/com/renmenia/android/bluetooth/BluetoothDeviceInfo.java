/*
 * A mutable holder with no checks; its fields start as null, 0 and false until a caller sets them.
 */
package com.renmenia.android.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的一个蓝牙设备及其信号强度。
 */
public class BluetoothDeviceInfo {

	private BluetoothDevice bluetoothDevice;
	private int rssi;
	private boolean select;

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public boolean isSelect() {
		return select;
	}
}
