/*
 * Single no-argument callback that is fired to refresh a footer.
 */
package com.renmenia.android.mode.interfaces;

public interface OnRefreshFooterListener
{

	public void refreshFooter();

}
