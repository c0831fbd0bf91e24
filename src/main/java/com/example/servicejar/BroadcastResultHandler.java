/*
 * Passes each result to ObjectStore.notifyResult, then sends a broadcast with
 * ObjectStore.resultAction and no extras, so receivers learn a result was handled.
 */
package com.example.servicejar;

import android.content.Context;
import android.content.Intent;

final class BroadcastResultHandler implements ResultListener {
	private final Context context;

	BroadcastResultHandler(Context context) {
		this.context = context;
	}

	@Override
	public final void onResult(String result, int requestType) {
		ObjectStore.notifyResult(result, context, requestType);
		Intent intent = new Intent(ObjectStore.resultAction);
		context.sendBroadcast(intent);
	}
}
