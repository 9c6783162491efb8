/*
 * A popup with year, month and day wheels. The year wheel spans 1900 to the current year (index
 * plus 1900), the month index is the 0-based Calendar month, and the day index is the day minus
 * one. Changing the year or month rebuilds the day adapter when the month length differs, and each
 * change moves the adapter's highlighted item through setCenId. On submit, the wheels are
 * formatted as yyyy-MM-dd and compared as text with today, then passed to WellCallBack unless the
 * date lies in the future. Cancel only dismisses.
 */
package com.renmenia.android.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renmenia.android.MyApplication;
import com.renmenia.android.R;
import com.renmenia.android.mode.data.UserInfo;
import com.renmenia.android.mode.interfaces.WellCallBack;
import com.renmenia.android.view.wheel.NumericWheelAdapter;
import com.renmenia.android.view.wheel.OnWheelChangedListener;
import com.renmenia.android.view.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 年/月/日滚轮日期选择弹窗，确定后回调 "yyyy-MM-dd"，不可选择未来日期。
 */
public class DateSelectView extends PopupWindow implements View.OnClickListener, OnWheelChangedListener {

	public enum Mode {
		Birthday, Menses
	}

	private static final int MIN_YEAR = 1900;

	private Activity mContext;
	private WellCallBack wellCallBack;
	private WheelView wvYear, wvMonth, wvDay;
	private NumericWheelAdapter yearAdapter, monthAdapter, dayAdapter;
	private String[] dateType;

	public DateSelectView(Activity context, WellCallBack wellCallBack, String cancelText, Mode mode) {
		this(context, wellCallBack, cancelText, mode, false);
	}

	/**
	 * Birthday starts at the stored birthday, or at 1990-01-01 when dateUnset or none is stored;
	 * Menses starts today.
	 */
	public DateSelectView(Activity context, WellCallBack wellCallBack, String cancelText, Mode mode,
			boolean dateUnset) {
		// The base constructor already positions the wheels at today, and only Birthday moves them
		// elsewhere.
		this(context, wellCallBack, R.layout.date_layout, cancelText);
		if (mode == Mode.Birthday) {
			Calendar c = Calendar.getInstance();
			UserInfo userInfo = MyApplication.getInstance().userInfo;
			// A birthday of -1 is treated as not stored.
			if (!dateUnset && userInfo != null && userInfo.birthday != -1) {
				c.setTimeInMillis(userInfo.birthday);
			} else {
				c.set(1990, Calendar.JANUARY, 1);
			}
			setDate(c);
		}
	}

	/**
	 * Package-private so DateSelector can supply another layout. A null cancelText keeps the
	 * layout's own text, and the date starts at today.
	 */
	DateSelectView(Activity context, WellCallBack wellCallBack, int layout, String cancelText) {
		super(context);
		this.mContext = context;
		this.wellCallBack = wellCallBack;
		View view = View.inflate(context, layout, null);
		wvYear = (WheelView) view.findViewById(R.id.year);
		wvMonth = (WheelView) view.findViewById(R.id.month);
		wvDay = (WheelView) view.findViewById(R.id.day);
		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		if (cancelText != null) {
			cancel.setText(cancelText);
		}
		cancel.setOnClickListener(this);
		view.findViewById(R.id.submit).setOnClickListener(this);

		// The first three entries of R.array.date serve as the text types of the year, month and
		// day adapters, so the array needs at least three items.
		dateType = context.getResources().getStringArray(R.array.date);
		yearAdapter = new NumericWheelAdapter(context, MIN_YEAR, Calendar.getInstance().get(Calendar.YEAR));
		yearAdapter.setTextType(dateType[0]);
		wvYear.setViewAdapter(yearAdapter);
		monthAdapter = new NumericWheelAdapter(context, 1, 12);
		monthAdapter.setTextType(dateType[1]);
		wvMonth.setViewAdapter(monthAdapter);
		wvYear.addChangingListener(this);
		wvMonth.addChangingListener(this);
		wvDay.addChangingListener(this);
		// setDate also creates the first day adapter through updateDays, which onChanged and
		// setDate rely on being non-null.
		setDate(Calendar.getInstance());
		MyApplication.getInstance().setTextFace((ViewGroup) view, null);

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		setAnimationStyle(R.style.AlterDialogAnima);
	}

	private void setDate(Calendar c) {
		// The year 1990, for example, is item 90. Calendar months are 0-based, like the month
		// wheel.
		wvYear.setCurrentItem(c.get(Calendar.YEAR) - MIN_YEAR);
		wvMonth.setCurrentItem(c.get(Calendar.MONTH));
		// The days are rebuilt for the chosen year and month before the day is picked, so the day
		// wheel is long enough for that month.
		updateDays();
		wvDay.setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
		yearAdapter.setCenId(wvYear.getCurrentItem());
		monthAdapter.setCenId(wvMonth.getCurrentItem());
		dayAdapter.setCenId(wvDay.getCurrentItem());
	}

	/** The day wheel follows the length of the selected month. */
	private void updateDays() {
		// The length of the selected month; February 2000 gives 29, and February 1900 gives 28.
		int max = new GregorianCalendar(MIN_YEAR + wvYear.getCurrentItem(), wvMonth.getCurrentItem(), 1)
				.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The adapter is replaced only when the length changes. Moving from January to March, both
		// 31 days, keeps it.
		if (dayAdapter == null || dayAdapter.getItemsCount() != max) {
			dayAdapter = new NumericWheelAdapter(mContext, 1, max);
			dayAdapter.setTextType(dateType[2]);
			wvDay.setViewAdapter(dayAdapter);
			dayAdapter.setCenId(wvDay.getCurrentItem());
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == wvDay) {
			dayAdapter.setCenId(newValue);
		} else {
			(wheel == wvYear ? yearAdapter : monthAdapter).setCenId(newValue);
			// A new year or month can change the month length, so the day wheel is checked again.
			updateDays();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submit) {
			// Zero-padded fields make text order match date order, so compareTo against today's
			// string in the same format detects a future date.
			String date = String.format(Locale.US, "%04d-%02d-%02d", MIN_YEAR + wvYear.getCurrentItem(),
					wvMonth.getCurrentItem() + 1, wvDay.getCurrentItem() + 1);
			if (date.compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())) > 0) {
				Toast.makeText(mContext, "不可选择未来日期", Toast.LENGTH_LONG).show();
				// Returning early keeps the popup open so another date can be picked.
				return;
			}
			wellCallBack.contentBack(date);
		}
		// Reached by cancel and by a valid submit, both of which close the popup.
		dismiss();
	}
}
