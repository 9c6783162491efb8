/*
 * Binds the three text views inside a given title bar view. The constructor makes the left view
 * finish the activity, setTitle changes the title text, and setLeftHandler hands both left views
 * to an ILeftButton so it can adjust them.
 */
package com.renmenia.android.utils;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.renmenia.android.R;
import com.renmenia.android.mode.interfaces.ILeftButton;

/**
 * 标题栏（title_layout）：标题文字和左侧按钮；左按钮默认关闭页面
 */
public class TitleBarUtils {

	private final TextView left, left1, title;

	public TitleBarUtils(View titleBar, final Activity activity) {
		left = (TextView) titleBar.findViewById(R.id.title_left);
		left1 = (TextView) titleBar.findViewById(R.id.title_left1);
		title = (TextView) titleBar.findViewById(R.id.tvTitle);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	public void setTitle(int resId) {
		title.setText(resId);
	}

	public void setLeftHandler(ILeftButton handler) {
		// The handler receives the same left view that already carries the finish listener, so it
		// can replace that default.
		handler.inVokeLeft(left, left1);
	}
}
