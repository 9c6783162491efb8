/*
 * Single no-argument callback for a click that comes out of touch handling.
 */
package com.renmenia.android.mode.interfaces;

public interface ITouchClick {

	public void click();
}
