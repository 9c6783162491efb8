/*
 * Turns any object into JSON with Gson, falling back to String.valueOf if serialization throws.
 */
package com.renmenia.android.utils;

import com.google.gson.Gson;

/**
 * 把对象转成可读的 JSON 文本，用于错误反馈
 */
public class PackageHelper {

	public static String Pack(Object o) {
		try {
			return new Gson().toJson(o);
		} catch (Throwable e) {
			return String.valueOf(o);
		}
	}
}
