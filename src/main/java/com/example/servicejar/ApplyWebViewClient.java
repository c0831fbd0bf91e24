/*
 * Shows the activity's progress bar while a WebView page loads and hides it once the page
 * finishes.
 */
package com.example.servicejar;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class ApplyWebViewClient extends WebViewClient  {
	private ApplyActivity activity;
	ApplyWebViewClient(ApplyActivity activity){
		this.activity = activity;
	}
    @Override
    public final void onPageFinished(WebView view, String url) {
        // progressBar is used directly here, so the activity must create it before any page starts
        // loading.
        activity.progressBar.setVisibility(View.GONE);
        
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.progressBar.setVisibility(View.VISIBLE);
    }


}
