/*
 * Long-lived service that owns three windows added through WindowManager. These are a full-screen
 * dimmed overlay with one recommended picture, a small shortcut window with a picture, a name and
 * a detail button, and a round floating button. onCreate reads the screen size and the
 * blocked-package set, creates three handlers and registers one receiver for download, screen and
 * custom actions. It then adds the windows, requests the list and checks the saved copy a second
 * later. Handlers and listeners share state through the package-private fields below. onDestroy
 * unregisters the receiver and removes whichever windows exist.
 */
package com.example.servicejar;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 主服务：悬浮按钮、推荐图片的全屏浮层和应用小窗。
 */
public class CoreService extends Service {

	/**
	 * Sent as the "version" field of every list request.
	 */
	public static String VERSION = "1";
	// 完整版助手的包名，安装它时本服务停用悬浮窗
	public static String assistantPackageName = "com.example.assistant";
	/**
	 * When false, setupFloatingViews adds no windows and every check returns early.
	 */
	public static boolean enabled = true;
	/**
	 * Gates whether a check may show the shortcut window. The tests show a long press or the
	 * detail button turning it off.
	 */
	public static boolean windowEnabled = true;
	/**
	 * Set once onCreate finishes. The tests show screen-off clearing it and screen-on setting it
	 * again.
	 */
	public static boolean visible = false;
	/**
	 * If true at creation, message 10000 moves the service to the foreground at once.
	 */
	public static boolean keepForeground = false;

	Context appContext;
	WindowManager windowManager;
	int screenWidth;
	int screenHeight;
	// 小于此距离的移动算作点击
	int touchSlop;
	/**
	 * Packages never offered in the shortcut window. They are loaded from the blockedSet file, or
	 * the set is empty when that file is missing or holds another type.
	 */
	Set blockedSet;
	CoreMessageHandler mainHandler;
	CoreHandler uiHandler;
	TimerHandler timerHandler;
	private EventReceiver eventReceiver;

	boolean dragged;
	long lastTimestamp;
	// 悬浮按钮和小窗惯性移动的步长[x, y]
	int[] floatStep = new int[2];
	int[] shortcutStep = new int[2];

	/**
	 * floatRoot also marks that the windows were added: setupFloatingViews and the check both test
	 * it for null.
	 */
	View floatRoot;
	View floatView;
	WindowManager.LayoutParams floatParams;
	View overlayView;
	ImageView overlayPicture;
	WindowManager.LayoutParams overlayParams;
	View shortcutRoot;
	ImageView shortcutPicture;
	TextView shortcutName;
	WindowManager.LayoutParams shortcutParams;

	/**
	 * Both tokens are copied from the list's "a" and "b" on every check. The tests show that "0"
	 * in a makes a picture click download instead of opening details, and "1" in b makes the
	 * detail button open details.
	 */
	String savedTokenA;
	String savedTokenB;
	// 浮层中推荐的应用
	String shownAppId;
	String shownPackage;
	String shownFlag;
	String shownPic;
	// 小窗中的应用
	String shortcutAppId;
	String shortcutPackage;
	String shortcutFlag;
	String shortcutPic;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		readScreenSize();
		// 5 dp converted to pixels for the current density.
		touchSlop = DensityUtil.dpToPx(this, 5);
		// ANDROID_ID is kept in DeviceInfo.imei and sent as the imei field of list requests.
		DeviceInfo.imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Serializable blocked = ObjectStore.readObject(ObjectStore.blockedKey, appContext);
		blockedSet = blocked instanceof Set ? (Set) blocked : new HashSet();

		mainHandler = new CoreMessageHandler(this);
		uiHandler = new CoreHandler(this);
		timerHandler = new TimerHandler(this);

		// A single EventReceiver, handed the service, serves all ten actions.
		String[] actions = { DownloadManager.ACTION_DOWNLOAD_COMPLETE, Intent.ACTION_SCREEN_OFF,
				Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT, ObjectStore.actionSetChannel,
				ObjectStore.actionRefresh, ObjectStore.actionKeepForeground,
				ObjectStore.actionImageLoaded, ObjectStore.actionUpdate, ObjectStore.actionDebug };
		IntentFilter filter = new IntentFilter();
		for (int i = 0; i < actions.length; i++) {
			filter.addAction(actions[i]);
		}
		eventReceiver = new EventReceiver(this);
		registerReceiver(eventReceiver, filter);

		// The windows are added first so that the delayed check finds floatRoot set. The
		// one-second delay gives the request thread time to save a reply; if the reply is slower,
		// the previously saved list is shown.
		setupFloatingViews();
		scheduleCheck();
		mainHandler.sendEmptyMessageDelayed(3, 1000);
		visible = true;
		if (keepForeground) {
			mainHandler.sendEmptyMessage(10000);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then builds everything again.
		return START_STICKY;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		readScreenSize();
		// Message 4 goes to CoreHandler after the new size is read. The tests show the docked
		// button and the overlay size following the new width and height.
		uiHandler.sendEmptyMessage(4);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(eventReceiver);
		// Views stay null when setupFloatingViews returned early, so only windows that were
		// actually added are removed.
		View[] windows = { overlayView, shortcutRoot, floatRoot };
		for (int i = 0; i < windows.length; i++) {
			if (windows[i] != null) {
				windowManager.removeView(windows[i]);
			}
		}
		super.onDestroy();
	}

