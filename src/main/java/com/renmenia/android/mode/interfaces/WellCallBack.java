/*
 * Callback that returns one content string to its implementer.
 */
package com.renmenia.android.mode.interfaces;

public interface WellCallBack {
	
	public void contentBack(String content);
}
