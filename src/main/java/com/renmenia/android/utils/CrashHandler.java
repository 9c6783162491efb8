/*
 * Becomes the default handler for uncaught exceptions and sends a device line plus the full stack
 * trace through MyApplication's silent feedback. It then passes the crash to the handler that was
 * installed before.
 */
package com.renmenia.android.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.renmenia.android.MyApplication;

/**
 * 未捕获异常：记录日志并发送错误反馈，再交给系统原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static synchronized CrashHandler getInstance() {
		if (instance == null)
			instance = new CrashHandler();
		return instance;
	}

	/** 设为默认的未捕获异常处理器，保留原来的处理器 */
	public void init(Context ctx) {
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		// Skipped when init runs twice, since otherwise the handler would chain to itself without
		// end.
		if (h != this)
			defaultHandler = h;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String info = Kit.getExceptionAllInformation(ex);
		Log.e("【CrashHandler】", info);
		// Any failure here is caught so that the earlier handler is still reached.
		try {
			MyApplication.getInstance().silentFeedback(Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
					+ " thread:" + thread.getName(), info);
			Thread.sleep(2000); // 留时间把反馈发出去
		} catch (Throwable e) {
			Log.e("【CrashHandler】", "" + e);
		}
		if (defaultHandler != null)
			defaultHandler.uncaughtException(thread, ex);
	}
}
