/*
 * Common response that carries a UserInfo result created at construction.
 */
package com.renmenia.android.mode.net.response;

import com.renmenia.android.mode.data.UserInfo;

public class LoginResponse extends CommonResponse {
	
	public UserInfo result = new UserInfo();
}
