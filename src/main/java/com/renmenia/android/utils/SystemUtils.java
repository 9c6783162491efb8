/*
 * Static helpers that each stand alone: a daily alarm, screen size, connectivity check, status bar
 * colouring and a lookup of running tasks. setStatusBar passes one fixed drawable to
 * setStatusBarByRes, which turns it into a single colour. isRunningApp and getRunningClassName
 * both go through getTask, which returns the first of up to 100 running tasks whose top activity
 * belongs to the given package.
 */
package com.renmenia.android.utils;

import java.util.Calendar;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.renmenia.android.R;
import com.renmenia.android.receiver.AlarmReceiver;

/**
 * 系统相关：每日提醒闹钟、屏幕、网络、状态栏和运行中的任务
 */
public class SystemUtils {

	/** 每天 20 点触发一次 AlarmReceiver（无 action），由它判断当天是否提醒 */
	public static void registerAlarm(Context ctx) {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending broadcast on every call,
		// so setRepeating replaces the earlier alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 20);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// If 20:00 has already passed today, for example on a call at 21:30, the first trigger
		// moves to 20:00 tomorrow so the alarm does not fire at once.
		if (c.getTimeInMillis() < System.currentTimeMillis())
			c.add(Calendar.DAY_OF_MONTH, 1);
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
				c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
	}

	/**
	 * Width first, then height, both in pixels as the current resources report them.
	 */
	public static int[] getDisplayScreenResolution(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void setStatusBar(Activity a) {
		setStatusBarByRes(a, R.drawable.bg_statusbar_common);
	}

	/** 状态栏用该图片左上角的颜色（API 21 起） */
	public static void setStatusBarByRes(Activity a, int drawableRes) {
		// setStatusBarColor exists only from API 21, so on older versions the status bar is left
		// unchanged.
		if (Build.VERSION.SDK_INT < 21)
			return;
		try {
			Drawable d = a.getResources().getDrawable(drawableRes);
			// The drawable is drawn with 1x1 bounds into a 1x1 bitmap, and that single pixel is
			// read back as the status bar colour.
			Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, 1, 1);
			d.draw(new Canvas(b));
			Window w = a.getWindow();
			// Translucent status has to be cleared and system bar backgrounds enabled, otherwise
			// the colour set below does not show.
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(b.getPixel(0, 0));
		} catch (Exception e) {
			// Any failure, such as a missing resource, is only logged, and the status bar stays as
			// it was.
			Log.e("【setStatusBar】", "" + e);
		}
	}

	public static void setTranslucentStatus(Activity a, boolean on) {
		if (on)
			a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		else
			a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	public static boolean isRunningApp(Context ctx, String pkg) {
		return getTask(ctx, pkg) != null;
	}

	/** 该应用任务栈顶 Activity 的类名，没有时为 "" */
	public static String getRunningClassName(Context ctx, String pkg) {
		ActivityManager.RunningTaskInfo task = getTask(ctx, pkg);
		// When no task matches, the result is an empty string, not null.
		return task == null ? "" : task.topActivity.getClassName();
	}

	private static ActivityManager.RunningTaskInfo getTask(Context ctx, String pkg) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// The scan covers at most 100 tasks and skips any task with no top activity. The first
		// match wins.
		for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(100))
			if (task.topActivity != null && pkg.equals(task.topActivity.getPackageName()))
				return task;
		return null;
	}
}
