/*
 * Help entry with id, title and context strings, which stay null until assigned.
 */
package com.renmenia.android.mode.net.entity;

public class UserHelpItem
{
	public String helpId;
	
	public String helpTitle;
	
	public String helpContext;
}
