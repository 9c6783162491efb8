/*
 * Report result made of a has-data flag, a message and an int color that defaults to zero.
 */
package com.renmenia.android.mode.net.entity;

public class SamplingReport
{
	public boolean hasData = false;
	
	public String msg = "";
	
	public int color;
}
