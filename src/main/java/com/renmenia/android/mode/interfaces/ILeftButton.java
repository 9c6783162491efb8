/*
 * Callback given a primary and a secondary TextView for the left-hand button.
 */
package com.renmenia.android.mode.interfaces;

import android.widget.TextView;

public interface ILeftButton
{

	public void inVokeLeft(TextView primaryView, TextView secondaryView);

}
