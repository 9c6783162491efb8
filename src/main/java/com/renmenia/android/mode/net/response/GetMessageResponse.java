/*
 * Common response whose result is a list of UserMessage that starts out empty.
 */
package com.renmenia.android.mode.net.response;

import com.renmenia.android.mode.net.entity.UserMessage;

import java.util.ArrayList;

public class GetMessageResponse extends CommonResponse {
	
	public ArrayList<UserMessage> result = new ArrayList<UserMessage>();
}
