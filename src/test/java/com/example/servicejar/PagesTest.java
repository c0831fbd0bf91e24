/*
 * Opens the app's pages through Robolectric with the intent extras each needs. Every test checks
 * which bundled HTML asset the page's WebView loaded, then calls the JavaScript interface objects
 * directly, as the page script would. The server is reset and started before each test, because
 * the pages fetch their lists from it. The tests cover the top list with its download, back key,
 * pause and resume, the package-manage list drawn from saved records, the detail page, and the
 * apps page.
 */
package com.example.servicejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.stubs.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	@Before
	public void start() throws Exception {
		Services.reset();
		AdServer.start();
	}

	/**
	 * Extras come as key, value pairs, so an odd count would throw on extras[i + 1]; setup() takes
	 * the page through create, start and resume before it is returned.
	 */
	private static <T extends Activity> ActivityController<T> open(Class<T> page, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), page);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(page, intent).setup();
	}

	private static WebView webView(Activity activity) {
		// Reads each activity's private webView field by reflection; the apps page is instead
		// searched through its layout.
		return ReflectionHelpers.getField(activity, "webView");
	}

	private static JSONArray list(String json) throws Exception {
		// Every list answer wraps its apps in a "list" array.
		return new JSONObject(json).getJSONArray("list");
	}

	@Test
	public void topPageListsDownloadsFinishesAndRefreshes() throws Exception {
		ActivityController<TopActivity> controller = open(TopActivity.class, "c", "game", "c2", "1");
		TopActivity top = controller.get();
		assertEquals("file:///android_asset/CoreTop/gameTop/index.html", shadowOf(webView(top)).getLastLoadedUrl());
		// Opening the asset only proves that the loaded page exists among the assets.
		top.getAssets().open("CoreTop/gameTop/index.html").close();
		GameTop appTop = (GameTop) shadowOf(webView(top)).getJavascriptInterface("appTop");
		JSONArray games = list(appTop.getList());
		// Expects the game category to hold two apps, with com.example.two second.
		assertEquals(2, games.length());
		assertEquals("com.example.two", games.getJSONObject(1).getString("p"));
		// Letting the main looper run lets the loading finish, which is expected to hide the
		// progress bar.
		Services.idle(10);
		assertEquals(View.GONE, top.progressBar.getVisibility());

		appTop.download("102", "com.example.two", "Two");
		// A started download reads as state 1, as in DownloadTest; a package with no record reads
		// as 0.
		assertEquals(1, appTop.getState("com.example.two"));
		assertEquals(0, appTop.getState("com.example.none"));

		// The back key is expected to finish the page and broadcast finishAction.
		top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(top.isFinishing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> ObjectStore.finishAction.equals(sent.getAction())));
		controller.pause();
		// Pausing is expected to send a type 34 stats hit for the host package.
		assertNotNull(Services.awaitStats("34", top.getPackageName()));

		// a record of a finished file that is gone is corrected by the next resume, then the page redrawn
		ApkDownloader.putDownloadRecord(top, "com.example.two", new DownloadInfo(1, 2, "com.example.two"));
		// The record claims a finished download whose file does not exist; resume is expected to
		// reset its state to 0 and ask the page to redraw.
		controller.resume();
		assertEquals(0, appTop.getState("com.example.two"));
		assertEquals("javascript:callbackRefresh()", shadowOf(webView(top)).getLastLoadedUrl());
	}

	@Test
	public void packageManageTopPageListsTheDownloadRecords() throws Exception {
		ApkDownloader.saveRecord(RuntimeEnvironment.getApplication(), "com.example.kept",
				new DownloadInfo(3, 2, "com.example.kept", "game"));
		// With isPackageManage set to "yes", the list is expected to come from saved download
		// records, which is why one is saved first.
		TopActivity top = open(TopActivity.class, "isPackageManage", "yes").get();
		GameTop appTop = (GameTop) shadowOf(webView(top)).getJavascriptInterface("appTop");
		assertEquals("com.example.kept", list(appTop.getList()).getJSONObject(0).getString("p"));
	}

	@Test
	public void detailPageShowsTheAppAndDownloadsIt() throws Exception {
		// The flag "detail" selects the detail page, and id 102 is expected to resolve to
		// com.example.two.
		TableActivity table = open(TableActivity.class, "id", "102", "flag", "detail").get();
		assertEquals("file:///android_asset/CoreTop/detail/index.html", shadowOf(webView(table)).getLastLoadedUrl());
		table.getAssets().open("CoreTop/detail/index.html").close();
		AppDetail appDetail = (AppDetail) shadowOf(webView(table)).getJavascriptInterface("appDetail");
		assertEquals("com.example.two", new JSONObject(appDetail.getDetail()).getString("p"));
		appDetail.download("com.example.two", "Two", "game");
		assertEquals(1, appDetail.getState("com.example.two"));
	}

	@Test
	public void appsPageShowsTheCategoryWithItsOwnHandler() throws Exception {
		ApplyActivity apply = open(ApplyActivity.class, "c", "soft").get();
		// The apps page is expected to have its WebView as the first child of its root layout, not
		// in a webView field.
		ViewGroup layout = (ViewGroup) ((ViewGroup) apply.findViewById(android.R.id.content)).getChildAt(0);
		WebView page = (WebView) layout.getChildAt(0);
		assertEquals("file:///android_asset/CoreTop/gameTop/index.html", shadowOf(page).getLastLoadedUrl());
		GameTop appTop = (GameTop) shadowOf(page).getJavascriptInterface("appTop");
		assertEquals("com.example.notes", list(appTop.getList()).getJSONObject(0).getString("p"));
		// Forces the bar visible, so that its hiding after idle proves that this page's own
		// handler ran.
		apply.progressBar.setVisibility(View.VISIBLE);
		Services.idle(10);
		assertEquals(View.GONE, apply.progressBar.getVisibility());
	}
}
