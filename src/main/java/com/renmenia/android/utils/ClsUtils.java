/*
 * Calls BluetoothDevice's removeBond through reflection and returns its boolean result; lookup or
 * invocation failures propagate to the caller.
 */
package com.renmenia.android.utils;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙隐藏接口
 */
public class ClsUtils {

	/** 取消配对 */
	public static boolean removeBond(BluetoothDevice d) throws Exception {
		return (Boolean) d.getClass().getMethod("removeBond").invoke(d);
	}
}