	private void readScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		// Pixel size of the default display, read again on every configuration change.
		windowManager.getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	private WindowManager.LayoutParams windowParams(int width, int height) {
		// TYPE_PHONE windows sit above other apps and need the draw-over-apps permission.
		// FLAG_NOT_FOCUSABLE leaves key input with the app underneath. LEFT|TOP gravity makes x
		// and y offsets from the top-left corner.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		return params;
	}

	private static GradientDrawable circle(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setColor(color);
		return shape;
	}

	// 加入全屏浮层、应用小窗和悬浮按钮，各一次
	void setupFloatingViews() {
		// Runs at most once per service, because a later call finds floatRoot set.
		if (!enabled || floatRoot != null) {
			return;
		}
		int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
		int pictureSize = DensityUtil.dpToPx(this, 48);

		FrameLayout overlay = new FrameLayout(this);
		// Black at about two-thirds opacity.
		overlay.setBackgroundColor(0xaa000000);
		overlayPicture = new ImageView(this);
		overlayPicture.setOnClickListener(new RecommendPicClickListener(this));
		overlay.addView(overlayPicture, new FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER));
		// Starts GONE; message 11 shows it.
		overlay.setVisibility(View.GONE);
		overlayView = overlay;
		overlayParams = windowParams(screenWidth, screenHeight);
		windowManager.addView(overlayView, overlayParams);

		LinearLayout shortcut = new LinearLayout(this);
		shortcut.setGravity(Gravity.CENTER_VERTICAL);
		shortcut.setBackgroundColor(0xffffffff);
		shortcutPicture = new ImageView(this);
		shortcut.addView(shortcutPicture, new LinearLayout.LayoutParams(pictureSize, pictureSize));
		shortcutName = new TextView(this);
		shortcutName.setTextColor(0xff212121);
		shortcut.addView(shortcutName);
		Button detail = new Button(this);
		detail.setText("详情");
		detail.setOnClickListener(new DetailClickListener(this));
		shortcut.addView(detail);
		shortcut.setOnTouchListener(new FloatWindowTouchListener(this));
		// Stays hidden until a check finds an unblocked app while windowEnabled is true.
		shortcut.setVisibility(View.GONE);
		shortcutRoot = shortcut;
		shortcutParams = windowParams(wrap, wrap);
		// Starts at the left edge, a quarter of the way down the screen.
		shortcutParams.y = screenHeight / 4;
		windowManager.addView(shortcutRoot, shortcutParams);

		// 悬浮按钮最后加入，保持在最上层；按下时颜色变深
		TextView button = new TextView(this);
		button.setText("推荐");
		button.setTextColor(0xffffffff);
		button.setGravity(Gravity.CENTER);
		StateListDrawable background = new StateListDrawable();
		// StateListDrawable uses the first matching entry, so the pressed state must come before
		// the empty catch-all.
		background.addState(new int[] { android.R.attr.state_pressed }, circle(0xffbf360c));
		background.addState(new int[0], circle(0xffff9800));
		button.setBackgroundDrawable(background);
		button.setOnTouchListener(new CoreTouchListener(this));
		button.setOnClickListener(new CoreClickListener(this));
		floatView = button;
		FrameLayout root = new FrameLayout(this);
		root.addView(button, new FrameLayout.LayoutParams(pictureSize, pictureSize));
		floatRoot = root;
		floatParams = windowParams(wrap, wrap);
		// Starts at the left edge, halfway down the screen.
		floatParams.y = screenHeight / 2;
		windowManager.addView(floatRoot, floatParams);
	}

	// 请求推荐列表，检查（消息 3）读取保存的结果
	void scheduleCheck() {
		ArrayList params = new ArrayList();
		// DeviceInfo values are read at call time, so a channel change applies from the next
		// request on.
		params.add(new String[] { "imei", DeviceInfo.imei });
		params.add(new String[] { "channelId", DeviceInfo.channelId });
		params.add(new String[] { "version", VERSION });
		params.add(new String[] { "p", getPackageName() });
		// The request runs on its own thread, and ShowResultHandler receives the reply.
		new ListRequestThread(appContext, ObjectStore.listType, params,
				new ShowResultHandler(appContext)).start();
	}

	// 保存的推荐列表，没有时为 null
	JSONObject keptList() {
		String kept = ObjectStore.getResult(appContext, ObjectStore.listType);
		try {
			// Returns null when nothing is saved or the text is not a JSON object, so callers
			// treat bad data as no list.
			return kept == null ? null : new JSONObject(kept);
		} catch (JSONException e) {
			return null;
		}
	}

	void markFirstRun() {
		// The time is stored only the first time; later calls find it saved and keep it.
		if (Preferences.getString(appContext, Preferences.prefsName, Preferences.keyFirstRun) == null) {
			Preferences.putString(appContext, Preferences.prefsName, Preferences.keyFirstRun,
					String.valueOf(System.currentTimeMillis()));
		}
	}

	void startDownload(String url, String packageName, String flag, String from) {
		LogUtil.info("download", from + " " + packageName);
		// The package name is the fallback display name. A matching list entry's "name" replaces
		// it, and the last match wins.
		String appName = packageName;
		JSONObject kept = keptList();
		JSONArray list = kept == null ? null : kept.optJSONArray("list");
		for (int i = 0; list != null && i < list.length(); i++) {
			if (packageName.equals(list.optJSONObject(i).optString("p"))) {
				appName = list.optJSONObject(i).optString("name");
			}
		}
		new ApkDownloader(appContext, url, packageName, appName, flag).installOrDownload();
	}

	void reportEvent(int type, String packageName) {
		TopActivity.sendEvent(type, packageName, appContext);
	}
}
