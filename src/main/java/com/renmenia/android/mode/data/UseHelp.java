package com.renmenia.android.mode.data;

/**
 * One entry of HelpData.details.
 */
public class UseHelp {
}
