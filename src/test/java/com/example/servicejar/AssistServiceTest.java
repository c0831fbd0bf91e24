/*
 * Robolectric tests that the assist service starts the main service right after creation and again
 * after retryDelay. They also check that a retry stays queued when no service answers.
 */
package com.example.servicejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssistServiceTest {

	@Test
	public void startsTheMainServiceAgainEveryRetryDelay() {
		Robolectric.buildService(AssistService.class).create();
		Services.idle(10);
		// The first start is expected within 10 ms of creation.
		Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AppConstants.serviceAction, first.getAction());
		// The intent names this package explicitly, so only its own service can take the action.
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), first.getPackage());
		// Nothing new starts just before retryDelay, and the next start appears 100 ms later.
		Services.idle(AssistService.retryDelay - 100);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		Services.idle(100);
		assertEquals(AppConstants.serviceAction,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
	}

	/** Android answers null when no installed service takes the action. */
	public static class Unresolved extends AssistService {
		@Override
		public ComponentName startService(Intent service) {
			return null;
		}
	}

	@Test
	public void triesAgainWhenNoServiceAnswers() {
		AssistService service = Robolectric.buildService(Unresolved.class).create().get();
		Services.idle(10);
		// Message 3 still pending means the retry loop goes on.
		assertTrue(service.handler.hasMessages(3));
	}
}
