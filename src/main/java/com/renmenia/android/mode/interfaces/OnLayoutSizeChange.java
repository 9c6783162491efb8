/*
 * Callback that receives a layout's new left, top, right and bottom bounds.
 */
package com.renmenia.android.mode.interfaces;

public interface OnLayoutSizeChange
{

	public void changeSize(int left, int top, int right, int bottom);

}
