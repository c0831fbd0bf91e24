/*
 * Reads the xbzCH meta-data value from this package's manifest as text, or "" when it is absent.
 */
package com.example.servicejar.sdk.channel.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtil {

	// 宿主应用 manifest 中的 meta-data xbzCH，没有时为 ""
	public static String getChannelId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// A numeric meta-data value comes back as a number, and toString turns it into text.
			if (info.metaData != null && info.metaData.get("xbzCH") != null) {
				return info.metaData.get("xbzCH").toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package only prints the error and then falls through to "".
			e.printStackTrace();
		}
		return "";
	}
}
