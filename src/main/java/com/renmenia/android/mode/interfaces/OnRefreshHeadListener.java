/*
 * Single no-argument callback that is fired to refresh a header.
 */
package com.renmenia.android.mode.interfaces;

public interface OnRefreshHeadListener
{

	public void headRefresh();

}
