package com.talranix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talranix.application.MyApplication;
import com.talranix.server.Server;
import com.talranix.utils.CrashHandler;
import com.talranix.waibao.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server replacement for each test and drives the main looper while the app's threads work. */
public abstract class AppTestBase {
	private final List<Activity> opened = new ArrayList<Activity>();

	/** The server listens at the port of the app's `ip` setting. */
	@Before
	public void startServer() throws Exception {
		Server.start(java.net.URI.create(RuntimeEnvironment.getApplication().getString(R.string.ip)).getPort());
		app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				opened.add(activity);
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** Closes what a test left open, as leaving the app does, and stops the server. */
	@After
	public void stopServer() {
		CrashHandler.finish();
		// no picture of this test may arrive in the next one, nor a layout pass of its screens
		ImageLoader.getInstance().stop();
		for (Activity activity : opened) {
			if (activity.getWindow().getDecorView().isAttachedToWindow()) {
				activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
			}
		}
		Server.stop();
	}

	protected static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Keeps a login as the login screen does: the user with its token, and the saved account and password. */
	protected static void logIn(String token, String uid) {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("token", token);
		app().setUser(user);
		Map<String, String> userMap = new HashMap<String, String>();
		userMap.put("userName", uid);
		userMap.put("userPWD", "123456");
		app().setUserMap(userMap);
	}

	/** Runs the main looper (delayed messages too) until the condition holds, for up to ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not reached");
	}

	protected static <T extends Activity> T open(Class<T> c, Intent in) {
		return Robolectric.buildActivity(c, in).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected static void waitForFinish(final Activity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** Waits until a shown view of the activity reads the text. */
	protected static TextView waitForText(final Activity activity, final String text) throws Exception {
		final TextView[] found = new TextView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = findText(activity.getWindow().getDecorView(), text);
				return found[0] != null;
			}
		});
		return found[0];
	}

	protected static TextView findText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
