/*
 * Listener with five no-argument hooks for a curve chart: click, scale increase, scale decrease,
 * next and previous.
 */
package com.renmenia.android.mode.interfaces;

public interface ICurveChartTouchListener {
	
	public void onClick();
	
	public void onIncreaseScaleGesture();
	
	public void onDecreaseScaleGesture();
	
	public void onNext();
	
	public void onPrevious();
}
