/*
 * Tests the download path of ApkDownloader against the local server, each test starting from a
 * fresh CoreService built by Services.startCore. The first test follows one APK from request to
 * install: it checks the toast, then the recorded state moving from 1 to 2 once the main looper
 * runs, then the renamed file, the installer intent and the server's stats hit. The second test
 * restarts the service to show that records and the blocked set are read back from storage. The
 * third test checks stats delivery, and that a request the server answers with 404 calls back
 * nothing.
 */
package com.example.servicejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private CoreService service;
	/**
	 * Folder where the tests expect downloaded APKs; each file is named after the package plus
	 * "_0.apk".
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "jalvaza_download/SingleSpirit");

	@Before
	public void start() throws Exception {
		// startCore resets static state, starts the server and waits for the app list, so every
		// test begins with a loaded service.
		service = Services.startCore();
	}

	private Intent nextActivity() {
		// Robolectric hands out each started activity once, so every call consumes one; the second
		// install check sees only starts made after the first.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void downloadIsRecordedRenamedReportedAndInstalledThenInstalledAtOnce() throws Exception {
		String url = ObjectStore.baseUrl + "&flag=top&id=101";
		new ApkDownloader(service, url, "com.example.one", "One", "game").installOrDownload();
		// Expects the toast naming the app to appear at once, before any bytes arrive.
		assertEquals("亲，开始下载One了！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, GameTop.stateOf(service, "com.example.one"));

		// Runs the main looper's due work, which is where the completion broadcast is delivered,
		// so the checks below see the finished download.
		Services.idle(10);
		File apk = new File(folder, "com.example.one_0.apk");
		assertTrue(apk.exists());
		// The download is expected to be renamed from its TEMP_SUFFIX name, so no temp file may be
		// left behind.
		assertFalse(new File(folder, "com.example.one_0.apk" + ApkDownloader.TEMP_SUFFIX).exists());
		assertEquals(2, GameTop.stateOf(service, "com.example.one"));
		Intent install = nextActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());
		// Waits until the server holds a type 12 hit for the package; its flag carries the "game"
		// category given to the downloader.
		assertEquals("game", Services.awaitStats("12", "com.example.one").get("flag"));

		// The APK is already on disk, so this request is expected to open the installer on the
		// same file straight away.
		new ApkDownloader(service, url, "com.example.one", "One", "game").installOrDownload();
		assertEquals(apk.getPath(), nextActivity().getData().getPath());
	}

	@Test
	public void recordsAndTheBlockedSetAreReadBackOnAFreshStart() throws Exception {
		ApkDownloader.saveRecord(service, "com.example.two", new DownloadInfo(5, 1, "com.example.two", "game"));
		service.blockedSet.add("com.example.one");
		// Writes the blocked set explicitly, so that onDestroy is not what has to save it.
		ObjectStore.writeObject(service.blockedSet, ObjectStore.blockedKey, service);
		service.onDestroy();

		// The restart runs reset, which nulls ApkDownloader.downloadRecords, so the record below
		// can only come from storage.
		service = Services.startCore();
		assertEquals(1, ((DownloadInfo) ApkDownloader.getDownloadRecords(service).get("com.example.two")).status);
		assertTrue(service.blockedSet.contains("com.example.one"));
		assertEquals("Two", service.shortcutName.getText().toString());
	}

	@Test
	public void statsReachTheServerAndAFailedRequestCallsBackNothing() throws Exception {
		Map stats = new HashMap();
		stats.put("type", "99");
		stats.put("p", "com.example.stats");
		stats.put("flag", "soft");
		ObjectStore.sendStats(service, stats);
		assertEquals("soft", Services.awaitStats("99", "com.example.stats").get("flag"));

		// One-element array, because the lambda may only capture an effectively final local; it
		// holds whatever result the callback receives.
		String[] called = new String[1];
		Map missing = new HashMap();
		missing.put("id", "404");
		MapRequestThread request = new MapRequestThread(service, ObjectStore.detailType, missing,
				(result, type) -> called[0] = result);
		request.start();
		// join ensures the thread has ended, so any callback would already have run; called[0]
		// still being null is read as no callback.
		request.join();
		assertNull(called[0]);
	}
}
