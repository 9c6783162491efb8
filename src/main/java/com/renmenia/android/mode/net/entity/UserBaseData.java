/*
 * User account record. Its userid defaults to zero, and every string field, from username and
 * password through userBackupFive, starts as an empty string.
 */
package com.renmenia.android.mode.net.entity;

public class UserBaseData
{
	public long userid = 0;
	
	public String username = "";
	
	public String password = "";
	
	public String userRealname = "";
	
	public String userSex = "";
	
	public String userAge = "";
	
	public String userBelongOrgId = "";
	
	public String userPriority = "";
	
	public String userLastLogin = "";
	
	public String userLoginType = "";
	
	public String userMemberId = "";
	
	public String userMemberCard = "";
	
	public String userBackupFive = "";
}
