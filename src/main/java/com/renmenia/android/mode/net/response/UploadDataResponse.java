/*
 * Common response whose result lists UploadDataSuccess entries, starting as an empty list.
 */
package com.renmenia.android.mode.net.response;

import com.renmenia.android.mode.data.UploadDataSuccess;

import java.util.ArrayList;

public class UploadDataResponse extends CommonResponse
{
	public ArrayList<UploadDataSuccess> result = new ArrayList<UploadDataSuccess>();
}
