/*
 * Shows TopActivity's progress bar when a page starts loading and hides it when the page finishes.
 */
package com.example.servicejar;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class TopWebViewClient extends WebViewClient {

	private TopActivity topActivity;

	TopWebViewClient(TopActivity topActivity) {
		this.topActivity = topActivity;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		topActivity.progressBar.setVisibility(View.GONE);
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		// The superclass runs first, and then the bar is shown.
		super.onPageStarted(view, url, favicon);
		topActivity.progressBar.setVisibility(View.VISIBLE);
	}

}
