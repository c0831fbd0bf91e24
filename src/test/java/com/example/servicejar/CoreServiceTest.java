/*
 * Robolectric tests that drive a started CoreService through touches, clicks, handler messages and
 * broadcasts, then check window params, visibility, saved state and started activities. Each test
 * starts from Services.startCore. The assertions expect a saved list whose first app is
 * "com.example.one", named "One", with detail id 101 and token a "1", followed by
 * "com.example.two", named "Two". Static fields such as visible, windowEnabled and the channel ids
 * belong to the classes, so a value set in one test can carry into the next within a process.
 */
package com.example.servicejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

	private CoreService service;

	@Before
	public void start() throws Exception {
		service = Services.startCore();
	}

	private static void touch(View view, int action, long time, float x, float y) {
		// Down time and meta state are 0; the time argument is the event time the touch listeners
		// see.
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	private Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private void broadcast(String action) {
		service.sendBroadcast(new Intent(action));
		// Sending only queues the broadcast; idling lets the receiver and the handlers run.
		Services.idle(10);
	}

	@Test
	public void startShowsTheThreeWindowsFilledFromTheList() {
		ShadowWindowManagerImpl windows = Shadow.extract(service.windowManager);
		// Windows are listed in the order they were added: overlay, shortcut, then the floating
		// button on top.
		assertEquals(Arrays.asList(service.overlayView, service.shortcutRoot, service.floatRoot), windows.getViews());
		assertEquals(View.GONE, service.overlayView.getVisibility());
		assertEquals(View.VISIBLE, service.shortcutRoot.getVisibility());
		// The first entry is not blocked, so it fills both the overlay fields and the shortcut
		// window.
		assertEquals("One", service.shortcutName.getText().toString());
		assertEquals("com.example.one", service.shownPackage);
		assertEquals("1", service.savedTokenA);
		assertTrue(CoreService.visible);
	}

	@Test
	public void floatingButtonDragsFlingsToTheEdgeOpensTheOverlayAndStaysDocked() throws Exception {
		View button = service.floatView;
		touch(button, MotionEvent.ACTION_DOWN, 0, 10, 200);
		touch(button, MotionEvent.ACTION_MOVE, 50, 150, 220);
		// While dragging, the button's x is the touch x minus the button width.
		assertEquals(150 - button.getWidth(), service.floatParams.x);
		touch(button, MotionEvent.ACTION_UP, 100, 150, 220);
		// After release, the fling carries the button to the right edge, where x equals
		// screenWidth, and the pressed state is cleared.
		Services.idle(2000);
		assertEquals(service.screenWidth, service.floatParams.x);
		assertFalse(button.isPressed());

		touch(button, MotionEvent.ACTION_DOWN, 2000, 300, 220);
		// A one-pixel move is within touchSlop, so this counts as a tap and shows the overlay.
		touch(button, MotionEvent.ACTION_UP, 2050, 301, 220);
		Services.idle(100);
		assertEquals(View.VISIBLE, service.overlayView.getVisibility());
		Thread.sleep(1100); // taps within a second of the last are ignored, by the wall clock
		touch(button, MotionEvent.ACTION_DOWN, 3600, 300, 220);
		touch(button, MotionEvent.ACTION_UP, 3650, 300, 220);
		Services.idle(1000);
		// The second tap starts the 300 ms fade-out, after which the overlay is GONE.
		assertEquals(View.GONE, service.overlayView.getVisibility());

		RuntimeEnvironment.setQualifiers("+land");
		// After turning to landscape, the docked button follows the new width and the overlay is
		// resized to the new screen.
		service.onConfigurationChanged(new Configuration(service.getResources().getConfiguration()));
		Services.idle(10);
		assertEquals(service.screenWidth, service.floatParams.x);
		assertEquals(service.screenWidth, service.overlayParams.width);
		assertEquals(service.screenHeight, service.overlayParams.height);
	}

	@Test
	public void recommendedPictureOpensTheDetailPageOrDownloadsThenCloses() throws Exception {
		// Message 11 shows the overlay before its picture is clicked.
		service.mainHandler.sendEmptyMessage(11);
		Services.idle(10);
		service.overlayPicture.performClick();
		Services.idle(1000);
		Intent detail = nextActivity();
		// With token a "1", a click opens TableActivity for id 101, hides the overlay and sends a
		// stats event with code 25.
		assertEquals(TableActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("101", detail.getStringExtra("id"));
		assertEquals(View.GONE, service.overlayView.getVisibility());
		assertNotNull(Services.awaitStats("25", "com.example.one"));

		// Token a "0" makes the same click start a download, which the records show as state 1.
		service.savedTokenA = "0";
		service.overlayPicture.performClick();
		assertEquals(1, GameTop.stateOf(service, "com.example.one"));
	}

	@Test
	public void shortcutDetailButtonDownloadsBlocksReportsAndHides() throws Exception {
		ViewGroup shortcut = (ViewGroup) service.shortcutRoot;
		// Child 2 is the detail button, added after the picture and the name.
		shortcut.getChildAt(2).performClick();
		// With the list's token b, the click downloads the app and saves the package in the
		// blocked set. It also writes "1" under keyBlocked, hides the window, turns windowEnabled
		// off and reports code 20.
		assertEquals(1, GameTop.stateOf(service, "com.example.one"));
		assertTrue(((java.util.Set) ObjectStore.readObject(ObjectStore.blockedKey, service)).contains("com.example.one"));
		assertEquals("1", Preferences.getString(service, Preferences.prefsName, Preferences.keyBlocked));
		assertEquals(View.GONE, shortcut.getVisibility());
		assertFalse(CoreService.windowEnabled);
		assertNotNull(Services.awaitStats("20", "com.example.one"));

		// Token b "1" switches the button to opening the detail page.
		service.savedTokenB = "1";
		shortcut.getChildAt(2).performClick();
		assertEquals(TableActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void shortcutWindowFlingsWhenDraggedAndHidesOnALongPress() {
		View shortcut = service.shortcutRoot;
		touch(shortcut, MotionEvent.ACTION_DOWN, 0, 100, 150);
		// Dragging 40 px left and releasing flings the window to the left edge, x 0.
		touch(shortcut, MotionEvent.ACTION_MOVE, 50, 60, 160);
		touch(shortcut, MotionEvent.ACTION_UP, 100, 60, 160);
		Services.idle(2000);
		assertEquals(0, service.shortcutParams.x);

		// dragged and brought back: the shortcut window, not the overlay, goes back where it was
		touch(shortcut, MotionEvent.ACTION_DOWN, 2000, 100, 150);
		touch(shortcut, MotionEvent.ACTION_MOVE, 2050, 160, 150);
		touch(shortcut, MotionEvent.ACTION_UP, 2100, 101, 150);
		// Ending one pixel from the start leaves the window docked at 0, with params separate from
		// the overlay's.
		assertEquals(0, service.shortcutParams.x);
		assertNotSame(service.shortcutParams, service.overlayView.getLayoutParams());

		touch(shortcut, MotionEvent.ACTION_DOWN, 3000, 100, 150);
		// Held still for 1000 ms, the window stays; by 1300 ms the long press hides it and turns
		// windowEnabled off.
		touch(shortcut, MotionEvent.ACTION_MOVE, 4000, 101, 150);
		assertEquals(View.VISIBLE, shortcut.getVisibility());
		touch(shortcut, MotionEvent.ACTION_MOVE, 4300, 101, 150);
		assertEquals(View.GONE, shortcut.getVisibility());
		assertFalse(CoreService.windowEnabled);
	}

	@Test
	public void screenOffHidesTheOverlayAndScreenOnShowsTheWindowsAgain() {
		service.mainHandler.sendEmptyMessage(11);
		Services.idle(10);
		service.shortcutRoot.setVisibility(View.GONE);
		// Screen-off hides the overlay and clears visible. Screen-on sets visible again, shows the
		// shortcut within a second and records the first-run time.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(View.GONE, service.overlayView.getVisibility());
		assertFalse(CoreService.visible);

		broadcast(Intent.ACTION_SCREEN_ON);
		assertTrue(CoreService.visible);
		Services.idle(1000);
		assertEquals(View.VISIBLE, service.shortcutRoot.getVisibility());
		assertNotNull(Preferences.getString(service, Preferences.prefsName, Preferences.keyFirstRun));
	}

	@Test
	public void setChannelOnlyForThisPackageWithFallbackForBadNumbers() {
		// The broadcast carries packageName, channelId and cid; a different package leaves the
		// default "1" in place.
		Intent channel = new Intent(ObjectStore.actionSetChannel).putExtra("packageName", "other.app")
				.putExtra("channelId", "7").putExtra("cid", "3");
		service.sendBroadcast(channel);
		Services.idle(10);
		assertEquals("1", DeviceInfo.channelId);
		service.sendBroadcast(channel.putExtra("packageName", service.getPackageName()));
		Services.idle(10);
		assertEquals("7", DeviceInfo.channelId);
		assertEquals("3", AppConfig.channelId);
		// A non-numeric cid resets both values to "1" and "0".
		service.sendBroadcast(channel.putExtra("cid", "x"));
		Services.idle(10);
		assertEquals("1", DeviceInfo.channelId);
		assertEquals("0", AppConfig.channelId);
	}

	@Test
	public void refreshUpdateForegroundImageAndDebugBroadcasts() throws Exception {
		// With the first package blocked, a refresh picks the second app for the shortcut.
		service.blockedSet.add("com.example.one");
		broadcast(ObjectStore.actionRefresh);
		assertEquals("Two", service.shortcutName.getText().toString());

		// Clearing the saved list and sending update triggers a new request; the wait ends once a
		// result is saved again.
		ObjectStore.notifyResult(null, service, ObjectStore.listType);
		broadcast(ObjectStore.actionUpdate);
		Services.await(() -> ObjectStore.getResult(service, ObjectStore.listType) != null);
		assertNotNull(ObjectStore.getResult(service, ObjectStore.listType));

		// Keep-foreground posts a foreground notification and sets keepForeground.
		broadcast(ObjectStore.actionKeepForeground);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(CoreService.keepForeground);

		// The image-loaded broadcast refills the overlay picture from the cache.
		service.overlayPicture.setImageDrawable(null);
		broadcast(ObjectStore.actionImageLoaded);
		assertNotNull(service.overlayPicture.getDrawable());

		broadcast(ObjectStore.actionDebug);
		// Debug writes one state line under tag "debug", including the shortcut package.
		assertTrue(ShadowLog.getLogsForTag("debug").get(0).msg.contains("shortcut=com.example.two"));
	}
}
