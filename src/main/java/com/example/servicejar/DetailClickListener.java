package com.example.servicejar;

import android.content.Intent;
import android.view.View;

final class DetailClickListener implements View.OnClickListener {

	private CoreService service;
	
	DetailClickListener(CoreService service) {
		this.service = service;
	}
	
	@Override
	public final void onClick(View v) {
		if (service.savedTokenB != null
				&& "1".equals(service.savedTokenB)) {
			Intent tempIntent = new Intent(service.appContext,
					TableActivity.class);
			tempIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			tempIntent.putExtra("pagename", service.shortcutPackage);
			tempIntent.putExtra("id", service.shortcutAppId);
			tempIntent.putExtra("flag", "detail");
			service.startActivity(tempIntent);
		} else {
			String tempUrl = ObjectStore.baseUrl
					+ "&flag=detail&id=" + service.shortcutAppId;

			service.startDownload(tempUrl,
					service.shortcutPackage, service.shortcutFlag,
					"detail");
		}
		
		if(!service.blockedSet.contains(service.shortcutPackage)) {
			service.blockedSet.add(service.shortcutPackage);
			ObjectStore.writeObject(service.blockedSet, ObjectStore.blockedKey, service.appContext);
			Preferences.putString(service.appContext, Preferences.prefsName, Preferences.keyBlocked, "1");
		}
		
		service.reportEvent(20, service.shortcutPackage);

		service.shortcutRoot.setVisibility(View.GONE);
		CoreService.windowEnabled = false;
	}

}
