/*
 * Gives the tests one start path and the waits they share. reset must run before the server starts
 * and the service is created, since the app's classes keep static flags, download records and the
 * ImageCache singleton between tests. await polls a condition while running the main looper, so
 * work that other threads post back gets done, and awaitStats builds on it to find one hit among
 * the server's stats hits.
 */
package com.example.servicejar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.example.stubs.AdServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts CoreService as Android would, against the stand-in server. */
final class Services {

	static CoreService startCore() throws Exception {
		reset();
		AdServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CoreService service = Robolectric.buildService(CoreService.class,
				new Intent(AppConstants.serviceAction)).create().startCommand(0, 1).get();
		// Waits until the app list fetched on another thread is stored, then advances the clock by
		// a second so that work posted for up to then runs.
		await(() -> ObjectStore.getResult(service, ObjectStore.listType) != null);
		idle(1000);
		return service;
	}

	/** Clears the static state that one run leaves in the app's classes. */
	static void reset() {
		CoreService.enabled = true;
		CoreService.windowEnabled = true;
		CoreService.visible = false;
		CoreService.keepForeground = false;
		ApkDownloader.downloadRecords = null;
		// The singleton field is private, so it is cleared by reflection.
		ReflectionHelpers.setStaticField(ImageCache.class, "instance", null);
	}

	/** The stats hit of that event type and package, once the server has it. */
	static Map<String, String> awaitStats(String type, String packageName) throws InterruptedException {
		// The search runs once per poll and once more for the result; on timeout the result is
		// null.
		BooleanSupplier hit = () -> find(type, packageName) != null;
		await(hit);
		return find(type, packageName);
	}

	private static Map<String, String> find(String type, String packageName) {
		// Iterating a synchronized list requires holding its lock, because the server thread may
		// be adding hits.
		synchronized (AdServer.statsHits) {
			for (Map<String, String> stats : AdServer.statsHits) {
				if (type.equals(stats.get("type")) && packageName.equals(stats.get("p"))) {
					return stats;
				}
			}
		}
		return null;
	}

	/** Waits for another thread's work, up to ten seconds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 polls of 50 ms, about ten seconds; on timeout it returns silently, leaving the
		// caller's asserts to fail.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void idle(long millis) {
		// Advances the paused main looper's clock and runs whatever falls due, with no real sleep.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
