/*
 * Full-screen portrait activity that shows a bundled HTML detail page in a WebView. onCreate reads
 * the id and flag extras, stacks a centred progress bar over the WebView, turns on JavaScript, DOM
 * storage and caching, appends channel and version data to the user agent, and exposes an
 * AppDetail object to the page as appDetail. Each resume first reconciles the saved download
 * records with the files on external storage. From the second resume on, it also asks the page to
 * refresh through callbackRefresh().
 */
package com.example.servicejar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableActivity extends Activity{
	private WebView webView;
	private Context context = null;
	/**
	 * Returns the class name of the first activity answering MAIN with LAUNCHER in packageName, or
	 * "" when none resolves; with several launcher activities only the first one listed is used.
	 */
	public static String getLauncherActivity(Context context,
			String packageName) {
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(packageName);
		List<ResolveInfo> apps = context.getPackageManager()
				.queryIntentActivities(intent, 0);
		if (apps == null || apps.size() <= 0) {
			return "";
		}
		Iterator<ResolveInfo> iterator = apps.iterator();

		ResolveInfo ri = iterator.next();
		if (ri != null) {
			return ri.activityInfo.name;
		}
		return "";
	}

	ProgressBar progressBar;
	
	private String pageId = null;
	/**
	 * Starts as "detail", but onCreate overwrites it with the flag extra, which is null when that
	 * extra is missing.
	 */
	public String flag = "detail";

	/**
	 * Parses the legacy Build.VERSION.SDK string and returns 0 if it is not a number, which makes
	 * every later version check false.
	 */
	public int getSdkVersion() {
		int sdkVersion = 0;
		try {
			sdkVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return sdkVersion;
	}
	
	// 更新下载状态
	public void refreshDownloadStates() {
		// Records with status 1, 2 or 3 are checked against a file under
		// jalvaza_download/SingleSpirit on external storage. Status 1 expects packageName_0.apk
		// plus ApkDownloader.TEMP_SUFFIX; statuses 2 and 3 expect packageName_0.apk. If the file
		// is gone, 1 and 2 become 0, 3 becomes 4, and the record is saved back. Example: package
		// a.b with status 2 checks .../jalvaza_download/SingleSpirit/a.b_0.apk. Other statuses,
		// and a null record map, are left alone.
		HashMap<String, DownloadInfo> downloadRecords = ApkDownloader
				.getDownloadRecords(context);
		if (downloadRecords != null) {
			Set<Map.Entry<String, DownloadInfo>> entrySet = downloadRecords
					.entrySet();
			for (Map.Entry<String, DownloadInfo> entry : entrySet) {
				DownloadInfo downloadInfo = entry.getValue();
				if (downloadInfo.status == 1) {
					String packageName = entry.getKey();
					File file = new File(Environment
							.getExternalStorageDirectory().toString()
							+ "/jalvaza_download/SingleSpirit/",
							packageName
									+ "_0.apk"
									+ ApkDownloader.TEMP_SUFFIX);
					if (!file.exists()) {
						downloadInfo.status = 0;
						ApkDownloader.putDownloadRecord(context, packageName,
								downloadInfo);
					}
				} else if (downloadInfo.status == 2) {
					String packageName = entry.getKey();
					File file = new File(Environment
							.getExternalStorageDirectory().toString()
							+ "/jalvaza_download/SingleSpirit/",
							packageName
									+ "_0.apk");
					if (!file.exists()) {
						downloadInfo.status = 0;
						ApkDownloader.putDownloadRecord(context, packageName,
								downloadInfo);
					}
				}else if (downloadInfo.status == 3) {
					String packageName = entry.getKey();
					File file = new File(Environment
							.getExternalStorageDirectory().toString()
							+ "/jalvaza_download/SingleSpirit/",
							packageName
									+ "_0.apk");
					if (!file.exists()) {
						downloadInfo.status = 4;
						ApkDownloader.putDownloadRecord(context, packageName,
								downloadInfo);
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which is why the window is set up
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		context = this;
		// The pagename extra is read, but its value is discarded.
		this.getIntent().getStringExtra("pagename");

		// pageId is null when the id extra is absent and is handed as is to AppDetail.
		pageId = this.getIntent().getStringExtra("id");
		
		flag = this.getIntent().getStringExtra("flag");
		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(0xffffffff);
		webView = new WebView(this);
		RelativeLayout.LayoutParams webViewLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		webView.setVerticalScrollBarEnabled(false);
		layout.addView(webView, webViewLp);

		// The progress bar is added after the WebView, so it draws on top of it; both are centred.
		progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams progressLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		progressLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(progressBar, progressLp);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		setContentView(layout, lp);
		webView.setBackgroundColor(Color.TRANSPARENT);// 设置透明色背景
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    webSettings.setDomStorageEnabled(true);
	    webSettings.setDatabaseEnabled(true); 
	      // The database and the app cache share one webcache directory in internal storage.
	      String dir =this.getFilesDir().getAbsolutePath() + "/webcache";  
	      webSettings.setDatabasePath(dir);  
	      webSettings.setAppCachePath(dir);  
	      webSettings.setAppCacheEnabled(true);  
		// Plugins and file access are enabled only from API 14; when getSdkVersion falls back to
		// 0, this block and the next are skipped.
		if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webSettings.setPluginState(PluginState.ON);
			webSettings.setAllowFileAccess(true);
		}
		if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// The user agent gains a suffix such as "|7|1.0|12" for channel 7, version 1.0 and build
		// 12, appended to the WebView's default string.
		StringBuffer uaInfo = new StringBuffer();
		uaInfo.append("|").append(AppConfig.channelId).append("|")
				.append(AppConfig.versionName).append("|")
				.append(AppConfig.buildNumber);
		String oldAgent = webView.getSettings().getUserAgentString();
		String newAgent = oldAgent + uaInfo.toString();
		webSettings.setUserAgentString(newAgent);
		TableWebViewClient webViewClient = new TableWebViewClient(this);

		webView.setWebViewClient(webViewClient);
		// The bridge is registered before loadUrl, so the page has appDetail from its first load.
		webView.addJavascriptInterface(new AppDetail(context,pageId), "appDetail");
		webView.loadUrl("file:///android_asset/CoreTop/detail/index.html");
	}
	/**
	 * Counts resumes; the first one follows onCreate, so only later ones mean the user came back.
	 */
	private int resumeCount = 0;
	@Override
	protected void onResume() {
		super.onResume();
		refreshDownloadStates();
		resumeCount++;
		// From the second resume on, calls the page's callbackRefresh() so it can redraw after the
		// download states were reconciled.
		if(resumeCount >=2) {
			if(webView != null) {
				webView.loadUrl("javascript:callbackRefresh()");
			}
		}
	}
			
}
