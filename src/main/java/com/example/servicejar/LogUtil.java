/*
 * Thin wrappers over android.util.Log at info and error level that return Log's result.
 */
package com.example.servicejar;

import android.util.Log;

public class LogUtil {
	
	public static int info(String tag, String msg) {
		return Log.i(tag, msg);
	}
	
	public static int error(String tag, String msg) {
		return Log.e(tag, msg);
	}
}
