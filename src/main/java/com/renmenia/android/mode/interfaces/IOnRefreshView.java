/*
 * Single no-argument callback that is invoked to request a refresh of a view.
 */
package com.renmenia.android.mode.interfaces;

public interface IOnRefreshView {

	public void callBackRefresh();
}
