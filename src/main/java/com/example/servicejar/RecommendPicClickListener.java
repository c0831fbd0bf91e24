/*
 * Handles a tap on the recommendation picture for the app the service is showing. When savedTokenA
 * is "1" it opens TableActivity with the flag "recomment_pic"; otherwise it starts a download
 * through the service. It then reports event 25 and sends message 11 to the main handler.
 */
package com.example.servicejar;

import android.content.Intent;
import android.view.View;

final class RecommendPicClickListener implements View.OnClickListener {

	private CoreService service;
	
	RecommendPicClickListener(CoreService service) {
		this.service = service;
	}
	
	@Override
	public final void onClick(View v) {
		if (service.savedTokenA != null
				&& "1".equals(service.savedTokenA)) {
			Intent intent = new Intent(service.appContext,
					TableActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("pagename", service.shownPackage);
			intent.putExtra("id", service.shownAppId);
			intent.putExtra("flag", "recomment_pic");
			service.startActivity(intent);
		} else {
			String url = ObjectStore.baseUrl + "&flag=recomment_pic&id="
					+ service.shownAppId;
			service.startDownload(url,
					service.shownPackage, service.shownFlag,
					"recomment_pic");
		}
		service.reportEvent(25, service.shownPackage);
		service.mainHandler.sendEmptyMessage(11);
	}

}
