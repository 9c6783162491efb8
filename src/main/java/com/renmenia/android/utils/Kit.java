/*
 * Static helpers with no state beyond two constants: logging, version comparison, MD5 request
 * tokens from a salted password, ID card checks, number formatting, unit conversion and the byte
 * orders of the device protocol, including seconds counted from the device base time.
 */
package com.renmenia.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * 常用工具：日志、版本、密码摘要、校验、格式化和设备协议的字节转换
 */
public class Kit {

	private static final String SALT = "SALT_PLACEHOLDER";
	/** 设备计时的起点：2000-01-01 00:00:00 UTC，设备上报的是距此的秒数 */
	private static final long BASE_TIME = 946684800000L;

	/** 打印请求；其中 pwd= 的值以 *** 代替 */
	public static void logRequest(String s) {
		// Replaces the word characters after each pwd=, so a=1&pwd=abc&b=2 logs as
		// a=1&pwd=***&b=2; a null argument logs "null".
		Log.i("【Request】", String.valueOf(s).replaceAll("pwd=\\w*", "pwd=***"));
	}

	public static void logResponse(String s) {
		Log.i("【Response】", String.valueOf(s));
	}

	/** 调用处的 "文件:行号"，用作日志 tag */
	public static String getLine() {
		// Element 0 is getLine itself, so element 1 is its caller.
		StackTraceElement e = new Throwable().getStackTrace()[1];
		return e.getFileName() + ":" + e.getLineNumber();
	}

	public static String getExceptionAllInformation(Throwable e) {
		if (e == null)
			return "";
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String byte2List(byte[] b) {
		if (b == null)
			return "null";
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < b.length; i++)
			sb.append(i == 0 ? "" : ", ").append(String.format("%02X", b[i] & 0xFF));
		return sb.append("]").toString();
	}

