/*
 * Turns an index into a text view for a wheel: subclasses supply the text and the item count, and
 * getItem reuses or creates the view, fills it and colours it by whether it is the centred item.
 * setCenId stores that index and notifies every observer added through registerDataSetObserver, so
 * a wheel listening that way rebuilds its items and the highlight follows. configureTextView
 * styling is applied only when no item layout resource was given.
 */
package com.renmenia.android.view.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter showing getItemText(index) in a TextView: the item layout's text view, or a plain
 * TextView when no layout is given. The item set by setCenId is drawn in the highlight colour.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	private static final int TEXT_COLOR = 0xFFAAAAAA;
	private static final int CENTER_TEXT_COLOR = 0xFF333333;

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;
	/**
	 * Passed to TextView.setTextSize, which reads it as scaled pixels; defaults to 20.
	 */
	private int textSize = 20;
	/**
	 * -1 matches no index, so until setCenId is called every item gets TEXT_COLOR.
	 */
	private int cenId = -1;
	private List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	protected AbstractWheelTextAdapter(Context context) {
		// Zero resource ids make getItem build bare TextViews and style them itself.
		this(context, 0, 0);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/** Marks the centred item, which is then drawn highlighted. */
	public void setCenId(int index) {
		cenId = index;
		// Observers are notified on every call, even when the index is unchanged.
		for (DataSetObserver observer : observers) {
			observer.onChanged();
		}
	}

	protected abstract CharSequence getItemText(int index);

	protected void configureTextView(TextView view) {
		view.setTextSize(textSize);
		view.setGravity(Gravity.CENTER);
		view.setLines(1);
		// 8 dp of top and bottom padding; at density 2.0 this is 16 px.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		view.setPadding(0, pad, 0, pad);
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Out-of-range indices give null instead of a view.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		if (convertView == null) {
			// A passed convertView is reused as is, so it must have the same shape as the views
			// built here for the cast below to hold.
			convertView = itemResourceId == 0 ? new TextView(context)
					: inflater.inflate(itemResourceId, parent, false);
		}
		// With no text resource id, the whole item view is taken as the TextView.
		TextView textView = (TextView) (itemTextResourceId == 0 ? convertView
				: convertView.findViewById(itemTextResourceId));
		CharSequence text = getItemText(index);
		// A null text from the subclass is shown as empty.
		textView.setText(text == null ? "" : text);
		textView.setTextColor(index == cenId ? CENTER_TEXT_COLOR : TEXT_COLOR);
		// Inflated layouts keep their own styling; only plain TextViews are configured here.
		if (itemResourceId == 0) {
			configureTextView(textView);
		}
		return convertView;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		return null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
}
