/*
 * Defines what a wheel needs from its data source: an item count, a view for each index or an
 * empty slot, and change observers.
 */
package com.renmenia.android.view.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	public int getItemsCount();
	
	/**
	 * The wheel passes in a view it already has so the adapter can reuse it instead of building a
	 * new one.
	 */
	public View getItem(int index, View cachedView, ViewGroup wheelViewGroup);
	
	public View getEmptyItem(View cachedView, ViewGroup wheelViewGroup);

	public void registerDataSetObserver(DataSetObserver dataSetObserver);
	
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver);
}
