/*
 * Callback that takes one boolean flag telling the implementer whether to invoke UI.
 */
package com.renmenia.android.mode.interfaces;

public interface OnDelListener {
	
	public void invokingUi(boolean invoking);
}
