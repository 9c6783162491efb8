/*
 * Holds one notification message in public fields; the last two default to null, the rest to empty
 * strings.
 */
package com.renmenia.android.mode.data;

public class PushNotifaction {
	public String mid = "";// 消息id
	public String title = "";// 标题
	public String createTime = "";// 创建时间
	public String content = "";// 消息内容
	public String dateOfAnalyzedData;
	public String createDatetime;
}
