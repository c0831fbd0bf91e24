/*
 * Tests ImageCache against the local server. The first test fetches a generated picture and
 * expects the same Bitmap object back from memory; it then empties the static memory map and
 * expects the file on external storage to supply the picture. Finally it checks through
 * /proc/self/fd that no descriptor is left open on that file. The second test asks for a JSON
 * answer as a picture and expects null, a cleared loading flag and the image-loaded broadcast.
 */
package com.example.servicejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.example.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	@Test
	public void aPictureFetchedOnceIsServedFromMemoryThenFromDisk() throws Exception {
		// reset nulls only the singleton; memoryCache is a separate static map and is emptied by
		// hand further down.
		Services.reset();
		AdServer.start();
		// Marks external storage as mounted, since the cached file lives there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The server answers any /pic/ path with a generated 48 px PNG.
		String url = AppConfig.serverUrl + "/pic/101.png";
		ImageCache cache = ImageCache.getInstance();
		assertNull(cache.getBitmap(url));
		Bitmap fetched = cache.downloadBitmap(url, RuntimeEnvironment.getApplication());
		// assertSame requires the very object that was fetched, which only the memory map can
		// return.
		assertSame(fetched, cache.getBitmap(url));

		// Calls the notify and to-cache variants on an already cached URL; their results are not
		// checked here.
		cache.downloadBitmapNotify(url, RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
		cache.downloadBitmapToCache(url, true);

		((Map) ReflectionHelpers.getStaticField(ImageCache.class, "memoryCache")).clear();
		// With memory emptied, only the file on disk can supply the picture.
		assertNotNull(cache.getBitmap(url));
		// the cached file is written and read with no stream left open on it
		File cached = new File(Environment.getExternalStorageDirectory(), "/jalvaza_download/SingleSpirit/table/" + url.hashCode());
		// The cached file is named by the URL's hashCode. toRealPath resolves links, so the path
		// can be compared with descriptor targets, and it throws if the file was never written.
		Path file = cached.toPath().toRealPath();
		// On Linux every open descriptor of this process appears here as a link to its file, so
		// this check needs a Linux host.
		try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse(open.anyMatch(fd -> file.equals(target(fd))));
		}
	}

	/**
	 * A link that cannot be read, such as one for a descriptor closed meanwhile, gives null, which
	 * never equals the file.
	 */
	private static Path target(Path fd) {
		try {
			return Files.readSymbolicLink(fd);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void anAnswerThatIsNoPictureGivesNullAndEndsTheLoading() throws Exception {
		Services.reset();
		AdServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Stops Robolectric from accepting arbitrary bytes as an image, so the JSON body fails to
		// decode.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		String url = AppConfig.serverUrl + "/list";
		ImageCache cache = ImageCache.getInstance();
		assertNull(cache.downloadBitmap(url, RuntimeEnvironment.getApplication()));
		assertFalse(cache.isLoading(url));
		// The first broadcast is expected to announce the finished load even though no picture
		// came back.
		assertEquals(ObjectStore.actionImageLoaded,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}
}
