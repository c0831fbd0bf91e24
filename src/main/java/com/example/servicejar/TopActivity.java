/*
 * Full-screen portrait activity that shows the bundled gameTop page in a WebView and finishes
 * itself whenever it pauses. onCreate reads the c2, c and isPackageManage extras, calls
 * ObjectStore.markStarted, builds a WebView with a progress bar over it, and exposes a GameTop
 * object, wired to a TopHandler, to the page as appTop. Back and onPause both finish the activity
 * and broadcast ObjectStore.finishAction, and onPause also sends stats event 34. Resumes reconcile
 * saved download records with the files on disk and, from the second on, ask the page to refresh.
 */
package com.example.servicejar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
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

@SuppressLint("SetJavaScriptEnabled")
public class TopActivity extends Activity {

	public static String gameType = "game";
	private WebView webView;

	private Context context = null;
	/**
	 * These defaults are replaced in onCreate: parentId and pageId become null if their extras are
	 * missing, while packageManageFlag falls back to "no".
	 */
	private String parentId = "";
	private String pageId = "";
	private String packageManageFlag = "no";

	/**
	 * Builds an explicit MAIN intent with FLAG_ACTIVITY_NEW_TASK so it can be started from a
	 * non-activity context; returns null if either name is null or empty.
	 */
	public static Intent createLaunchIntent(String packageName, String className) {
		Intent intent = null;
		if (packageName != null && !packageName.equals("") && className != null
				&& !className.equals("")) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClassName(packageName, className);
		}
		return intent;
	}

	/**
	 * Returns the class name of the first MAIN with LAUNCHER activity in packageName, or "" when
	 * none resolves; with several launcher activities only the first listed is used.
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

	/**
	 * Created with the activity instance, on the main thread, and passed to GameTop in onCreate.
	 */
	public Handler handler = new TopHandler(this);

	/**
	 * Sends a stats event through ObjectStore.sendStats with the code as the string "type" and the
	 * package as "p"; sendEvent(34, pkg, ctx) sends type "34" and p pkg.
	 */
	public static void sendEvent(int type, String packageName, Context context) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("type", type + "");
		params.put("p", packageName);
		ObjectStore.sendStats(context, params);
	}

	/**
	 * context must be an Activity, or the cast throws ClassCastException; the activity is finished
	 * first, then finishAction is broadcast with no extras.
	 */
	public static void finishWithBroadcast(Context context) {
		((Activity) context).finish();
		Intent intent = new Intent(ObjectStore.finishAction);
		context.sendBroadcast(intent);
	}

	// 更新下载状态
	public void refreshDownloadStates() {
		// Statuses 1, 2 and 3 are checked against a file under jalvaza_download/SingleSpirit on
		// external storage: status 1 expects packageName_0.apk plus ApkDownloader.TEMP_SUFFIX, and
		// 2 and 3 expect packageName_0.apk. When the file is missing, 1 and 2 become 0, 3 becomes
		// 4, and the record is saved back. For package a.b with status 3 and no a.b_0.apk, the
		// record is stored with status 4.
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

	/**
	 * Parses the legacy Build.VERSION.SDK string; returns 0 if it cannot be parsed, so the API 14
	 * checks in onCreate then fail.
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

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, so window setup comes
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		context = this;

		parentId = this.getIntent().getStringExtra("c2");

		pageId = this.getIntent().getStringExtra("c");

		packageManageFlag = this.getIntent().getStringExtra("isPackageManage");

		// A missing isPackageManage extra is normalised to "no" before it reaches GameTop.
		if (packageManageFlag == null) {
			packageManageFlag = "no";
		}
		ObjectStore.markStarted(context);
		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(0xffffffff);
		webView = new WebView(this);
		RelativeLayout.LayoutParams webViewLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		webViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		webView.setVerticalScrollBarEnabled(false);
		layout.addView(webView, webViewLp);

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
	      String dir =this.getFilesDir().getAbsolutePath() + "/webcache";  
	      webSettings.setDatabasePath(dir);  
	      webSettings.setAppCachePath(dir);  
	      webSettings.setAppCacheEnabled(true);  
		// Plugins, file access and hardware acceleration are enabled only from API 14 onward.
		if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webSettings.setPluginState(PluginState.ON);
			webSettings.setAllowFileAccess(true);
		}
		if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		// Appends "|channelId|versionName|buildNumber" to the default user agent, e.g.
		// "|7|1.0|12".
		StringBuffer uaInfo = new StringBuffer();
		uaInfo.append("|").append(AppConfig.channelId).append("|")
				.append(AppConfig.versionName).append("|")
				.append(AppConfig.buildNumber);
		String oldAgent = webView.getSettings().getUserAgentString();
		String newAgent = oldAgent + uaInfo.toString();
		webSettings.setUserAgentString(newAgent);
		TopWebViewClient webViewClient = new TopWebViewClient(this);

		webView.setWebViewClient(webViewClient);

		// GameTop gets both ids, the flag and the handler; it is registered before loadUrl, so the
		// page has appTop from its first load.
		webView.addJavascriptInterface(new GameTop(context, parentId, pageId,
				packageManageFlag, handler), "appTop");
		webView.loadUrl("file:///android_asset/CoreTop/gameTop/index.html");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		LogUtil.info("ly3", "3");
		// Only the down event of Back is handled: it finishes with a broadcast and returns true,
		// so the default back handling does not also run.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithBroadcast(context);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every pause logs event 34 and finishes the activity with a broadcast, so this screen does
	 * not stay in the background. Finishing from Back also leads here, so that path broadcasts
	 * finishAction twice.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		sendEvent(34, context.getPackageName(), context);
		finishWithBroadcast(context);
	}

	private int resumeCount = 0;

	@Override
	protected void onResume() {
		super.onResume();
		refreshDownloadStates();
		resumeCount++;
		// The first resume follows onCreate, so the page is told to refresh only from the second
		// resume on.
		if (resumeCount >= 2) {
			if (webView != null) {
				webView.loadUrl("javascript:callbackRefresh()");
			}
		}
	}

}
