// Stand-in for the Umeng analytics configuration: the app key is accepted and not used.
package com.umeng.analytics;

public class AnalyticsConfig {

	public static void setAppkey(String appkey) {
	}
}
