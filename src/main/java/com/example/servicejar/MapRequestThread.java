/*
 * Runs one GET request on a background thread, appending params to the path for requestType
 * through ApiClient.appendParams. A non-null response other than "err" reaches callback.onResult
 * when a callback is set. On an exception, a null response or "err", an error Message is built but
 * not dispatched, so nothing is reported back.
 */
package com.example.servicejar;

import android.content.Context;
import android.os.Message;

import java.util.Map;

final class MapRequestThread  extends Thread {
	private final Context context;
	private final int requestType;
	private final Map params;
	private final ResultListener callback;

	MapRequestThread(Context context, int requestType, Map params,
			ResultListener callback) {
		this.context = context;
		this.requestType = requestType;
		this.params = params;
		this.callback = callback;
	}

	@Override
	public final void run() {
		String response;
		try {
			response = ApiClient.httpGet(context,
					ApiClient.appendParams(ObjectStore.getRequestPath(requestType),
							params));
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				// 仅构建错误消息，不回调
				Message msg = Message.obtain();
				msg.arg1 = requestType;
				msg.what = -1;
				msg.obj = "err";
			}
			return;
		}
		if (response == null || response.equals("err")) {
			if (callback != null) {
				// 仅构建错误消息，不回调
				Message msg = Message.obtain();
				msg.arg1 = requestType;
				msg.what = -1;
				msg.obj = "err";
			}
		} else if (callback != null) {
			callback.onResult(response, requestType);
		}

	}

}
