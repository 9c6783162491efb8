/*
 * Shows a popup with a year wheel and a month wheel and reports the chosen month through a
 * WellCallBack. The constructor inflates the layout and fills the year wheel with the ten years
 * either side of the current year and the month wheel with 1 to 12. It preselects both wheels from
 * yearStr and monthStr, then wraps the layout in a ViewFlipper that becomes the popup content. The
 * year listener keeps yearIndex in step with the year wheel, while submit reads the month straight
 * from its wheel. Submit rejects the current month and any later month with a toast and leaves the
 * popup open; otherwise it sends the year and month text and dismisses.
 */
package com.renmenia.android.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.renmenia.android.MyApplication;
import com.renmenia.android.R;
import com.renmenia.android.mode.interfaces.WellCallBack;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.view.wheel.NumericWheelAdapter;
import com.renmenia.android.view.wheel.OnWheelChangedListener;
import com.renmenia.android.view.wheel.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class MonthSelector extends PopupWindow implements
		View.OnClickListener {

	private Activity mContext;
	private View mMenuView;
	private ViewFlipper viewFlipper;
	private Calendar calendar;

	RelativeLayout llDateSelector;

	private WheelView wvYear;
	private WheelView wvMonth;

	private Button btn_submit, btn_cancel;

	private OnWheelChangedListener yearListener;
	private OnWheelChangedListener monthListener;

	private DateNumericAdapter yearAdapter;
	private DateNumericAdapter monthAdapter;

	/**
	 * yearNow is the current calendar year and fixes the year wheel's range; monthNow and dayNow
	 * are read from calendar after its month has been set from monthStr.
	 */
	int yearNow, monthNow, dayNow;
	int yearSelect, monthSelect;
	/**
	 * These hold wheel positions, not calendar values; submit passes yearIndex to the year adapter
	 * to get the year text.
	 */
	int yearIndex, monthIndex;

	String yearStr, monthStr, dayStr;

	WellCallBack wellCallBack;
	private MyApplication app;
	public MonthSelector(final Activity context, WellCallBack wellCallBack) {
		super(context);
		mContext = context;
		this.app=(MyApplication) mContext.getApplicationContext();
		this.wellCallBack = wellCallBack;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.selector_month, null);

		viewFlipper = new ViewFlipper(context);
		viewFlipper.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		calendar = Calendar.getInstance();

		llDateSelector = (RelativeLayout) mMenuView
				.findViewById(R.id.llDateSelector);
		wvYear = (WheelView) mMenuView.findViewById(R.id.year);
		wvMonth = (WheelView) mMenuView.findViewById(R.id.month);

		viewLayout(wvYear);
		viewLayout(wvMonth);

		btn_submit = (Button) mMenuView.findViewById(R.id.submit);
		btn_cancel = (Button) mMenuView.findViewById(R.id.cancel);
		btn_submit.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		/** 滚轮事件设置 */
		yearListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Hands the new position to setCenId and records it as yearIndex, which submit
				// uses to read the year text.
				yearAdapter.setCenId(newValue);
				yearIndex = newValue;// 年份的下标
				yearSelect = newValue;
			}
		};

		monthListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Submit reads the month from wvMonth.getCurrentItem() directly, so only the
				// adapter's CenId matters for what the wheel shows.
				monthAdapter.setCenId(newValue);
				monthIndex = newValue;//月份
				monthSelect = newValue;
			}
		};

		yearNow = calendar.get(Calendar.YEAR);

		yearStr = "2014";
		monthStr = "12";
		
		// The fallback runs only when either string is null or empty; splitting "2015-6" gives
		// year "2015" and month "6".
		if (Kit.isNullOrEmpty(yearStr) || Kit.isNullOrEmpty(monthStr)) {
			String defaultStr = "2015-6";
			try {
				yearStr = defaultStr.split("-")[0];
				monthStr = defaultStr.split("-")[1];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		dateType = mContext.getResources().getStringArray(R.array.date);
		// Year items run from yearNow-10 to yearNow+10, 21 entries, so wheel index i shows year
		// yearNow-10+i; with yearNow 2025 that is 2015 to 2035, and index 10 is 2025.
		yearAdapter = new DateNumericAdapter(context, yearNow - 10,
				yearNow + 10, 0);
		yearAdapter.setTextType(dateType[0]);
		wvYear.setViewAdapter(yearAdapter);
		if (!Kit.isNullOrEmpty(yearStr)) {
			int yearIndex = yearNow;
			// Finds yearStr inside the wheel range; if it is out of range the wheel shows the
			// current year.
			for (int i = (yearNow - 10); i <= (yearNow + 10); i++) {
				if (Kit.isEquals(String.valueOf(i), yearStr)) {
					yearIndex = i;
					break;
				}
			}
			// Turns the year into a wheel index; with yearNow 2025, "2014" lies below 2015, so
			// yearIndex stays 2025 and the wheel shows item 2025-2015 = 10.
			wvYear.setCurrentItem(yearIndex - (yearNow - 10));
			yearAdapter.setCenId(yearIndex - (yearNow - 10));
			// The wheel index shown; it is read on submit unless the year wheel is moved first.
			this.yearIndex = wvYear.getCurrentItem();
		} else {
			// Index 10 is the middle of the 21-year range, which is the current year.
			wvYear.setCurrentItem(10);
			yearAdapter.setCenId(10);
			this.yearIndex = 10;
		}
		wvYear.addChangingListener(yearListener);
		yearSelect = yearNow;
		// month--12
		calendar.set(Calendar.MONTH, Integer.parseInt(monthStr) - 1);
		monthNow = calendar.get(Calendar.MONTH);

		dateType = mContext.getResources().getStringArray(R.array.date);
		// Month wheel index i shows month i+1.
		monthAdapter = new DateNumericAdapter(context, 1, 12, 0);
		monthAdapter.setTextType(dateType[1]);
		wvMonth.setViewAdapter(monthAdapter);
		if (!Kit.isNullOrEmpty(monthStr)) {
			int monthIndex = 0;
			// Finds monthStr among "1" to "12"; with "12", monthIndex is 12 and the wheel selects
			// item 11.
			for (int i = 1; i <= 12; i++) {
				if (Kit.isEquals(String.valueOf(i), monthStr)) {
					monthIndex = i;
					break;
				}
			}
			wvMonth.setCurrentItem(monthIndex - 1);
			monthAdapter.setCenId(monthIndex - 1);
		} else {
			// monthNow is zero-based, so it can be used as the wheel index without adjustment.
			wvMonth.setCurrentItem(monthNow);
			monthAdapter.setCenId(monthNow);
			this.monthIndex = monthNow;
		}
		wvMonth.addChangingListener(monthListener);
		monthSelect = monthNow;

		dayNow = calendar.get(Calendar.DAY_OF_MONTH);
		app.setTextFace(llDateSelector, null);

		viewFlipper.addView(mMenuView);
		// 6,000,000 ms is 100 minutes between flips.
		viewFlipper.setFlipInterval(6000000);

		setContentView(viewFlipper);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(true);

		// A tap that lands on the llDateSelector container itself dismisses the popup.
		llDateSelector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		ColorDrawable dw = new ColorDrawable(0x0D000000);
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(R.style.AlterDialogAnima);
		this.update();

	}

	/**
	 * Sets the wheel's width to one sixth of the screen width in pixels, e.g. 180 px on a 1080 px
	 * screen; the cast requires the wheel's layout params to be LinearLayout.LayoutParams, or a
	 * ClassCastException is thrown.
	 */
	private void viewLayout(WheelView wheel) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) wheel
				.getLayoutParams();

		int width = mContext.getResources().getDisplayMetrics().widthPixels;

		layoutParams.width = width / 6;

		wheel.setLayoutParams(layoutParams);
	}

	/**
	 * Only this overload and the four-argument showAsDropDown start the flipper; the other show
	 * methods inherited from PopupWindow do not.
	 */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		viewFlipper.startFlipping();
	}

	public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
		super.showAsDropDown(anchor, xoff, yoff, gravity);
		viewFlipper.startFlipping();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			// Joins the year item at yearIndex and the month wheel's current item with a dash,
			// e.g. "2023-5", so it can be parsed as yyyy-MM.
			String str = yearAdapter.getItemText(yearIndex)+"-"+monthAdapter.getItemText(wvMonth.getCurrentItem());
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
			Date strDate;
			try {
				strDate = sdf.parse(str);
				// Formatting both dates with the same pattern compares them to the month, ignoring
				// day and time.
				String curMonth = sdf.format(new Date());
				String selectMonth = sdf.format(strDate);
				if (curMonth.equals(selectMonth)) {
					Toast.makeText(mContext, "不可选择当前及未来日期", Toast.LENGTH_LONG)
							.show();
					// Returning skips the dismiss at the end, so the popup stays open for another
					// choice.
					return;
				}
				
				// curMonth is parsed back so both values are the first instant of their month;
				// with now 2025-03, a choice of 2025-04 gives strMillis > curMillis and is
				// rejected, while 2025-02 passes.
				Date curDate = sdf.parse(curMonth);
				long curMillis = curDate.getTime();
				long strMillis = strDate.getTime();
				
				if (curMillis < strMillis) {
					Toast.makeText(mContext, "不可选择当前及未来日期", Toast.LENGTH_LONG)
							.show();
					return;
				}
			} catch (ParseException e) {
				// If parsing fails, the date checks are skipped and the selection is still sent.
				e.printStackTrace();
			}
			
			// The callback gets the two item texts followed by 年 and 月, e.g. items 2025 and 2 give
			// "2025年2月".
			wellCallBack.contentBack(yearAdapter.getItemText(yearIndex) + "年"
					+ monthAdapter.getItemText(wvMonth.getCurrentItem())
					+ "月");

			break;

		case R.id.cancel:
			dismiss();
			break;

		default:
			break;
		}
		// Reached after a successful submit and after cancel.
		dismiss();
	}
	private String[] dateType;

	// 自定义DateNumericAdapter
	private class DateNumericAdapter extends NumericWheelAdapter {
		/**
		 * Only the range goes to the base adapter, and item text size is fixed at 17.
		 */
		public DateNumericAdapter(Context context, int minValue, int maxValue,
				int current) {
			super(context, minValue, maxValue);
			setTextSize(17);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
		}

		@Override
		public CharSequence getItemText(int index) {
			return super.getItemText(index);
		}
	}

}
