/*
 * Request body that carries one feedback string, empty by default.
 */
package com.renmenia.android.mode.net.request;

public class UserFeedback {

	public String feedback = "";
}
