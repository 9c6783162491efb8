/*
 * Receiver bound to one Activity, which it finishes when a LOGIN_OUT_ACTION broadcast arrives.
 */
package com.renmenia.android.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renmenia.android.MyConstants;

public class LoginOutReceiver extends BroadcastReceiver
{
	private Activity activity;
	public LoginOutReceiver(Activity activity)
	{
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Calling equals on the constant means a null action simply fails the test.
		if (MyConstants.LOGIN_OUT_ACTION.equals(intent.getAction()))
		{
			activity.finish();
		}
	}

}
