/*
 * A titleless dialog with a password field and two buttons. Each click reports to the OnInputClick
 * given at construction, and the dialog is then dismissed in every case.
 */
package com.renmenia.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.renmenia.android.R;

/**
 * 切换测试/正式模式时输入授权码的对话框。
 */
public class ChangeModeDialog extends Dialog implements View.OnClickListener {

	public interface OnInputClick {
		void confirm(String password);

		void cancel();
	}

	private OnInputClick onInputClick;
	private EditText etPassword;

	public ChangeModeDialog(Context context, OnInputClick onInputClick) {
		super(context);
		this.onInputClick = onInputClick;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_changemode);
		etPassword = (EditText) findViewById(R.id.etPassword);
		findViewById(R.id.btnConfirm).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	/**
	 * Sets the window width in pixels, while the height keeps wrapping the content.
	 */
	public void setWidth(int width) {
		getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons are registered with this listener, so any id other than btnConfirm
		// is the cancel button.
		if (v.getId() == R.id.btnConfirm) {
			onInputClick.confirm(etPassword.getText().toString());
		} else {
			onInputClick.cancel();
		}
		dismiss();
	}
}
