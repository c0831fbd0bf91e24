package com.example.servicejar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.example.stubs.AdServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts CoreService as Android would, against the stand-in server. */
final class Services {

	static CoreService startCore() throws Exception {
		AdServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CoreService service = Robolectric.buildService(CoreService.class,
				new Intent(AppConstants.serviceAction)).create().startCommand(0, 1).get();
		await(() -> ObjectStore.getResult(service, ObjectStore.listType) != null);
		idle(1000);
		return service;
	}

	/** Waits for another thread's work, up to ten seconds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
