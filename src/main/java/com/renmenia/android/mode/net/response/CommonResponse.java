/*
 * Base response whose isSuccess is true only when errorCodeForDeveloper equals zero. The
 * constructor sets zero, so a freshly built instance counts as a success.
 */
package com.renmenia.android.mode.net.response;

public class CommonResponse {
	
	public static final int SUCCESS = 0;

	public int errorCodeForDeveloper;
	
	public String errorMsgForUser = "";
	
	public String errorMsgForDeveloper = "";
	
	public CommonResponse(){
		errorCodeForDeveloper = 0;
	}

	public boolean isSuccess() {
		return errorCodeForDeveloper == SUCCESS;
	}
}
