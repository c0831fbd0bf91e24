/*
 * Unbound service whose AssistHandler starts with message 3 and keeps starting the main service
 * again every retryDelay milliseconds.
 */
package com.example.servicejar;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * 辅助服务：主服务未起来时每隔 retryDelay 再启动它。
 */
public class AssistService extends Service {

	static long retryDelay = 60 * 1000;

	Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new AssistHandler(this);
		handler.sendEmptyMessage(3);
	}
}
