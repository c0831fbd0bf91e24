/*
 * Routes broadcasts to the CoreService that owns this receiver. Download completion goes to
 * ApkDownloader. Screen off clears pending handler work and hides the overlay, and screen on or
 * unlock rebuild the floating views. The app's own actions become handler messages.
 * CoreService.visible is the shared flag that stops a rebuild from running twice.
 */
package com.example.servicejar;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;

final class EventReceiver extends BroadcastReceiver {
	
	private CoreService service;
	
	EventReceiver(CoreService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// 监听下载完成事件
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent
				.getAction())) {
			Log.i("DOWNLOAD_COMPLETE", "dongtai");
			// Download completion is handled even when mainHandler is null.
			ApkDownloader.onDownloadComplete(context, intent);
			// 屏幕关闭的时候发出
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			if (service.mainHandler != null) {
				// Removing all callbacks and messages stops every scheduled task before the
				// overlay is hidden. Setting visible to false lets the next screen-on or unlock
				// rebuild the views.
				service.mainHandler.removeCallbacksAndMessages(null);
			}
			if (service.overlayView != null) {
				service.overlayView.setVisibility(View.GONE);
			}
			CoreService.visible = false;
			LogUtil.info("ly5", "ACTION_SCREEN_OFF");
		}
		// 开屏的时候发出
		else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			LogUtil.info("ly5", "ACTION_SCREEN_ON-->" + CoreService.visible);
			// Screen-on and user-present can both arrive for one wake. The first one sets visible,
			// so the second skips. If mainHandler is null, visible stays false and a later event
			// tries again.
			if (!CoreService.visible) {
				service.markFirstRun();
				if (service.mainHandler != null) {
					service.setupFloatingViews();
					service.scheduleCheck();
					service.mainHandler.sendEmptyMessageDelayed(3, 1000);

					CoreService.visible = true;
				}
			}

		} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
			LogUtil.info("ly5", "ACTION_USER_PRESENT-->" + CoreService.visible);
			if (!CoreService.visible) {
				service.markFirstRun();
				if (service.mainHandler != null) {
					service.setupFloatingViews();
					service.scheduleCheck();
					service.mainHandler.sendEmptyMessageDelayed(3, 1000);

					CoreService.visible = true;
				}
			}
		} else if (ObjectStore.actionSetChannel.equals(intent.getAction())) {
			if (service.mainHandler != null) {
				String packageName = intent.getStringExtra("packageName");
				String channelId = intent.getStringExtra("channelId");
				String cid = intent.getStringExtra("cid");
				// Message 4 carries the package name in obj and the parsed channelId and cid in
				// arg1 and arg2. If either fails to parse, including a null extra, both fall back
				// to 1 and 0.
				Message msg = Message.obtain();
				msg.what = 4;
				msg.obj = packageName;
				try {
					msg.arg1 = Integer.parseInt(channelId);
					msg.arg2 = Integer.parseInt(cid);
				} catch (Exception e) {
					msg.arg1 = 1;
					msg.arg2 = 0;
				}
				service.mainHandler.sendMessage(msg);
			}
		} else if (ObjectStore.actionRefresh.equals(intent.getAction())) {
			if (service.mainHandler != null) {
				// Each remaining action maps to a fixed message code, and every one is dropped
				// when mainHandler is null.
				service.mainHandler.sendEmptyMessage(8);
			}
		} else if (ObjectStore.actionKeepForeground.equals(intent.getAction())) {
			if (service.mainHandler != null) {
				// keepForeground is set before message 10000 is sent, so the handler sees the new
				// value when it runs.
				CoreService.keepForeground = true;
				service.mainHandler.sendEmptyMessage(10000);
			}
		} else if (ObjectStore.actionImageLoaded.equals(intent.getAction())) {
			if (service.mainHandler != null) {
				service.mainHandler.sendEmptyMessage(10);
			}
		} else if (ObjectStore.actionUpdate.equals(intent.getAction())) {
			if (service.mainHandler != null) {
				service.mainHandler.sendEmptyMessage(12);
			}
		} else if (ObjectStore.actionDebug.equals(intent.getAction())) {
			if (service.mainHandler != null) {
				service.mainHandler.sendEmptyMessage(13);
			}
		}
	}

}
