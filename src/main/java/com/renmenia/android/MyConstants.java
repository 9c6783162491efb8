/*
 * Static configuration values: server roots, the page and firmware-update endpoints built from
 * them, mode flags, platform and language tags, and the action string broadcast on logout.
 */
package com.renmenia.android;

public class MyConstants {
	public final static String OnlineDomain = System.getProperty("renmenia.online_domain", "http://www.monitor.example");
	public final static String TestDomain = "http://test.monitor.example";

	/**
	 * The result is always built from OnlineDomain. TestDomain, isTestMode and isDevMode play no
	 * part in it.
	 */
	public final static String feedback() {
		return OnlineDomain + "/interface/common/logFeedBack.php";
	}

	public final static boolean isTestMode = false;
	public static boolean isDebugMode = false;

	public final static boolean isDevMode = false; // 是否内网测试

	public final static String Platform = "android"; // 使用平台标识

	public static String PHPSERVER_URL = System.getProperty("renmenia.php_url", "http://test.monitor.example/"); // php服务器

	public static String BASE_URL_DEV = "http://192.168.1.250/bratmholterserver"; // 内网服务器

	public static String BASE_URL_TEST = "http://203.0.113.10:8081/bratmholterserver"; // 测试服务器

	public static String BASE_URL_RELEASE = System.getProperty("renmenia.base_url", "http://203.0.113.20:10000/bratmholterserver"); // 正式服务器

	/**
	 * These values are fixed when the class loads. Every field below that concatenates BASE_URL or
	 * PHPSERVER_URL keeps the value it had then, so reassigning either one later does not change
	 * those URLs.
	 */
	public static String BASE_URL = BASE_URL_RELEASE; // 默认服务器是正式服务器
	

	public static String Lang = "cn";
	
	public static String BASE_HTML_URL = PHPSERVER_URL
			+ "html5/new_test/index.php";
	
	public static String URL_HistoryMonthPectoral = PHPSERVER_URL
			+ "html5/new_month_test/index.php?";
	
	public static String URL_Instructions = PHPSERVER_URL + "html5/new/help.html"; //使用说明
	public static String URL_FreeTerms =  PHPSERVER_URL+"demo/disclaimer.php";			//免责条款
	
	public static String Url_CheckFirmware = BASE_URL + "/firmwareupdateinfo"; // 升级包信息
	public static String Url_DownloadFirmware = BASE_URL + "/firmwarefile/"; // 升级包下载

	public static String LOGIN_OUT_ACTION = "com.renmenia.android.action.loginOut";

}
