/*
 * Base URLs plus a server-down flag and message. It does not extend CommonResponse, so it has no
 * error code and no isSuccess.
 */
package com.renmenia.android.mode.net.response;

public class UrlSetResponse {
	
	public String userBaseURL = "";
	
	public String temperatureDataBaseURL = "";
	
	public String messageBaseURL = "";
	
	public String hardwareBaseURL = "";
	
	public boolean isServerDown = false;
	
	public String showTemperatureURL = "";
	
	public String showHelpPageURL = "";
	
	public String serverDownMsg = "";

}
