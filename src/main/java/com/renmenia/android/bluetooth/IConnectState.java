/*
 * Callback contract for reporting a device's connection status with a connected count, or a failed
 * device address, plus key strings for passing those values by name.
 */
package com.renmenia.android.bluetooth;

public interface IConnectState {
	void status(String deviceName, int status, int size);
	void failDevice(String deviceAddress);
	public static final String DEVICE_NAME = "device_name";
	public static final String CONNECT_SIZE_KEY = "connect_size";
	public static final String CONNECT_STATUS_KEY = "connect_statu";
	public static final String FAIL_NAME_KEY = "fail_name";
	public static final String CONNECT_ACTION = "connect_action";
}
