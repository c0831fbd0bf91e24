/*
 * Forwards each result to ObjectStore.notifyResultTag under ObjectStore.defaultTag, ignoring the
 * request type.
 */
package com.example.servicejar;

import android.content.Context;

final class DefaultResultHandler implements ResultListener {
	private final Context context;

	DefaultResultHandler(Context context) {
		this.context = context;
	}

	@Override
	public final void onResult(String result, int requestType) {
		ObjectStore.notifyResultTag(result, ObjectStore.defaultTag, context);
	}
}
