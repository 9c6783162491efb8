/*
 * Wraps a DateSelectView built with the selector_date layout and the layout's own cancel text,
 * starting at today. Its yyyy-MM-dd result is parsed back and reformatted before it reaches the
 * caller's callback.
 */
package com.renmenia.android.view;

import android.app.Activity;
import android.view.View;

import com.renmenia.android.R;
import com.renmenia.android.mode.interfaces.WellCallBack;
import com.renmenia.android.utils.TimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 历史记录的日期选择弹窗（selector_date 布局），从今天开始，回调 TimeUtil 的 "yyyy年MM月dd日" 格式。
 */
public class DateSelector {

	private DateSelectView dateSelectView;

	public DateSelector(Activity context, final WellCallBack wellCallBack) {
		dateSelectView = new DateSelectView(context, new WellCallBack() {
			@Override
			public void contentBack(String content) {
				try {
					// The input always comes from DateSelectView's own yyyy-MM-dd format. If
					// parsing fails, the trace is only printed and the caller's callback is not
					// invoked.
					wellCallBack.contentBack(TimeUtil.getDateStringByCNYMD(
							new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(content)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}, R.layout.selector_date, null);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		dateSelectView.showAtLocation(parent, gravity, x, y);
	}
}
