/*
 * Starts CoreService through the shared start path and prints each window it added to the window
 * manager, telling apart the floating button, the shortcut window and the overlay by identity with
 * the service's own root views.
 */
package com.example.servicejar;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: runs CoreService as Android starts it, against the stand-in server, and prints the
 * windows that it shows. `mvn -B -q test -Dtest=Start`
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		CoreService service = Services.startCore();
		// The Robolectric shadow of the service's window manager records every view added, in
		// stacking order.
		ShadowWindowManagerImpl windows = Shadow.extract(service.windowManager);
		System.out.println("CoreService windows, bottom to top:");
		for (View window : windows.getViews()) {
			String shown = window.getVisibility() == View.VISIBLE ? "shown" : "hidden";
			// Identity comparison with the service's fields; a window matching none of them is not
			// printed.
			if (window == service.floatRoot) {
				System.out.println("  floating button \"推荐\" (" + shown + ") at x=" + service.floatParams.x
						+ ", y=" + service.floatParams.y);
			} else if (window == service.shortcutRoot) {
				System.out.println("  shortcut window (" + shown + "): " + service.shortcutName.getText()
						+ " [" + service.shortcutPackage + "] with a detail button");
			} else if (window == service.overlayView) {
				System.out.println("  overlay (" + shown + "): recommends " + service.shownPackage);
			}
		}
	}
}
