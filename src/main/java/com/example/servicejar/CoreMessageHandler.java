/*
 * Main-thread handler for CoreService that reads and writes the service's package-private fields
 * directly. Messages 3 and 8 load the saved recommendation list. The first entry fills the overlay
 * fields, the first entry not in blockedSet fills the shortcut window, and missing pictures are
 * fetched on other threads. Message 11 toggles the overlay. Message 12 requests a fresh list and
 * checks again a second later. Message 4 sets channel ids, 13 logs state and 10000 moves the
 * service to the foreground.
 */
package com.example.servicejar;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

final class CoreMessageHandler extends Handler {
	// 处理主服务的消息
	CoreService service;

	CoreMessageHandler(CoreService service) {
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 3://检查推荐列表
			case 8://立即刷新
				check();
				break;
			case 4://设置渠道
				// The channels change only when msg.obj equals this package name, so values meant
				// for another package are ignored.
				if (service.getPackageName().equals(msg.obj)) {
					DeviceInfo.channelId = String.valueOf(msg.arg1);
					AppConfig.channelId = String.valueOf(msg.arg2);
				}
				break;
			case 10://图片已下载
				showPictures();
				break;
			case 11://显示或隐藏浮层
				toggleOverlay();
				break;
			case 12://重新请求列表
				service.scheduleCheck();
				// The list request runs on its own thread. The check a second later reads whatever
				// list has been saved by then.
				sendEmptyMessageDelayed(3, 1000);
				break;
			case 13://调试信息
				LogUtil.info("debug", "imei=" + DeviceInfo.imei + " channelId=" + DeviceInfo.channelId
						+ " appChannelId=" + AppConfig.channelId + " shown=" + service.shownPackage
						+ " shortcut=" + service.shortcutPackage);
				break;
			case 10000://保持前台
				Notification notification = new Notification.Builder(service)
						.setSmallIcon(android.R.drawable.stat_notify_more)
						.setContentTitle("推荐").build();
				// The id is fixed at 1, so repeated 10000 messages replace the same foreground
				// notification.
				service.startForeground(1, notification);
				break;
		}
	}

	private void check() {
		KeyguardManager keyguard = (KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE);
		// The lock state is stored even when the list turns out to be empty.
		DeviceInfo.isLocked = keyguard.isKeyguardLocked();
		JSONObject kept = service.keptList();
		JSONArray list = kept == null ? null : kept.optJSONArray("list");
		// Nothing else changes when no list is saved, when it is empty, or when the floating views
		// were never added.
		if (list == null || list.length() == 0 || service.floatRoot == null) {
			return;
		}
		service.savedTokenA = kept.optString("a");
		service.savedTokenB = kept.optString("b");
		// The first entry always becomes the overlay recommendation, blocked or not. optString
		// returns "" for a missing key, so these fields are not null after a successful check.
		JSONObject first = list.optJSONObject(0);
		service.shownAppId = first.optString("id");
		service.shownPackage = first.optString("p");
		service.shownFlag = first.optString("flag");
		service.shownPic = first.optString("pic");
		for (int i = 0; i < list.length(); i++) {
			JSONObject app = list.optJSONObject(i);
			// With list [one, two] and "com.example.one" blocked, the shortcut shows two. If every
			// entry is blocked, the shortcut fields keep their previous values.
			if (!service.blockedSet.contains(app.optString("p"))) {
				service.shortcutAppId = app.optString("id");
				service.shortcutPackage = app.optString("p");
				service.shortcutFlag = app.optString("flag");
				service.shortcutPic = app.optString("pic");
				service.shortcutName.setText(app.optString("name"));
				// The shortcut becomes visible only while windowEnabled is true, so a hidden
				// window stays hidden across refreshes.
				if (CoreService.windowEnabled) {
					service.shortcutRoot.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
		fetchIfMissing(service.shownPic);
		// When both windows use the same picture, it is fetched only once.
		if (!service.shownPic.equals(service.shortcutPic)) {
			fetchIfMissing(service.shortcutPic);
		}
		// Shows whatever is already cached; pictures still loading are applied later by message
		// 10.
		showPictures();
	}

	// 缓存中没有的图片另起线程下载，下载完成后为消息 10
	private void fetchIfMissing(String url) {
		ImageCache cache = ImageCache.getInstance();
		// URLs already cached or reported as loading are skipped, so repeated checks start no
		// duplicate fetches.
		if (url != null && cache.getBitmap(url) == null && !cache.isLoading(url)) {
			new ServiceStartThread(url, service.appContext).start();
		}
	}

	// 缓存中的图片放入两个窗口
	private void showPictures() {
		String[] urls = { service.shownPic, service.shortcutPic };
		ImageView[] views = { service.overlayPicture, service.shortcutPicture };
		for (int i = 0; i < urls.length; i++) {
			// Index i pairs each URL with its window: 0 is the overlay and 1 the shortcut. A
			// picture missing from the cache leaves the old image in place.
			Bitmap bitmap = urls[i] == null ? null : ImageCache.getInstance().getBitmap(urls[i]);
			if (bitmap != null) {
				views[i].setImageBitmap(bitmap);
			}
		}
	}

	private void toggleOverlay() {
		View overlay = service.overlayView;
		if (overlay.getVisibility() == View.VISIBLE) {
			AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setDuration(300);
			// The listener receives the service. The tests show the overlay GONE once the 300 ms
			// fade has finished.
			fadeOut.setAnimationListener(new CoreAnimationListener(service));
			overlay.startAnimation(fadeOut);
			// 浮层是窗口的根视图，父级不是 View：按屏幕尺寸初始化动画
			fadeOut.initialize(overlay.getWidth(), overlay.getHeight(), service.screenWidth,
					service.screenHeight);
		} else {
			// Showing is immediate, with no fade-in, and the overlay becomes focusable while
			// shown.
			overlay.setVisibility(View.VISIBLE);
			overlay.setFocusable(true);
			overlay.setFocusableInTouchMode(true);
			if (service.shownPic == null) {
				return;
			}
			Bitmap bitmap = ImageCache.getInstance().getBitmap(service.shownPic);
			if (bitmap != null) {
				service.overlayPicture.setImageBitmap(bitmap);
			} else {
				// An uncached picture is loaded on a ConnectThread that is handed this handler.
				new ConnectThread(this, service.shownPic).start();
			}
		}
	}
}
