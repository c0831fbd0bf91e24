/*
 * Process-wide mutable settings; the set-channel message overwrites channelId.
 */
package com.example.servicejar;

public class AppConfig {

	public static boolean dragLocked = false;
	public static String channelId = "0";
	public static String versionName = "1.0";
	// 附加在 User-Agent 末尾
	public static String buildNumber = "1";
	// 服务器地址：本机
	public static String serverUrl = "http://127.0.0.1:18765";
}
