/*
 * Holder for a list of UseHelp entries that starts empty rather than null.
 */
package com.renmenia.android.mode.net.entity;

import com.renmenia.android.mode.data.UseHelp;

import java.util.ArrayList;

public class HelpData
{
	public ArrayList<UseHelp> details =  new ArrayList<UseHelp>();
}
