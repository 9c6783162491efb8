/*
 * Callback contract that delivers status, local data maps, battery level and temperature maps,
 * each tagged with its DeviceInfo.
 */
package com.renmenia.android.bluetooth;

import java.util.HashMap;

public interface IDataCallBack {
	void callBackStatus(DeviceInfo deviceInfo);
	void callLocalData(DeviceInfo deviceInfo,HashMap<String, Object> map);
	void callBackBattery(DeviceInfo deviceInfo,int battery);
	void callBackTemp(DeviceInfo deviceInfo,HashMap<String, Object> map);
}
