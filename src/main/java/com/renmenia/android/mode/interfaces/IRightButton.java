/*
 * Callback given a primary and a secondary TextView for the right-hand button.
 */
package com.renmenia.android.mode.interfaces;

import android.widget.TextView;

public interface IRightButton
{

	public void inVokeRight(TextView primaryView, TextView secondaryView);

}
