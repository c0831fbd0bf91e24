/*
 * Downloads the image at url off the UI thread through ImageCache, passing the owning service's
 * app context and main handler for notification.
 */
package com.example.servicejar;

// 下载图片
final class ConnectThread extends Thread {
	private final String url;
	private CoreMessageHandler handler;

	ConnectThread(CoreMessageHandler handler, String url) {
		this.handler = handler;
		this.url = url;
	}

	@Override
	public final void run() {
		ImageCache.getInstance().downloadBitmapNotify(url,
				handler.service.appContext, handler.service.mainHandler);
	}
}
