/*
 * Common response whose result is an int count, zero by default.
 */
package com.renmenia.android.mode.net.response;

public class NewMessageCountResponse extends CommonResponse {

	public int result = 0;
}
