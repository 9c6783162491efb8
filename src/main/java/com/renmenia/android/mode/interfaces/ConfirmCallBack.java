/*
 * Callback contract with two no-argument hooks, one for confirming and one for cancelling.
 */
package com.renmenia.android.mode.interfaces;

public interface ConfirmCallBack {
	
	public void onConfirm();
	
	public void onCancel();
}
