package com.talranix;

import android.os.Looper;

import com.talranix.server.Server;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server replacement for each test and drives the main looper while the app's threads work. */
public abstract class AppTestBase {
	@Before
	public void startServer() throws Exception {
		Server.start(8765);
	}

	@After
	public void stopServer() {
		Server.stop();
	}

	/** Runs the main looper (delayed messages too) until the condition holds, for up to ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not reached");
	}
}
