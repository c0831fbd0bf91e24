/*
 * Thin wrappers over SharedPreferences; each call reopens the named file in private mode.
 */
package com.example.servicejar;

import android.content.Context;

public class Preferences {

	public static String prefsName = "servicejar";
	public static String keyBlocked = "blocked";
	public static String keyFirstRun = "firstRun";
	public static String keyStarted = "started";

	public static void putString(Context context, String prefsName, String key, String value) {
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	public static String getString(Context context, String prefsName, String key) {
		// A missing key gives null, not an empty string.
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
	}
}
