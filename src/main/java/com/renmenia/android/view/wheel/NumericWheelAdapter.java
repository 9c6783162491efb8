/*
 * Wheel adapter over the integers minValue..maxValue inclusive: index i stands for minValue + i,
 * and the item view shows that number followed by the unit.
 */
package com.renmenia.android.view.wheel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Numbers minValue..maxValue; getItemText gives the bare number, the unit set by setTextType is
 * only shown.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private int minValue;
	private int maxValue;
	private String unit = "";

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public void setTextType(String unit) {
		this.unit = unit;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index >= 0 && index < getItemsCount()) {
			// Example: minValue 18 and index 7 give "25".
			return String.valueOf(minValue + index);
		}
		return null;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		View view = super.getItem(index, cachedView, parent);
		// Replaces the text super set with the number plus the unit; the cast relies on super
		// building a plain TextView, since no item layout is passed.
		if (view != null) {
			((TextView) view).setText(getItemText(index) + unit);
		}
		return view;
	}

	@Override
	public int getItemsCount() {
		// Inclusive count: 0..9 gives 10; if maxValue is below minValue the result is zero or
		// negative.
		return maxValue - minValue + 1;
	}
}
