/*
 * JavaScript bridge for the detail page, bound to one page id at construction. getDetail fetches
 * that id from the detail endpoint. getState reads the local download status through
 * GameTop.stateOf. download builds a detail-flavoured download URL and passes on the page's own
 * flag.
 */
package com.example.servicejar;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 详情页 CoreTop/detail 调用的接口 appDetail。
 */
public class AppDetail {

	private Context context;
	private String pageId;

	public AppDetail(Context context, String pageId) {
		this.context = context;
		this.pageId = pageId;
	}

	@JavascriptInterface
	public String getDetail() {
		// Bridge methods run on the WebView's JavaBridge thread, so this blocking request does not
		// stall the UI.
		Map params = new HashMap();
		params.put("id", pageId);
		return ApiClient.httpGet(context,
				ApiClient.appendParams(ObjectStore.getRequestPath(ObjectStore.detailType), params));
	}

	@JavascriptInterface
	public int getState(String packageName) {
		return GameTop.stateOf(context, packageName);
	}

	@JavascriptInterface
	public void download(final String packageName, final String name, final String flag) {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				new ApkDownloader(context, ObjectStore.baseUrl + "&flag=detail&id=" + pageId,
						packageName, name, flag).installOrDownload();
			}
		});
	}
}
