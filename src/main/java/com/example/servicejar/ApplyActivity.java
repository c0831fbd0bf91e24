/*
 * Full-screen, title-less activity that hosts the bundled gameTop page in a WebView, with a large
 * centred spinner on top. The intent extras "c2" and "c" become the GameTop parent and page ids.
 * packageManageFlag "no" makes the page list the server ranking rather than the download records.
 * Each getList call from the page posts message 3 to the ApplyHandler created here.
 */
package com.example.servicejar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * 应用列表页：TopActivity 的页面框架，显示 "c"/"c2" 分类的榜单。
 */
public class ApplyActivity extends Activity {

	ProgressBar progressBar;
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(0xffffffff);
		WebView webView = new WebView(this);
		layout.addView(webView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The spinner is added after the WebView, so the RelativeLayout draws it above the page.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams progressLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(progressBar, progressLp);
		setContentView(layout);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new ApplyWebViewClient(this));
		handler = new ApplyHandler(this);
		// The interface is registered before loadUrl so that window.appTop exists as soon as the
		// page's scripts run.
		webView.addJavascriptInterface(new GameTop(this, getIntent().getStringExtra("c2"),
				getIntent().getStringExtra("c"), "no", handler), "appTop");
		webView.loadUrl("file:///android_asset/CoreTop/gameTop/index.html");
	}
}
