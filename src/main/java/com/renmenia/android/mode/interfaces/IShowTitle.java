/*
 * Query interface whose one boolean method reports whether a title should be shown.
 */
package com.renmenia.android.mode.interfaces;

public interface IShowTitle {

	public boolean isShowTitle();
}
