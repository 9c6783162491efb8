/*
 * Holds a user's profile, session and menstrual-cycle settings in public fields; strings default
 * to empty.
 */
package com.renmenia.android.mode.data;

public class UserInfo {
	public Integer userid = 0;
	public String username = "";
	public String userRealname = "";
	public String userSex ="";
	public String userAge = "";
	public String userPriority = "";
	public String idCard = "";
	public String userMemberCard = "";
	public String province = "";
	public String city = "";
	public String address = "";
	/**
	 * Starts at -1, unlike the other numeric fields, which start at 0.
	 */
	public long birthday = -1l;
	public int idCardCategory;
	public String encryptedPassword = "";
	public String sessionid ="";
	public int mensesPeriod;
	public int mensesDuration;
	public long lastMensesDate;
}
