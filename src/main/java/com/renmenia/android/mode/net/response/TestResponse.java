/*
 * Stand-alone class, not a CommonResponse, whose isSuccess returns true unconditionally.
 */
package com.renmenia.android.mode.net.response;

public class TestResponse {

	public boolean isSuccess()
	{
		return true;
	}
}
