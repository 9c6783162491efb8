/*
 * Common response whose result is a Long time value, zero by default.
 */
package com.renmenia.android.mode.net.response;

public class GetServerTimeResponse extends CommonResponse
{
	public Long result = 0L;
}
