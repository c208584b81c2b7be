/*
 * Drives the app's launch screen, home page and session check under Robolectric against the local
 * server replacement. Each test changes rows in Server.store(), stops the server or logs a user in
 * to steer the app, then builds activities. It polls with waitFor until the app's background
 * requests have reached the main looper. It then checks the started intents, the latest dialog or
 * toast, and the user map that app() keeps.
 */
package com.talranix;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.talranix.contants.OnGetConfigure;
import com.talranix.contants.UpdateUserInfo;
import com.talranix.fragmentactivity.ChooseCityFragmentActivity;
import com.talranix.fragmentactivity.FirstFragmentActivity;
import com.talranix.fragmentactivity.LoginFragmentActivity;
import com.talranix.fragmentactivity.MainFragmentActivity;
import com.talranix.service.MyService;
import com.talranix.server.Server;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Resolve;
import com.talranix.utils.SaveListObject;
import com.talranix.waibao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: launch screen, home page, the tabs logged out, leaving the app, and the session check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
	/**
	 * Waits for that category text to appear, so the home page's first load is on screen before a
	 * test goes on.
	 */
	private FirstFragmentActivity startHome() throws Exception {
		FirstFragmentActivity home = Robolectric.buildActivity(FirstFragmentActivity.class).setup().get();
		waitForText(home, "网站建设");
		return home;
	}

	@Test
	public void launchChecksVersionThenOpensHome() throws Exception {
		final MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		});
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FirstFragmentActivity.class.getName(), next.getComponent().getClassName());
		// No user was logged in here, so launch starts no service; the next test logs in and gets
		// MyService.
		assertEquals(null, shadowOf(main).getNextStartedService());
	}

	@Test
	public void launchOffersANewerVersionAndMovesOnWhenDeclined() throws Exception {
		// A higher version on the server's app row makes the launch check show a dialog instead of
		// finishing.
		Server.store().all("app").get(0).put("version", "2");
		final MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertFalse(main.isFinishing());
		// The negative button declines the update, after which launch still finishes and opens
		// home.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		});
		assertEquals(FirstFragmentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void acceptingANewerVersionOpensThePackageTheServerHolds() throws Exception {
		Server.store().all("app").get(0).put("version", "2");
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's queued work, so both started activities are in the queue before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();
		// the home screen opens after the download was handed to the browser
		assertEquals(FirstFragmentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity pops intents in the order they were started, so the home intent
		// must be taken first for this one to be the package view.
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(main.getString(R.string.ip) + "apk/waibao.apk", download.getDataString());
		// Fetches the URL for real, proving the server serves the package and does not just name
		// it.
		assertEquals(200, ((HttpURLConnection) new URL(download.getDataString()).openConnection()).getResponseCode());
	}

	@Test
	public void launchStartsTheServiceForALoggedInUser() {
		logIn("tok-u1-private", "13800000001");
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// The service is asserted right after setup without waiting, so launch starts it
		// synchronously for a stored login.
		assertEquals(MyService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void homeShowsBannerCategoriesAndPromotedCompaniesAndAsksForACity() throws Exception {
		final FirstFragmentActivity home = startHome();
		// A first start opens the city chooser before anything else.
		assertEquals(ChooseCityFragmentActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		waitForText(home, "家政保洁");
		waitForText(home, "北京启航网络科技有限公司");
		assertNotNull(home.findViewById(R.id.vp_banner));
		// The banner adapter is filled asynchronously, so the test waits for it to hold three
		// pages rather than checking once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((android.support.v4.view.ViewPager) home.findViewById(R.id.vp_banner)).getAdapter() != null
						&& ((android.support.v4.view.ViewPager) home.findViewById(R.id.vp_banner)).getAdapter().getCount() == 3;
			}
		});
	}

	@Test
	public void aFailedBannerIsAskedForOnceMoreAndLeavingHomeBeforeItFailsIsNoCrash() throws Exception {
		Server.stop();
		// the server is out of service: each request is answered 503
		final ServerSocket offline = new ServerSocket(java.net.URI.create(app().getString(R.string.ip)).getPort());
		final AtomicInteger banners = new AtomicInteger();
		new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = offline.accept();
						// Only requests whose first line carries AppType=adi_ are counted as
						// banner requests; the rest are answered but not counted.
						if (new Scanner(s.getInputStream()).nextLine().contains("AppType=adi_")) {
							banners.incrementAndGet();
						}
						s.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
						s.close();
					}
				} catch (IOException e) {
				}
			}
		}.start();
		try {
			Robolectric.buildActivity(FirstFragmentActivity.class).setup();
			// About one second in 50 ms steps, idling the main looper each time so that failure
			// callbacks and any retry they send can run.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Exactly two means the first request plus one retry, with no further retries.
			assertEquals(2, banners.get());
		} finally {
			offline.close();
		}
		startServer();
		synchronized (Server.class) {
			// the banner's request waits at the server while the home screen closes, then fails
			final ActivityController<FirstFragmentActivity> hc = Robolectric.buildActivity(FirstFragmentActivity.class).setup();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return hc.get().findViewById(R.id.vp_banner) != null;
				}
			});
			// The activity is destroyed while its banner request is still pending. The failure
			// that follows then lands on a dead screen.
			hc.pause().stop().destroy();
			Server.stop();
		}
		Thread.sleep(500);
		// Lets that failure reach the main looper; the test passes if handling it throws nothing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loggedOutTabsAskForLoginAndTwoBacksLeave() throws Exception {
		FirstFragmentActivity home = startHome();
		// Discards the city chooser's intent so the next read sees the login screen.
		shadowOf(home).getNextStartedActivity();
		home.findViewById(R.id.rl_yonghu).performClick();
		waitForText(home, "点击登录");
		home.findViewById(R.id.rl_my_collection).performClick();
		assertEquals(LoginFragmentActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.rl_liaotian).performClick();
		assertEquals("请登录！", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginFragmentActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The first back press only warns; the second one finishes the screen.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}

	@Test
	public void sessionCheckRefreshesAKnownUserAndTheRoleChoosesTheStorePage() throws Exception {
		logIn("tok-u2-company", "13800000002");
		FirstFragmentActivity home = startHome();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// companyInfo appears only once the session check has replaced the kept user with
				// the server's row.
				return app().getUser_2().get("companyInfo") != null;
			}
		});
		assertEquals("李经理", app().getUser_2().get("nickname"));
		home.findViewById(R.id.rl_yonghu).performClick();
		waitForText(home, "李经理");
		// This user's role shows the store section on the user tab.
		assertEquals(View.VISIBLE, home.findViewById(R.id.sv_user_store).getVisibility());
	}

	@Test
	public void aTokenTheServerNoLongerHoldsShowsTheOtherDeviceDialog() throws Exception {
		logIn("tok-gone", "13800000001");
		startHome();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
						.getMessage().toString().startsWith("您的账号在其他设备登录");
			}
		});
		// After the negative button and an idle, the app no longer keeps any user.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(null, app().getUser_2());
	}

	@Test
	public void aScreenPausedAndResumedKeepsOneSessionCheckEveryThirtySeconds() throws Exception {
		logIn("tok-u1-private", "13800000001");
		// A one-element array gives the anonymous listener a counter it can change.
		final int[] checks = { 0 };
		UpdateUserInfo.getInstance().setOnUpdateUserInfo(new UpdateUserInfo.onUpdateUserInfo() {
			public void onUserInfoUpdated() {
				checks[0]++;
			}
		});
		ActivityController<ChooseCityFragmentActivity> cc = Robolectric.buildActivity(ChooseCityFragmentActivity.class).setup();
		// Setup alone runs the first check.
		waitFor(checked(checks, 1));
		// a dialog over it pauses it without stopping it; the resume checks again
		cc.pause().resume();
		waitFor(checked(checks, 2));
		// Moves the looper's clock 30 seconds ahead, enough to fire one timed check.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		waitFor(checked(checks, 3));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// A count of three shows the pause and resume did not leave a second timer running, which
		// would push the count higher.
		assertEquals(3, checks[0]);
	}

	/**
	 * The condition holds once the count has reached n or more, so a late extra check does not
	 * make waitFor miss.
	 */
	private static Callable<Boolean> checked(final int[] checks, final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return checks[0] >= n;
			}
		};
	}

	@Test
	public void configurationIsAnsweredFromMemoryOnceLoaded() throws Exception {
		startHome();
		// The configuration was loaded by the home start. With the server stopped, the callback
		// can only be answered from memory.
		Server.stop();
		final Map<?, ?>[] configure = new Map<?, ?>[1];
		app().getConfigure(new OnGetConfigure() {
			public void onGetConfigure(Map<String, Map<String, Object>> map) {
				configure[0] = map;
			}

			public void onDataException() {
			}

			public void onNetworkExecption() {
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return configure[0] != null;
			}
		});
	}

	@Test
	public void catalogueIsReadFromTheCacheOfItsDate() throws Exception {
		// Writes a parsed catalogue to the cache file before home starts, so its one entry showing
		// up proves the home page read this cache.
		SaveListObject.getInstance().saveObject(MyUtils.getInstance().getCache(app(), "configure/ServiceLib", "1", true),
				Resolve.getInstance().xml("<root><P><title>外包</title><C><id>99</id><title>缓存类目</title></C></P></root>"));
		FirstFragmentActivity home = Robolectric.buildActivity(FirstFragmentActivity.class).setup().get();
		waitForText(home, "缓存类目");
	}
}