	public static String getAppVersionName(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** a 比 b 新返回正数，相同返回 0，旧返回负数；按点分段逐段比较，缺的段按 0 */
	public static int compareVersion(String a, String b) {
		String[] x = versionParts(a), y = versionParts(b);
		// Missing parts count as "0", so "1.0" equals "1". A null or blank version has no parts,
		// and one leading V or v is dropped.
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			int c;
			try {
				// Numeric comparison makes "v1.10" newer than "1.9" (10 > 9). Non-numeric parts
				// fall back to String.compareTo, so only the sign of the result matters.
				c = Long.compare(Long.parseLong(p), Long.parseLong(q));
			} catch (NumberFormatException e) {
				c = p.compareTo(q);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static String[] versionParts(String v) {
		v = v == null ? "" : v.trim();
		if (v.startsWith("V") || v.startsWith("v"))
			v = v.substring(1);
		return v.length() == 0 ? new String[0] : v.split("\\.");
	}

	/** 用浏览器下载新版安装包 */
	public static void downLoadApk(Context ctx, String url) {
		if (isNullOrEmpty(url))
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; a failed
		// start, such as no browser, is only logged.
		if (!(ctx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (Exception e) {
			Log.e("【downLoadApk】", "" + e);
		}
	}

	public static String getTypeByPackage(Context ctx) {
		return ctx.getPackageName();
	}

	public static String getHttpTimestamp() {
		return String.valueOf(System.currentTimeMillis());
	}

	/** 登录令牌：md5(加盐密码 + 时间戳)，服务器用保存的加盐密码同样计算 */
	public static String getHttpToken(String password, String timestamp) {
		// Uses two MD5 rounds: the salted password is hashed first, and its hex string is hashed
		// again with the timestamp.
		return md5(packPassword(password) + timestamp);
	}

	/** 服务器保存的密码形式：md5(密码 + 盐) */
	public static String packPassword(String raw) {
		return md5(raw + SALT);
	}

	/** 小写 32 位十六进制 MD5 */
	public static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte v : b)
			sb.append(String.format("%02x", v & 0xFF));
		return sb.toString();
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** 扫描到的设备名不是体温计时返回 true（丢弃） */
	public static boolean isFilteredName(String name) {
		// The prefix check is case-sensitive, and an unnamed device is always dropped.
		return name == null || !name.startsWith("Thermometer");
	}

	/** 18 位居民身份证：前 17 位数字、校验位（ISO 7064 MOD 11-2）和出生日期 */
	public static boolean isIdCard(String id) {
		if (id == null || !id.matches("\\d{17}[\\dXx]"))
			return false;
		int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++)
			sum += (id.charAt(i) - '0') * w[i];
		// The remainder indexes the expected check character, so remainder 0 needs 1 and remainder
		// 2 needs X; a lowercase x is uppercased first.
		if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(id.charAt(17)))
			return false;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// Strict parsing rejects dates such as month 13 instead of rolling them over. Zero-based
		// characters 6 to 13 hold the birth date, which may not be in the future.
		f.setLenient(false);
		try {
			return !f.parse(id.substring(6, 14)).after(new Date());
		} catch (ParseException e) {
			return false;
		}
	}

	/** 第 17 位为偶数是女性 */
	public static boolean isFemale(String id) {
		// Does no checks of its own, so call it only on strings that isIdCard accepted.
		return (id.charAt(16) - '0') % 2 == 0;
	}

	/** 四舍五入到 pattern（如 "#.00"） */
	public static double formatDouble(double v, String pattern) {
		if (Double.isNaN(v) || Double.isInfinite(v))
			return v;
		// Rounding the decimal string avoids binary error: 2.345 with "#.00" gives 2.35, though
		// the double itself lies just below 2.345.
		return Double.parseDouble(formatDouble(String.valueOf(v), pattern));
	}

	public static String formatDouble(String v, String pattern) {
		try {
			// US symbols keep a dot as the separator, so the text parses back in any locale; any
			// failure gives an empty string.
			DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
			df.setRoundingMode(RoundingMode.HALF_UP);
			return df.format(new BigDecimal(v.trim()));
		} catch (Exception e) {
			return "";
		}
	}

	public static int dp2px(int dp, Resources r) {
		// Adding 0.5 rounds positive values: 3dp at density 1.5 gives 4.5 + 0.5, so 5.
		return (int) (dp * r.getDisplayMetrics().density + 0.5f);
	}

	public static float dp2px(float dp, Resources r) {
		return dp * r.getDisplayMetrics().density;
	}

	/** 服务器颜色为 0xRRGGBB，补上不透明 alpha */
	public static int int2Color(int c) {
		// 0x3366CC becomes 0xFF3366CC; alpha bits already set in the input stay set.
		return 0xFF000000 | c;
	}

	public static void setWindowAlpha(Activity a, float alpha) {
		if (a == null)
			return;
		WindowManager.LayoutParams lp = a.getWindow().getAttributes();
		lp.alpha = alpha;
		a.getWindow().setAttributes(lp);
	}

	public static void addUnderLine(TextView tv) {
		// setFlags replaces all existing paint flags with these two.
		tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	}

	public static void stopTimer(Timer t) {
		if (t != null) {
			t.cancel();
			t.purge();
		}
	}

	/** 高字节在前 */
	public static byte[] short2Byte(short v) {
		// Big-endian, unlike the methods below: 0x1234 gives {0x12, 0x34}.
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	/** 低字节在前（设备的字节序） */
	public static byte[] intToByteArray(int v) {
		// 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	/** 低字节在前，最多 4 字节 */
	public static int bytes2Int(byte[] b) {
		// A four-byte value with the top bit set comes back negative.
		return (int) bytes2long(b, 4);
	}

	/** 低字节在前，最多 8 字节 */
	public static long bytes2long(byte[] b) {
		return bytes2long(b, 8);
	}

	private static long bytes2long(byte[] b, int max) {
		long v = 0;
		// Walks from the last used byte down, so b[0] ends up least significant. Shorter arrays
		// work, and bytes past max are ignored.
		for (int i = Math.min(max, b.length) - 1; i >= 0; i--)
			v = (v << 8) | (b[i] & 0xFF);
		return v;
	}

	public static long getBaseTime() {
		return BASE_TIME;
	}

	/** 按服务器时间校正后的当前时刻，距 getBaseTime() 的秒数 */
	public static int getSecondWithBaseTime(long serverTimeOffset) {
		// The offset is in milliseconds. Integer division drops partial seconds, and an int covers
		// about 68 years of seconds from the base.
		return (int) ((System.currentTimeMillis() + serverTimeOffset - BASE_TIME) / 1000);
	}

	public static boolean createBond(BluetoothDevice d) {
		try {
			return d.createBond();
		} catch (Exception e) {
			Log.e("【createBond】", "" + e);
			return false;
		}
	}

	/** 文件的 MD5 与给定值一致（不分大小写） */
	public static boolean checkFileVerifyCode(String filePath, String md5) {
		if (isNullOrEmpty(md5))
			return false;
		InputStream in = null;
		try {
			in = new FileInputStream(new File(filePath));
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				digest.update(buf, 0, n);
			// The expected value is trimmed and compared ignoring case; a missing file or a read
			// error gives false.
			return hex(digest.digest()).equalsIgnoreCase(md5.trim());
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}
}
