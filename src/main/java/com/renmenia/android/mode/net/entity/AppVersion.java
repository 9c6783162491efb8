/*
 * App version record made of the latest version, a force-update flag and an update URL, defaulting
 * to empty and false.
 */
package com.renmenia.android.mode.net.entity;

public class AppVersion {
	
	public String latestVersion = "";
	
	public boolean forceUpdate = false;
	
	public String updateURL = "";
}
