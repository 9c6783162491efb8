/*
 * A process-wide singleton over one private preferences file. Getters return the given default for
 * a missing key, and each setter commits at once.
 */
package com.renmenia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置，保存在一个 SharedPreferences 文件里，重启后仍在
 */
public class SettingShareData {

	private static SettingShareData instance;
	private final Context app;
	private final SharedPreferences sp;

	private SettingShareData(Context app) {
		this.app = app;
		sp = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	public static synchronized SettingShareData getInstance(Context ctx) {
		// Held on the application context so that no activity is kept alive; a different
		// application context replaces the instance.
		Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		if (instance == null || instance.app != app)
			instance = new SettingShareData(app);
		return instance;
	}

	public String getKeyValueString(String key, String def) {
		// Reading a key stored under another type throws ClassCastException.
		return sp.getString(key, def);
	}

	public boolean getKeyValueBoolean(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	public long getKeyValueLong(String key, long def) {
		return sp.getLong(key, def);
	}

	public int getKeyValueInt(String key, int def) {
		return sp.getInt(key, def);
	}

	public void setKeyValue(String key, String v) {
		// commit writes synchronously, blocking the calling thread until the file is saved.
		sp.edit().putString(key, v).commit();
	}

	public void setKeyValue(String key, boolean v) {
		sp.edit().putBoolean(key, v).commit();
	}

	public void setKeyValue(String key, long v) {
		sp.edit().putLong(key, v).commit();
	}

	public void setKeyValue(String key, int v) {
		sp.edit().putInt(key, v).commit();
	}
}
