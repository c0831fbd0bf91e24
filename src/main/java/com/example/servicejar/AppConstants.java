/*
 * Holds the action the assist service uses to start the main service again.
 */
package com.example.servicejar;

public class AppConstants {

	// CoreService 响应的 action
	public static String serviceAction = "com.example.servicejar.CORE_SERVICE";
}
