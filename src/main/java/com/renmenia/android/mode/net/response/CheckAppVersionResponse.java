/*
 * Common response whose AppVersion result is created up front, so it starts non-null.
 */
package com.renmenia.android.mode.net.response;

import com.renmenia.android.mode.net.entity.AppVersion;

public class CheckAppVersionResponse extends CommonResponse {
	
	public AppVersion result = new AppVersion();
}
