package com.renmenia.android.view.wheel;

/**
 * Wheel scrolled listener interface.
 * <p/>
 * The onScrollingStarted() method is called when the Wheel scrolling is started.
 * <p/>
 * The onScrollingFinished() method is called when the Wheel scrolling is ended.
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when scrolling started.
	 */
	void onScrollingStarted(WheelView wheel);
	/**
	 * Callback method to be invoked when scrolling ended.
	 */
	void onScrollingFinished(WheelView wheel);
}
