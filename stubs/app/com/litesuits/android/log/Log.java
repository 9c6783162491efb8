// Stand-in for LiteHttp's log helper: forwards to android.util.Log.
package com.litesuits.android.log;

public final class Log {

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}
}
