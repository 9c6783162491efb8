/*
 * Wraps a list of UserInfo entries in details, which starts as null.
 */
package com.renmenia.android.mode.data;

import java.util.List;

public class UserObject {

	public List<UserInfo> details;
}
