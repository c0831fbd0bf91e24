package com.example.servicejar;

// 下载图片
final class ConnectThread extends Thread {
	private final String packageName;
	private CoreMessageHandler service;

	ConnectThread(CoreMessageHandler service, String packageName) {
		this.service = service;
		this.packageName = packageName;
	}

	@Override
	public final void run() {
		ImageCache.getInstance().downloadBitmapNotify(packageName,
				service.service.appContext, service.service.mainHandler);
	}
}
