/*
 * Stand-in for the platform's download service at the API level the service jar was written for
 * (a Robolectric shadow of DownloadManager and its Request). Robolectric's own DownloadManager
 * gives no local file, and Android 10+ refuses a destination outside the standard folders: this
 * one takes any folder under external storage, fetches the URI into that file on enqueue,
 * broadcasts ACTION_DOWNLOAD_COMPLETE with the id, and query reports the file under
 * COLUMN_LOCAL_FILENAME.
 */
package com.example.stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(DownloadManager.class)
public class ShadowDownloadManager {

	private static final Map<Long, String> files = new ConcurrentHashMap<>();
	private static long nextId = 1;

	@Implementation
	protected long enqueue(DownloadManager.Request request) {
		Uri uri = ReflectionHelpers.getField(request, "mUri");
		Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
		long id = nextId++;
		File file = new File(destination.getPath());
		// Fetches the whole file on the calling thread and then broadcasts completion even after a
		// failed fetch, whereas DownloadManager downloads in the background and returns at once.
		try (InputStream in = new URL(uri.toString()).openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			files.put(id, file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		RuntimeEnvironment.getApplication().sendBroadcast(complete);
		return id;
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID,
				DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_STATUS });
		long[] ids = ReflectionHelpers.getField(query, "mIds");
		// A query without ids gives no rows here, whereas DownloadManager returns every download.
		for (long id : ids == null ? new long[0] : ids) {
			String path = files.get(id);
			cursor.addRow(new Object[] { id, path,
					path == null ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_SUCCESSFUL });
		}
		return cursor;
	}

	@Implementation
	protected int remove(long... ids) {
		int removed = 0;
		// Only forgets the id and leaves the file on disk, whereas DownloadManager.remove also
		// deletes the downloaded file.
		for (long id : ids) {
			removed += files.remove(id) == null ? 0 : 1;
		}
		return removed;
	}

	@Implements(DownloadManager.Request.class)
	public static class ShadowRequest {
		@RealObject
		private DownloadManager.Request realRequest;

		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File file = new File(Environment.getExternalStorageDirectory(), dirType + "/" + subPath);
			file.getParentFile().mkdirs();
			return realRequest.setDestinationUri(Uri.fromFile(file));
		}
	}
}
