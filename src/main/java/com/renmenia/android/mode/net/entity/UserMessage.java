/*
 * Serializable user message. Its boxed fields start at zero, false or empty instead of null, and
 * showDelButton is a plain flag kept beside the message data.
 */
package com.renmenia.android.mode.net.entity;

import java.io.Serializable;

public class UserMessage implements Serializable
{
	private static final long serialVersionUID = -3814756063288219180L;

	public Integer mid = 0;
	
	public Long dateOfAnalyzedData = 0L;
	
	public Long createDatetime = 0L;
	
	public String cellphone = "";
	
	public Boolean hasRead = false;
	
	public String content = "";
	
	public String title = "";
	
	public String createTime = "";
	
	public Integer msgType = 0;
	
	public boolean showDelButton;
}
