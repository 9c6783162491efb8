/*
 * Each call builds a new SimpleDateFormat, so no formatter is shared between threads. Locale.US
 * keeps the output digits independent of the device locale.
 */
package com.renmenia.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 历史页面与服务器共用的日期格式
 */
public class TimeUtil {

	/** 服务器日期参数 yyyyMMdd */
	public static String getDateStringByYMD(Date date) {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
	}

	/** 显示用 yyyy年MM月dd日 */
	public static String getDateStringByCNYMD(Date date) {
		return new SimpleDateFormat("yyyy年MM月dd日", Locale.US).format(date);
	}

	/**
	 * Inverse of getDateStringByCNYMD. Throws ParseException when the text does not begin with
	 * that pattern.
	 */
	public static Date getDateByCNYMD(String str) throws ParseException {
		return new SimpleDateFormat("yyyy年MM月dd日", Locale.US).parse(str);
	}
}
