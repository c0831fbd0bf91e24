/*
 * Hides the owning ApplyActivity's progress bar when a message with what 3 arrives, unless the bar
 * is null; other message codes do nothing.
 */
package com.example.servicejar;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class ApplyHandler extends Handler {
	private ApplyActivity activity;

	ApplyHandler(ApplyActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 3 && activity.progressBar != null) {
			activity.progressBar.setVisibility(View.GONE);
		}
	}

}
