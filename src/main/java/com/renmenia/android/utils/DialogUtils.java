/*
 * All three public methods build the same dialog_confirm dialog and differ only in button texts,
 * whether a cancel button shows and whether Back cancels. Confirm dismisses the dialog and calls
 * onConfirm. The cancel button and Back both go through cancel, so the cancel listener is the one
 * path to onCancel.
 */
package com.renmenia.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.renmenia.android.R;
import com.renmenia.android.mode.interfaces.ConfirmCallBack;

/**
 * 提示对话框（布局 dialog_confirm）：确定调用 onConfirm，取消或返回键调用 onCancel
 */
public class DialogUtils {

	/** showCancel 为 false 时只有确定按钮，返回键无效 */
	public static void showConfirmDialog(Context ctx, String message, boolean showCancel, ConfirmCallBack cb) {
		// With showCancel false, no path leads to onCancel.
		show(ctx, message, "确定", showCancel ? "取消" : null, showCancel, cb);
	}

	/** 强制升级时取消按钮为"退出"，返回键无效 */
	public static void showUpgradeDialog(Context ctx, String message, ConfirmCallBack cb, boolean isForce) {
		show(ctx, message, "立即更新", isForce ? "退出" : "以后再说", !isForce, cb);
	}

	/** 单按钮提示，ctx 可为 Service（以悬浮窗显示） */
	public static void showAlertDialog(Context ctx, String message, String buttonText, boolean cancelable,
			ConfirmCallBack cb) {
		show(ctx, message, buttonText, null, cancelable, cb);
	}

	private static void show(Context ctx, String message, String ok, String cancel, boolean cancelable,
			final ConfirmCallBack cb) {
		// A null context or a finishing activity shows nothing and calls neither callback.
		if (ctx == null || ctx instanceof Activity && ((Activity) ctx).isFinishing())
			return;
		try {
			final Dialog dialog = new Dialog(ctx, R.style.dialog);
			dialog.setContentView(R.layout.dialog_confirm);
			((TextView) dialog.findViewById(R.id.tvHintMessage)).setText(message);
			TextView btnConfirm = (TextView) dialog.findViewById(R.id.btnConfirm);
			TextView btnCancel = (TextView) dialog.findViewById(R.id.btnCancel);
			btnConfirm.setText(ok);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses dismiss, not cancel, so confirming does not also trigger onCancel.
					dialog.dismiss();
					if (cb != null)
						cb.onConfirm();
				}
			});
			if (cancel == null) {
				btnCancel.setVisibility(View.GONE);
			} else {
				btnCancel.setText(cancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
			}
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					if (cb != null)
						cb.onCancel();
				}
			});
			dialog.setCancelable(cancelable);
			// Touches outside the dialog never cancel it, even when cancelable is true.
			dialog.setCanceledOnTouchOutside(false);
			// Non-activity contexts have no window token, so the dialog becomes an overlay window;
			// API 26 and later require TYPE_APPLICATION_OVERLAY.
			if (!(ctx instanceof Activity))
				dialog.getWindow().setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		} catch (Exception e) {
			Log.e("【DialogUtils】", "" + e);
		}
	}
}
