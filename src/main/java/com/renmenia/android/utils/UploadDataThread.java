/*
 * Runs one offline-data upload through MyApplication. isRun is cleared in finally, so the flag
 * turns false even when the upload throws.
 */
package com.renmenia.android.utils;

import android.util.Log;

import com.renmenia.android.MyApplication;

/**
 * 上传离线体温数据；isRun 从创建起到运行结束为 true，定时器据此不重复启动
 */
public class UploadDataThread implements Runnable {

	/**
	 * volatile, so a thread checking the flag sees the worker's change.
	 */
	public volatile boolean isRun = true;

	@Override
	public void run() {
		try {
			MyApplication.getInstance().uploadData();
		} catch (Exception e) {
			Log.e("【UploadDataThread】", "" + e);
		} finally {
			isRun = false;
		}
	}
}
