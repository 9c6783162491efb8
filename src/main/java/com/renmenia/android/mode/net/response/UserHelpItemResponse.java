/*
 * Common response whose result is a list of UserHelpItem, empty until filled.
 */
package com.renmenia.android.mode.net.response;

import com.renmenia.android.mode.net.entity.UserHelpItem;

import java.util.ArrayList;

public class UserHelpItemResponse extends CommonResponse
{
	public ArrayList<UserHelpItem> result = new ArrayList<UserHelpItem>();
}
