/*
 * Checks small helpers that need no service: dp-to-pixel rounding at a fixed screen density, and
 * the launcher lookup and launch intent of TopActivity and TableActivity, first with no launcher
 * activity known to the package manager and then with one registered for the package.
 */
package com.example.servicejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	@Config(qualifiers = "xhdpi")
	public void dpToPxRoundsAtTheScreenDensity() {
		// Sets the static cachedDensity to -1 first, so the result follows the xhdpi qualifier: at
		// density 2.0, 10.4 dp is 20.8 px, which is expected to round to 21.
		ReflectionHelpers.setStaticField(DensityUtil.class, "cachedDensity", -1.0F);
		assertEquals(21, DensityUtil.dpToPx(RuntimeEnvironment.getApplication(), 10.4F));
	}

	@Test
	public void launcherHelpersFindTheFirstLauncherActivityOrNothing() {
		Context context = RuntimeEnvironment.getApplication();
		// With nothing resolving the launcher intent, the lookup is expected to give an empty
		// string, not null.
		assertEquals("", TopActivity.getLauncherActivity(context, "com.example.game"));
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.game";
		launcher.activityInfo.name = "com.example.game.Main";
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game");
		// Registers one activity for the package's main launcher intent; both activities' lookups
		// are then expected to find its name.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(main, launcher);
		assertEquals("com.example.game.Main", TopActivity.getLauncherActivity(context, "com.example.game"));
		assertEquals("com.example.game.Main", TableActivity.getLauncherActivity(context, "com.example.game"));

		// An empty activity name is expected to yield no intent at all.
		assertNull(TopActivity.createLaunchIntent("com.example.game", ""));
		Intent launch = TopActivity.createLaunchIntent("com.example.game", "com.example.game.Main");
		assertEquals("com.example.game.Main", launch.getComponent().getClassName());
		// Masks the flags so that only FLAG_ACTIVITY_NEW_TASK is checked; that flag is needed to
		// start an activity from a context that is not an activity.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
