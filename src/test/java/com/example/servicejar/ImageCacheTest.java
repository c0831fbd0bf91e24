package com.example.servicejar;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.os.Environment;

import com.example.stubs.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	@Test
	public void aPictureFetchedOnceIsServedFromMemoryThenFromDisk() throws Exception {
		Services.reset();
		AdServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String url = AppConfig.serverUrl + "/pic/101.png";
		ImageCache cache = ImageCache.getInstance();
		assertNull(cache.getBitmap(url));
		Bitmap fetched = cache.downloadBitmap(url, RuntimeEnvironment.getApplication());
		assertSame(fetched, cache.getBitmap(url));

		((Map) ReflectionHelpers.getStaticField(ImageCache.class, "memoryCache")).clear();
		assertNotNull(cache.getBitmap(url));
	}
}
