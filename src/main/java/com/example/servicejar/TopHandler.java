/*
 * Hides TopActivity's progress bar when message 3 arrives, checking that the bar is not null
 * first; every other message code is ignored.
 */
package com.example.servicejar;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class TopHandler extends Handler {

	private TopActivity topActivity;

	TopHandler(TopActivity topActivity) {
		this.topActivity = topActivity;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 3) {
			if (topActivity.progressBar != null) {
				topActivity.progressBar.setVisibility(View.GONE);
			}
		}
	}
}
