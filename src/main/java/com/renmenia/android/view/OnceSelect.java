/*
 * Shows a popup with a single wheel of text choices and returns the chosen text through a
 * WellCallBack. Each constructor fills items first, then calls initData, because the adapter reads
 * items. The items are a run of numbers from 13 with a unit, one of two fixed pairs of labels, or
 * a caller's array. curPosition is one-based and becomes wheel index curPosition-1. Submit sends
 * the text at the wheel's current position, cancel sends nothing, and both dismiss the popup,
 * whose dismiss listener sets the host window's alpha back to 1.
 */
package com.renmenia.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renmenia.android.MyApplication;
import com.renmenia.android.R;
import com.renmenia.android.mode.interfaces.WellCallBack;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.view.wheel.AbstractWheelTextAdapter;
import com.renmenia.android.view.wheel.OnWheelChangedListener;
import com.renmenia.android.view.wheel.WheelView;

public class OnceSelect extends PopupWindow implements View.OnClickListener,
OnWheelChangedListener {

	private TextView btn_submit, btn_cancel;
	private Activity mContext;
	private View mMenuView;
	/**
	 * StringAdapter reads items for both the count and the text, so it must be set and non-null
	 * before initData runs.
	 */
	private String[] items;
	private WheelView wheelView;

	LinearLayout llWheelView, llSeletor;
	private StringAdapter stringAdapter;

	WellCallBack wellCallBack;

	MyApplication app;

	private ViewFlipper viewFlipper;

	public OnceSelect(Activity context, WellCallBack wellCallBack,
			int count, String unit, int curPosition) {
		super(context);
		items = new String[count];
		for (int i = 0; i < count; i++) {
			// Item i is the number 13+i followed by unit; e.g. count 3 and unit u give 13u, 14u,
			// 15u.
			items[i] = (13 + i) + unit;
		}
		initData(context, wellCallBack, curPosition);
	}

	public OnceSelect(Activity context, WellCallBack wellCallBack,
			int curPosition) {
		super(context);
		items = new String[2];
		items[0] = "男";
		items[1] = "女";
		initData(context, wellCallBack, curPosition);
	}

	public OnceSelect(Activity context, WellCallBack wellCallBack,
			int curPosition, String type) {
		super(context);
		items = new String[2];
		items[0] = "身份证号";
		items[1] = "护照号码";
		initData(context, wellCallBack, curPosition);
	}

	public OnceSelect(Activity context, WellCallBack wellCallBack,
			String[] items, int curPosition) {
		super(context);
		this.items = items;
		initData(context, wellCallBack, curPosition);
	}

	private void initData(Activity context, WellCallBack wellCallBack,
			int curPosition) {
		this.mContext = context;
		this.wellCallBack = wellCallBack;
		// app is assigned before the StringAdapter is created below, because the adapter's
		// constructor and getItem both call app.setTextFace.
		this.app = (MyApplication) context.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.birthday, null);

		llSeletor = (LinearLayout) mMenuView.findViewById(R.id.llSeletor);
		app.setTextFace(llSeletor, null);
		
		viewFlipper = new ViewFlipper(context);
		viewFlipper.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		wheelView = (WheelView) mMenuView.findViewById(R.id.one);
		btn_submit = (TextView) mMenuView.findViewById(R.id.submit);
		btn_cancel = (TextView) mMenuView.findViewById(R.id.cancel);

		llWheelView = (LinearLayout) mMenuView
				.findViewById(R.id.llWheelView);

		btn_submit.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		// Forward touches on the surrounding area to the wheel
		llWheelView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				wheelView.onTouchEvent(event);
				// Returning true marks every touch on llWheelView as handled once it has been
				// passed to the wheel.
				return true;
			}
		});
		stringAdapter = new StringAdapter(mContext);
		wheelView.setViewAdapter(stringAdapter);

		// Converts the one-based curPosition to the wheel's zero-based index, e.g. 1 selects
		// items[0]; the adapter gets the same index.
		wheelView.setCurrentItem(curPosition - 1);
		wheelView.addChangingListener(this);
		stringAdapter.setCenId(curPosition - 1);
		viewFlipper.addView(mMenuView);
		viewFlipper.setFlipInterval(6000000);

		setContentView(viewFlipper);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(false);
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Runs on every dismissal, including those after submit and cancel.
				Kit.setWindowAlpha(mContext, 1f);
			}
		});
		ColorDrawable dw = new ColorDrawable(0xFFFFFFFF);
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(R.style.AlterDialogAnima);
		this.update();
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		viewFlipper.startFlipping();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			 wheelView.getCurrentItem();
			
			// Sends the item text at the current wheel position; the + "" turns the CharSequence
			// into a String.
			wellCallBack.contentBack(stringAdapter.getItemText(wheelView
					.getCurrentItem()) + "");
			break;

		case R.id.cancel:
			// Cancel sends nothing to the callback, and the popup is still dismissed below.
			break;

		default:
			break;
		}
		dismiss();
	}

	// Wheel changed listener
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Keeps the adapter's CenId in step with the wheel position, as at setup.
		stringAdapter.setCenId(newValue);
	}

	private class StringAdapter extends AbstractWheelTextAdapter {

		protected StringAdapter(Context context) {
			super(context, R.layout.modify_item, 0);
			setItemTextResource(R.id.item);
			// This styles a freshly inflated layout that is then thrown away; getItem styles the
			// wheel's item views.
			app.setTextFace((ViewGroup) View.inflate(mContext,R.layout.modify_item, null), null);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			// Each item view from the base adapter goes through app.setTextFace before it is
			// shown, and a null view is returned unchanged.
			if (view != null) app.setTextFace((ViewGroup) view, null);
			return view;
		}

		@Override
		public int getItemsCount() {
			// The wheel's length is exactly the length of items.
			return items.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			// The index is used directly, so it must lie in 0 to items.length-1.
			return items[index];
		}
	}
}
