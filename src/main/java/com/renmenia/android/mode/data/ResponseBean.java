/*
 * Holds response status codes and text, plus an untyped dataObject payload.
 */
package com.renmenia.android.mode.data;

public class ResponseBean {
	public int incode;
	public String code;
	public String statusCode;
	public String strInfo;
	public String ResponseID;

	public Object dataObject;
}
