/*
 * Scroll listener with three hooks: flags for reaching the top or bottom, an offset against a
 * maximum, and raw position changes.
 */
package com.renmenia.android.mode.interfaces;

public interface OnScrollChangeListener
{

	public void topOrBottom(boolean top, boolean bottom);

	public void offset(boolean self, float offset, int max);

	public void scrollChange(int x, int y, int oldx, int oldy);

}
