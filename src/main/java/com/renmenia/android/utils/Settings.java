package com.renmenia.android.utils;

/**
 * 采样模式：保存在设置 "SamplingMode" 里，并以 SamplingMode= 发给服务器的历史页面
 */
public class Settings {

	/** 胸部监测 */
	public static final Integer SamplingMode_Pectoral = 0;
	/** 足底监测 */
	public static final Integer SamplingMode_Pelmatic = 1;
}
