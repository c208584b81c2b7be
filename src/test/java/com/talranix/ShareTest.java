package com.talranix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.talranix.fragmentactivity.DetailsFragmentActivity;
import com.talranix.fragmentactivity.FirstFragmentActivity;
import com.talranix.fragmentactivity.LoginFragmentActivity;
import com.talranix.fragmentactivity.MoreFragmentActivity;
import com.talranix.server.Server;
import com.talranix.server.Store;
import com.talranix.service.MyService;
import com.talranix.utils.MyUtils;
import com.talranix.waibao.R;
import com.talranix.waibao.qqapi.QQEntryActivity;
import com.talranix.waibao.wxapi.WXEntryActivity;
import com.talranix.waibao.xlapi.SendXLShareFragmentActivity;
import com.talranix.waibao.xlapi.XLEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in with QQ, Weibo and WeChat; sharing the app or a company; the points a share earns once a day. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {
	private static Store.Rec user(String field, String value) {
		return Server.store().find("user", field, value);
	}

	/** Logged in with the account and password as the login screen leaves it: the server's user row. */
	private static void logInAs(String uid) {
		logIn(user("uid", uid).val("token"), uid);
		Map<String, Object> u = new HashMap<String, Object>(user("uid", uid));
		u.remove("pwd");
		app().setUser(u);
	}

	/** Waits until the activity has started a screen of the class (after a button's animation) and returns its intent. */
	private static Intent waitForStart(final Activity a, final Class<?> c) throws Exception {
		final Intent[] in = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent i; in[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null;) {
					in[0] = i.getComponent() != null && c.getName().equals(i.getComponent().getClassName()) ? i : null;
				}
				return in[0] != null;
			}
		});
		return in[0];
	}

	/** Waits for the points dialog with the message. */
	private static AlertDialog pointsDialog(final String msg) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && msg.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the dialog's button of that text, failing when it has none. */
	private static void press(AlertDialog d, String text) {
		int[] buttons = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE };
		for (int b : buttons) {
			if (d.getButton(b).getVisibility() == View.VISIBLE && text.equals(d.getButton(b).getText().toString())) {
				d.getButton(b).performClick();
				return;
			}
		}
		fail("no button " + text);
	}

	/** Taps the login screen's button and runs the sign-in screen it opens to its end, which closes the login screen. */
	private static void signIn(int button, Class<? extends Activity> entry) throws Exception {
		ShadowToast.reset();
		ActivityController<LoginFragmentActivity> login = Robolectric.buildActivity(LoginFragmentActivity.class).setup();
		login.get().findViewById(button).performClick();
		Intent in = waitForStart(login.get(), entry);
		assertEquals(1, in.getIntExtra("ID", 0));
		login.pause();
		ActivityController<? extends Activity> e = Robolectric.buildActivity(entry, in).setup();
		if (entry == WXEntryActivity.class) {
			// the WeChat app answers by starting the app's entry again, single top
			e.newIntent(waitForStart(e.get(), WXEntryActivity.class));
		}
		waitForToast("登录成功");
		login.resume();
		assertTrue(login.get().isFinishing());
		assertEquals(MyService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	/** The signed-in user as the server holds it, checked against the one the app keeps. */
	private static Store.Rec signedIn(String prefix) {
		Map<String, Object> kept = app().getUser_2();
		assertEquals(true, kept.get("isDsf"));
		Store.Rec u = user("token", (String) kept.get("token"));
		assertTrue(u.val("dsf").startsWith(prefix));
		assertEquals(u.val("sid"), kept.get("sid"));
		assertEquals(u.val("nickname"), kept.get("nickname"));
		return u;
	}

	/** The home screen with its user tab shown, once the name is on it. */
	private static FirstFragmentActivity userTab(String name) throws Exception {
		FirstFragmentActivity home = Robolectric.buildActivity(FirstFragmentActivity.class).setup().get();
		waitForText(home, "网站建设");
		home.findViewById(R.id.rl_yonghu).performClick();
		waitForText(home, name);
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the city chooser a first start opens
		}
		return home;
	}

	// ---- sign in with QQ, Weibo, WeChat: a new user kept by the server, shown on the user tab

	@Test
	public void logInWithQQShowsTheUserAndRefusesAPasswordChange() throws Exception {
		int users = Server.store().all("user").size();
		signIn(R.id.iv_qq, QQEntryActivity.class);
		Store.Rec u = signedIn("qq_");
		assertTrue(u.val("nickname").startsWith("QQ用户"));
		assertEquals(users + 1, Server.store().all("user").size());
		FirstFragmentActivity home = userTab(u.val("nickname"));
		assertEquals("0", ((TextView) home.findViewById(R.id.tv_jifen)).getText().toString());
		MoreFragmentActivity more = Robolectric.buildActivity(MoreFragmentActivity.class).setup().get();
		more.findViewById(R.id.rl_update_password).performClick();
		assertEquals("第三方登录，不支持此功能", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(more).getNextStartedActivity());
	}

	@Test
	public void logInWithWeiboFindsTheSameUserOnTheNextSignIn() throws Exception {
		signIn(R.id.iv_xinlang, XLEntryActivity.class);
		Store.Rec u = signedIn("xl_");
		String firstToken = u.val("token");
		int users = Server.store().all("user").size();
		u.put("nickname", "老用户");
		app().setUser(null);
		signIn(R.id.iv_xinlang, XLEntryActivity.class);
		assertSame(u, signedIn("xl_"));
		assertEquals(users, Server.store().all("user").size());
		assertFalse(firstToken.equals(u.val("token")));
		userTab("老用户");
	}

	@Test
	public void logInWithWeChat() throws Exception {
		signIn(R.id.iv_weixin, WXEntryActivity.class);
		userTab(signedIn("wx_").val("nickname"));
	}

	// ---- share the app from home: QQ, WeChat friend, moments; points once a day

	/** The app's logo file, as a share writes it on a device: Robolectric decodes even a missing file, so the app would not. */
	private static void logoOnDisk() throws Exception {
		File logo = MyUtils.getInstance().getCache(app(), "logo", "logo", true);
		if (!logo.exists()) {
			FileOutputStream out = new FileOutputStream(logo);
			Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
	}

	/** Opens the home screen's share popup and taps the target. */
	private static void shareApp(FirstFragmentActivity home, int target) throws Exception {
		logoOnDisk();
		home.findViewById(R.id.rl_home_right).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_pop).getVisibility());
		home.findViewById(target).performClick();
	}

	@Test
	public void aQQShareOfTheAppAddsPointsOnceADay() throws Exception {
		logInAs("13800000001");
		FirstFragmentActivity home = Robolectric.buildActivity(FirstFragmentActivity.class).setup().get();
		waitForText(home, "网站建设");
		shareApp(home, R.id.ll_qq_hy);
		press(pointsDialog("恭喜！积分领取成功"), "确定");
		assertEquals("130", user("uid", "13800000001").val("integral"));
		shareApp(home, R.id.ll_qq_hy);
		press(pointsDialog("您今天已经领取过积分了"), "确定");
		assertEquals("130", user("uid", "13800000001").val("integral"));
		// the next day the claim is good again
		Server.store().all("point").get(0).put("day", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L)));
		shareApp(home, R.id.ll_qq_hy);
		press(pointsDialog("恭喜！积分领取成功"), "确定");
		assertEquals("140", user("uid", "13800000001").val("integral"));
	}

	/** Runs WeChat's answer to a share: the app's WeChat entry, which says so and closes. */
	private static void weChatAnswers(Activity from) throws Exception {
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, waitForStart(from, WXEntryActivity.class)).setup().get();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(wx.isFinishing());
	}

	@Test
	public void aWeChatShareOfTheAppClaimsThePointsWhenHomeIsBack() throws Exception {
		logInAs("13800000002");
		ActivityController<FirstFragmentActivity> c = Robolectric.buildActivity(FirstFragmentActivity.class).setup();
		waitForText(c.get(), "网站建设");
		shareApp(c.get(), R.id.ll_wx_hy);
		c.pause();
		weChatAnswers(c.get());
		c.resume();
		press(pointsDialog("恭喜！积分领取成功"), "确定");
		assertEquals("870", user("uid", "13800000002").val("integral"));
		shareApp(c.get(), R.id.ll_pyq);
		c.pause();
		weChatAnswers(c.get());
		c.resume();
		press(pointsDialog("您今天已经领取过积分了"), "确定");
		// one share, one claim: coming back again claims nothing
		c.pause().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("870", user("uid", "13800000002").val("integral"));
	}

	@Test
	public void aFailedClaimOffersARetry() throws Exception {
		logInAs("13800000001");
		FirstFragmentActivity home = Robolectric.buildActivity(FirstFragmentActivity.class).setup().get();
		waitForText(home, "网站建设");
		Server.stop();
		shareApp(home, R.id.ll_qq_hy);
		AlertDialog failed = pointsDialog("领取积分失败，是否重试？");
		startServer();
		press(failed, "重  试");
		press(pointsDialog("恭喜！积分领取成功"), "确定");
		assertEquals("130", user("uid", "13800000001").val("integral"));
		// a login the server no longer holds: its message, with a retry
		user("uid", "13800000001").put("token", "tok-elsewhere");
		shareApp(home, R.id.ll_qq_hy);
		press(pointsDialog("您的登录已失效，请重新登录"), "取消");
		assertEquals("130", user("uid", "13800000001").val("integral"));
	}

	// ---- share a company from its page: WeChat, moments, QQ, Weibo

	@Test
	public void shareACompanyFromItsPage() throws Exception {
		logInAs("13800000001");
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("id", "1001");
		row.put("sid", "u2");
		row.put("title", "北京启航网络科技有限公司");
		DetailsFragmentActivity d = Robolectric.buildActivity(DetailsFragmentActivity.class, new Intent().putExtra("company", row)).setup().get();
		waitForText(d, "地址：北京市朝阳区建国路88号");
		logoOnDisk();
		int[] targets = { R.id.rl_friends_dialog, R.id.rl_moments_dialog, R.id.rl_qq_dialog, R.id.rl_weibo_dialog };
		for (int t : targets) {
			ShadowToast.reset();
			d.findViewById(R.id.rl_more).performClick();
			d.findViewById(R.id.tv_share).performClick();
			android.app.Dialog sheet = ShadowDialog.getLatestDialog();
			sheet.findViewById(t).performClick();
			if (t == R.id.rl_qq_dialog) {
				waitForToast("分享成功");
			} else if (t == R.id.rl_weibo_dialog) {
				Intent in = waitForStart(d, SendXLShareFragmentActivity.class);
				assertEquals("北京启航网络科技有限公司", in.getStringExtra("title"));
				assertTrue(in.getStringExtra("content").contains("联系人:李经理"));
				ActivityController<SendXLShareFragmentActivity> xl = Robolectric.buildActivity(SendXLShareFragmentActivity.class, in).setup();
				// Weibo answers by bringing the share screen back on top
				xl.newIntent(waitForStart(xl.get(), SendXLShareFragmentActivity.class));
				assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
				assertTrue(xl.get().isFinishing());
			} else {
				weChatAnswers(d);
			}
			assertFalse(sheet.isShowing());
		}
	}

	/** Native graphics, as on a device: a picture that can't be read decodes to nothing. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aWeiboShareWithoutAPictureIsSent() throws Exception {
		Intent in = new Intent(app(), SendXLShareFragmentActivity.class).putExtra("title", "外包").putExtra("openURL", "http://localhost/");
		ActivityController<SendXLShareFragmentActivity> xl = Robolectric.buildActivity(SendXLShareFragmentActivity.class, in).setup();
		xl.newIntent(waitForStart(xl.get(), SendXLShareFragmentActivity.class));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}
}
