/*
 * Callback that is handed a title LinearLayout to work on.
 */
package com.renmenia.android.mode.interfaces;

import android.widget.LinearLayout;

public interface ICustomTitle {

	public void inVokeTitle(LinearLayout titleLayout);
}
