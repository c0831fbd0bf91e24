/*
 * Process-wide device fields used by list requests, checks and debug logs.
 */
package com.example.servicejar;

public class DeviceInfo {

	// 服务启动时读取的 ANDROID_ID
	public static String imei;
	public static String channelId = "1";
	// 每次检查时读取的锁屏状态
	public static boolean isLocked = false;
}
