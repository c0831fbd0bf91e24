/*
 * JavaScript bridge for the ranking page, configured with a parent id, a page id, a mode flag and
 * a handler from the hosting activity. getList builds its list either from local download records
 * or from the server ranking for the two ids, and notifies the handler either way. getState and
 * stateOf read one package's stored status. download builds a top-ranking download URL for the
 * tapped id.
 */
package com.example.servicejar;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 榜单页 CoreTop/gameTop 调用的接口 appTop。
 */
public class GameTop {

	private Context context;
	private String parentId;
	private String pageId;
	private String packageManageFlag;
	private Handler handler;

	public GameTop(Context context, String parentId, String pageId, String packageManageFlag,
			Handler handler) {
		this.context = context;
		this.parentId = parentId;
		this.pageId = pageId;
		this.packageManageFlag = packageManageFlag;
		this.handler = handler;
	}

	// "yes" 时为下载记录，否则为服务器上该分类的榜单
	@JavascriptInterface
	public String getList() {
		String result;
		if ("yes".equals(packageManageFlag)) {
			// Each record becomes {"p": package, "flag": flag}, in the same {"list": [...]} shape
			// as a server reply. With no records the array is empty.
			JSONArray list = new JSONArray();
			HashMap records = ApkDownloader.getDownloadRecords(context);
			if (records != null) {
				for (Iterator it = records.entrySet().iterator(); it.hasNext();) {
					Map.Entry entry = (Map.Entry) it.next();
					Map app = new HashMap();
					app.put("p", entry.getKey());
					app.put("flag", ((DownloadInfo) entry.getValue()).flag);
					list.put(new JSONObject(app));
				}
			}
			result = "{\"list\":" + list + "}";
		} else {
			// c2 carries parentId and c carries pageId, matching the extras ApplyActivity reads.
			Map params = new HashMap();
			params.put("c2", parentId);
			params.put("c", pageId);
			// This blocks the bridge thread, and on any failure the page receives "err".
			result = ApiClient.httpGet(context,
					ApiClient.appendParams(ObjectStore.getRequestPath(ObjectStore.topType), params));
		}
		// Sent after either branch, even when the request returned "err".
		handler.sendEmptyMessage(3);
		return result;
	}

	@JavascriptInterface
	public int getState(String packageName) {
		return stateOf(context, packageName);
	}

	// 下载记录中的状态，没有记录时为 0
	static int stateOf(Context context, String packageName) {
		HashMap records = ApkDownloader.getDownloadRecords(context);
		// A missing record map, a missing entry and status 0 all give 0. The tests show 1 right
		// after a download starts.
		DownloadInfo info = records == null ? null : (DownloadInfo) records.get(packageName);
		return info == null ? 0 : info.status;
	}

	// 页面的调用来自 JavaBridge 线程，下载（及其提示）在主线程进行
	@JavascriptInterface
	public void download(final String id, final String packageName, final String name) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				new ApkDownloader(context, ObjectStore.baseUrl + "&flag=top&id=" + id, packageName,
						name, TopActivity.gameType).installOrDownload();
			}
		});
	}
}
