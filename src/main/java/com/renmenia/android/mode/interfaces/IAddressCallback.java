/*
 * Single-method callback that hands one address string back to its implementer.
 */
package com.renmenia.android.mode.interfaces;

public interface IAddressCallback {
	
	public void onResult(String address);
}
