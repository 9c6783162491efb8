/*
 * Version record holding the latest version string and an integer force flag that is zero by
 * default.
 */
package com.renmenia.android.mode.net.entity;

public class VersionInfo {

	public String latestVersion = "";
	
	public int isForce = 0;
}
