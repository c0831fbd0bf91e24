/*
 * Handles a tap on the shortcut's detail element. When the service's savedTokenB is "1" it opens
 * TableActivity for the shortcut app; otherwise it starts a download through the service with the
 * flag "detail". Either way it records the package in the blocked set, reports event 20, hides the
 * shortcut and clears windowEnabled.
 */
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
			Intent intent = new Intent(service.appContext,
					TableActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("pagename", service.shortcutPackage);
			intent.putExtra("id", service.shortcutAppId);
			intent.putExtra("flag", "detail");
			service.startActivity(intent);
		} else {
			String url = ObjectStore.baseUrl
					+ "&flag=detail&id=" + service.shortcutAppId;

			service.startDownload(url,
					service.shortcutPackage, service.shortcutFlag,
					"detail");
		}
		
		// The set, its stored copy and the preference flag are written only on the first tap for a
		// package, since later taps find it already in the set.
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
