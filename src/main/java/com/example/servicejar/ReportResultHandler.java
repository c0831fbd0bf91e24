/*
 * Forwards each result and request type to ObjectStore.notifyResult with the stored context,
 * without broadcasting.
 */
package com.example.servicejar;

import android.content.Context;

final class ReportResultHandler implements ResultListener {
	private final Context context;

	ReportResultHandler(Context context) {
		this.context = context;
	}

	@Override
	public final void onResult(String result, int requestType) {
		ObjectStore.notifyResult(result, context, requestType);
	}
}
