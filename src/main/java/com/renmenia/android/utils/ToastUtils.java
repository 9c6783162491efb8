/*
 * Shows short toasts through the application context. A null context or empty text is silently
 * ignored, and calls made off the main thread are posted to the main looper.
 */
package com.renmenia.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 短提示；空文字不提示，非主线程调用时转到主线程
 */
public class ToastUtils {

	/**
	 * ctx must be non-null here, because getString runs before the null check in the other
	 * overload.
	 */
	public static void show(Context ctx, int resId) {
		show(ctx, ctx.getString(resId));
	}

	public static void show(Context ctx, final String text) {
		if (ctx == null || TextUtils.isEmpty(text))
			return;
		// The posted runnable holds the application context rather than the caller's context.
		final Context app = ctx.getApplicationContext();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}
}
