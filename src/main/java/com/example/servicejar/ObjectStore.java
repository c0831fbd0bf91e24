/*
 * Shared keys, action names and request paths, plus two small stores. Objects are saved with Java
 * serialization in private files, and request results are saved as strings in one
 * shared-preferences file. Request types 1 to 4 index requestPaths, results are stored under
 * "result_" plus the type, and sendStats posts a map to the stats path on its own thread.
 */
package com.example.servicejar;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class ObjectStore {

	public static String downloadRecordsKey = "downloadRecords";
	public static String blockedKey = "blockedSet";
	public static String defaultTag = "default";

	public static String resultAction = "com.example.servicejar.action.RESULT";
	public static String finishAction = "com.example.servicejar.action.FINISH";
	public static String actionSetChannel = "com.example.servicejar.action.SET_CHANNEL";
	public static String actionRefresh = "com.example.servicejar.action.REFRESH";
	public static String actionKeepForeground = "com.example.servicejar.action.KEEP_FOREGROUND";
	public static String actionImageLoaded = "com.example.servicejar.action.IMAGE_LOADED";
	public static String actionUpdate = "com.example.servicejar.action.UPDATE";
	public static String actionDebug = "com.example.servicejar.action.DEBUG";

	// 下载地址，调用方在后面接 &flag=…&id=…
	public static String baseUrl = AppConfig.serverUrl + "/download?from=spirit";

	// 请求类型
	public static final int listType = 1;
	public static final int topType = 2;
	public static final int detailType = 3;
	public static final int statsType = 4;
	/**
	 * Index 0 is empty so that each request type is its own index; type 2 gives serverUrl +
	 * "/top". A type outside 0 to 4 throws ArrayIndexOutOfBoundsException.
	 */
	private static final String[] requestPaths = { "", "/list", "/top", "/detail", "/stats" };

	public static String getRequestPath(int type) {
		return AppConfig.serverUrl + requestPaths[type];
	}

	// 从应用私有文件 key 读出对象，没有或读不出时为 null
	public static Serializable readObject(String key, Context context) {
		try {
			// Any failure, including a missing file, a corrupt stream or an unknown class, becomes
			// null. The inner finally closes the stream.
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
			try {
				return (Serializable) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeObject(Object object, String key, Context context) {
		try {
			// MODE_PRIVATE replaces any earlier file with the same name. A failure is only
			// printed, so the caller learns nothing of it.
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key,
					Context.MODE_PRIVATE));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendStats(Context context, Map map) {
		new MapRequestThread(context, statsType, map, new ReportResultHandler(context)).start();
	}

	// 按请求类型保存服务器的返回
	public static void notifyResult(String result, Context context, int requestType) {
		// Type 1 is saved under "result_1". Saving null removes the key, so getResult then returns
		// null; the update test relies on this.
		notifyResultTag(result, String.valueOf(requestType), context);
	}

	public static void notifyResultTag(String result, String tag, Context context) {
		Preferences.putString(context, Preferences.prefsName, "result_" + tag, result);
	}

	public static String getResult(Context context, int requestType) {
		// Returns null when nothing has been saved for that type.
		return Preferences.getString(context, Preferences.prefsName, "result_" + requestType);
	}

	// 记录榜单页启动的时间
	public static void markStarted(Context context) {
		Preferences.putString(context, Preferences.prefsName, Preferences.keyStarted,
				String.valueOf(System.currentTimeMillis()));
	}
}
