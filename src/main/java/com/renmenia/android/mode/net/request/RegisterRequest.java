/*
 * Registration request body with cellphone, password, verifycode, cardNumber, checkCode and
 * registerresource strings, each empty by default.
 */
package com.renmenia.android.mode.net.request;

public class RegisterRequest {
	
	public String cellphone = "";
	
	public String password = "";
	
	public String verifycode = "";
	
	public String cardNumber = "";
	
	public String checkCode = "";
	
	public String registerresource = "";
}
