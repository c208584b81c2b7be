/*
 * Robolectric tests that drive the account screens through clicks and typed text. They then check
 * toasts, started activities and services, the app's saved session and the rows kept by
 * Server.store(). Some helpers reach a screen the way a user would (logInOnScreen, askForCode,
 * userTab), while logInAs puts a server user row straight into the app. Screens are taken in order
 * from Robolectric's started-activity queue with next(), and their results are fed back with
 * receiveResult. get() fetches raw bytes from the server address the app itself uses.
 */
package com.talranix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.fragmentactivity.AddImgFragmentActivity01;
import com.talranix.fragmentactivity.AnliManagerFragmentActivity;
import com.talranix.fragmentactivity.CollectionFragmentActivity;
import com.talranix.fragmentactivity.FeedbackFragmentActivity;
import com.talranix.fragmentactivity.FirstFragmentActivity;
import com.talranix.fragmentactivity.HistoryFragmentActivity;
import com.talranix.fragmentactivity.LoginFragmentActivity;
import com.talranix.fragmentactivity.MoreFragmentActivity;
import com.talranix.fragmentactivity.MyQunFragmentActivity;
import com.talranix.fragmentactivity.MyTuiGuangWeiFragmentActivity;
import com.talranix.fragmentactivity.MyyuyueFragmentActivity;
import com.talranix.fragmentactivity.RegisteredFragmentActivity;
import com.talranix.fragmentactivity.RetrievePwdFragmentActivity;
import com.talranix.fragmentactivity.StringDataContentFragmentActivity;
import com.talranix.fragmentactivity.UpdateCompanyInfoFragmentActivity;
import com.talranix.fragmentactivity.UpdatePasswordFragmentActivity;
import com.talranix.fragmentactivity.UpdateStoreFragmentActivity;
import com.talranix.fragmentactivity.UpdateUserNameFragmentActivity;
import com.talranix.fragmentactivity.ZhuyingManagerFragmentActivity;
import com.talranix.server.Server;
import com.talranix.server.Store;
import com.talranix.service.MyService;
import com.talranix.utils.Parse;
import com.talranix.waibao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts and settings: register, log in, reset a password by SMS, password and nickname, the user tab, settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {
	/**
	 * Looks up the server's user row by uid; tests compare app state against this row after each
	 * action.
	 */
	private static Store.Rec user(String uid) {
		return Server.store().find("user", "uid", uid);
	}

	/** Keeps the user as a login leaves it: the server's user row with its token, and the account and password. */
	private static void logInAs(String uid) {
		// logIn is given the token stored on the server, so the session matches what the server
		// holds for that user.
		logIn(user(uid).val("token"), uid);
		// The row is copied into a new map before "pwd" is removed, so the server's own row keeps
		// its password for later checks.
		Map<String, Object> u = new HashMap<String, Object>(user(uid));
		u.remove("pwd");
		app().setUser(u);
	}

	/** Lets the open screens' session checks come back, as they do before a user has typed anything. */
	private static void settle() throws Exception {
		// The condition becomes true only once a one-second wall-clock deadline has passed;
		// nothing on screen is checked.
		final long end = System.currentTimeMillis() + 1000;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	/** The next screen the activity started, checked to be of the class and then opened. */
	private static <T extends Activity> T next(Activity a, Class<T> c) {
		// getNextStartedActivity takes the intent off the queue, so two calls in a row return two
		// different started screens.
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), in.getComponent().getClassName());
		return open(c, in);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static byte[] get(String path) throws Exception {
		InputStream in = new URL(app().getString(R.string.ip) + path).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop; each chunk of up to 8192
		// bytes is appended in order.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static LoginFragmentActivity logInOnScreen(String uid, String pwd, boolean remember) {
		LoginFragmentActivity login = open(LoginFragmentActivity.class, null);
		type(login, R.id.et_uid, uid);
		type(login, R.id.et_pwd, pwd);
		// The remember box is clicked once, only when asked; otherwise it stays as the screen
		// opened it.
		if (remember) {
			login.findViewById(R.id.checkbox).performClick();
		}
		login.findViewById(R.id.tv_login).performClick();
		return login;
	}

	// ---- register, with the agreement page; a phone already registered is refused

	@Test
	public void registerReadsTheAgreementAndLogsTheNewUserIn() throws Exception {
		LoginFragmentActivity login = open(LoginFragmentActivity.class, null);
		login.findViewById(R.id.tv_registered).performClick();
		// Peeking leaves the intent in the queue for next() below, and keeps it for handing the
		// register result back to the login screen at the end.
		Intent regIntent = shadowOf(login).peekNextStartedActivity();
		RegisteredFragmentActivity reg = next(login, RegisteredFragmentActivity.class);
		reg.findViewById(R.id.tv_yonghu_xieyi).performClick();
		final StringDataContentFragmentActivity page = next(reg, StringDataContentFragmentActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(page, R.id.tv_user_protocol).contains("用户注册时须提供真实的手机号");
			}
		});
		type(reg, R.id.et_nickname, "新用户");
		type(reg, R.id.et_uid, "13900000009");
		type(reg, R.id.et_pwd, "abcdef");
		type(reg, R.id.et_determine_pwd, "abcdef");
		reg.findViewById(R.id.tv_determine).performClick();
		// Without the agreement ticked, the refusal toast is checked at once, with no wait after
		// the click.
		assertEquals("请同意用户协议", ShadowToast.getTextOfLatestToast());
		reg.findViewById(R.id.iv_yonghu_xieyi).performClick();
		reg.findViewById(R.id.tv_determine).performClick();
		waitForFinish(reg);
		// After the finish, the server row holds the typed password, and the session holds the new
		// nickname, role "1" and the server's token.
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		assertEquals("abcdef", user("13900000009").val("pwd"));
		assertEquals("新用户", app().getUser_2().get("nickname"));
		assertEquals("1", app().getUser_2().get("role"));
		assertEquals(user("13900000009").val("token"), app().getUser_2().get("token"));
		assertEquals(MyService.class.getName(), shadowOf(reg).getNextStartedService().getComponent().getClassName());
		// Delivering RESULT_OK with the register screen's result intent to the login screen closes
		// the login screen too.
		shadowOf(login).receiveResult(regIntent, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		assertTrue(login.isFinishing());
	}

	@Test
	public void aPhoneAlreadyRegisteredIsRefused() throws Exception {
		// The user count taken before the attempt shows that a refused registration adds no row.
		int users = Server.store().all("user").size();
		RegisteredFragmentActivity reg = open(RegisteredFragmentActivity.class, null);
		type(reg, R.id.et_nickname, "张三");
		type(reg, R.id.et_uid, "13800000001");
		type(reg, R.id.et_pwd, "abcdef");
		type(reg, R.id.et_determine_pwd, "abcdef");
		reg.findViewById(R.id.iv_yonghu_xieyi).performClick();
		reg.findViewById(R.id.tv_determine).performClick();
		waitForToast("该手机号已注册");
		assertFalse(reg.isFinishing());
		assertNull(app().getUser_2());
		assertEquals(users, Server.store().all("user").size());
		// The existing account keeps its password 123456, so the refused request overwrote
		// nothing.
		assertEquals("123456", user("13800000001").val("pwd"));
	}

	// ---- log in: company info, the service, the user kept across a restart, remember-me; a wrong password

	@Test
	public void logInStartsTheServiceAndKeepsTheUserAcrossARestart() throws Exception {
		// Remember is ticked here, which is what lets the login screen fill in both fields at the
		// end.
		LoginFragmentActivity login = logInOnScreen("13800000002", "123456", true);
		waitForFinish(login);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MyService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
		String token = (String) app().getUser_2().get("token");
		assertEquals(user("13800000002").val("token"), token);
		assertNotEquals("tok-u2-company", token);
		assertEquals("北京启航网络科技有限公司", Parse.getInstance().parseMap(app().getUser_2().get("companyInfo")).get("title"));
		// a restart reads the user back from what was saved
		java.lang.reflect.Field f = MyApplication.class.getDeclaredField("user");
		f.setAccessible(true);
		f.set(app(), null);
		// The default uncaught-exception handler is saved and put back, so a handler set during
		// onCreate does not stay for the rest of the run.
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		app().onCreate();
		Thread.setDefaultUncaughtExceptionHandler(h);
		assertEquals(token, app().getUser_2().get("token"));
		// remembered: after logging out the login screen fills in account and password
		app().setUser(null);
		LoginFragmentActivity again = open(LoginFragmentActivity.class, null);
		assertEquals("13800000002", text(again, R.id.et_uid));
		assertEquals("123456", text(again, R.id.et_pwd));
	}

	@Test
	public void aWrongPasswordIsRefusedAndAnUnrememberedPasswordIsNotFilledIn() throws Exception {
		// The first attempt uses a wrong password without remember; the second logs in correctly,
		// still without remember.
		LoginFragmentActivity login = logInOnScreen("13800000001", "1234567", false);
		waitForToast("账号或密码错误");
		assertFalse(login.isFinishing());
		assertNull(app().getUser_2());
		waitForFinish(logInOnScreen("13800000001", "123456", false));
		app().setUser(null);
		LoginFragmentActivity again = open(LoginFragmentActivity.class, null);
		assertEquals("13800000001", text(again, R.id.et_uid));
		// Without remember only the account is filled in; the password field stays empty.
		assertEquals("", text(again, R.id.et_pwd));
	}

	// ---- reset a forgotten password by SMS; a wrong code, an unregistered phone

	private RetrievePwdFragmentActivity askForCode(Activity from, String phone) throws Exception {
		// Opens the reset screen from the given screen and asks for a code; the caller checks the
		// toast, since the outcome differs by phone.
		from.findViewById(R.id.tv_forget_password).performClick();
		RetrievePwdFragmentActivity r = next(from, RetrievePwdFragmentActivity.class);
		type(r, R.id.et_phone_number, phone);
		r.findViewById(R.id.tv_get_captcha).performClick();
		return r;
	}

	@Test
	public void resetThePasswordWithTheCodeTextedToThePhone() throws Exception {
		Map<String, String> saved = new HashMap<String, String>();
		saved.put("userName", "13800000001");
		saved.put("userPWD", "123456");
		// A saved account and password are put in place first, so the later check shows the old
		// password is no longer filled in.
		app().setUserMap(saved);
		LoginFragmentActivity login = open(LoginFragmentActivity.class, null);
		// Built only to name the reset screen when its result is handed back to the login screen.
		Intent in = new Intent(app(), RetrievePwdFragmentActivity.class);
		RetrievePwdFragmentActivity r = askForCode(login, "13800000001");
		waitForToast("验证码已发送，请注意查收短信");
		// the resend stays locked while the countdown runs
		final RetrievePwdFragmentActivity shown = r;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the countdown text appears before the clickable check.
				return text(shown, R.id.tv_get_captcha).endsWith("秒后重新获取");
			}
		});
		assertFalse(r.findViewById(R.id.tv_get_captcha).isClickable());
		// the text message as kept by the server, read as a user on this machine would
		Matcher m = Pattern.compile("验证码：(\\d{6})").matcher(new String(get("CAPool/SentSMS.aspx?mphone=13800000001"), "UTF-8"));
		assertTrue(m.find());
		type(r, R.id.et_captcha, m.group(1));
		type(r, R.id.et_setting_pwd, "654321");
		type(r, R.id.et_determine_pwd, "654321");
		r.findViewById(R.id.tv_determine).performClick();
		waitForFinish(r);
		// The reset screen finishes with result code 2, which the login screen receives below.
		assertEquals(2, shadowOf(r).getResultCode());
		assertEquals("654321", user("13800000001").val("pwd"));
		shadowOf(login).receiveResult(in, 2, shadowOf(r).getResultIntent());
		// After the reset result the password field is empty, so the new password is typed before
		// logging in.
		assertEquals("", text(login, R.id.et_pwd));
		type(login, R.id.et_pwd, "654321");
		login.findViewById(R.id.tv_login).performClick();
		waitForFinish(login);
	}

	@Test
	public void aWrongCodeOrAnUnregisteredPhoneChangesNothing() throws Exception {
		LoginFragmentActivity login = open(LoginFragmentActivity.class, null);
		RetrievePwdFragmentActivity none = askForCode(login, "13911112222");
		waitForToast("此手机号还未注册，赶快去注册吧");
		// An unregistered phone gets no code, and the button stays clickable because no countdown
		// started.
		assertTrue(none.findViewById(R.id.tv_get_captcha).isClickable());
		RetrievePwdFragmentActivity r = askForCode(login, "13800000001");
		waitForToast("验证码已发送，请注意查收短信");
		type(r, R.id.et_captcha, "abcdef");
		type(r, R.id.et_setting_pwd, "654321");
		type(r, R.id.et_determine_pwd, "654321");
		r.findViewById(R.id.tv_determine).performClick();
		// A code that differs from the texted one is refused, and the stored password stays
		// 123456.
		waitForToast("验证码不正确");
		assertEquals("123456", user("13800000001").val("pwd"));
	}

	// ---- change the password and the nickname

	@Test
	public void changeThePasswordLogsOutToHome() throws Exception {
		logInAs("13800000001");
		MoreFragmentActivity more = open(MoreFragmentActivity.class, null);
		more.findViewById(R.id.rl_update_password).performClick();
		UpdatePasswordFragmentActivity up = next(more, UpdatePasswordFragmentActivity.class);
		// settle lets the screen's session check come back before typing, so its reply cannot
		// arrive mid-form.
		settle();
		type(up, R.id.et_old_pwd, "111111");
		type(up, R.id.et_pwd, "654321");
		type(up, R.id.et_determine_pwd, "654321");
		up.findViewById(R.id.tv_determine).performClick();
		// A wrong old password is caught at once, with no wait, and the form is then resubmitted
		// with the right one.
		assertEquals("您输入的旧密码有误", ShadowToast.getTextOfLatestToast());
		type(up, R.id.et_old_pwd, "123456");
		up.findViewById(R.id.tv_determine).performClick();
		waitForToast("恭喜！修改成功");
		assertEquals("654321", user("13800000001").val("pwd"));
		// Success clears the session and the saved userPWD, and the home screen is started.
		assertNull(app().getUser_2());
		assertEquals("", app().getUserMap().get("userPWD"));
		assertEquals(FirstFragmentActivity.class.getName(), shadowOf(up).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changeTheNicknameShowsItInSettings() throws Exception {
		logInAs("13800000002");
		MoreFragmentActivity more = open(MoreFragmentActivity.class, null);
		assertEquals("李经理", text(more, R.id.tv_name));
		more.findViewById(R.id.rl_user_name).performClick();
		// Kept so the name screen's result can be handed back to settings later; next() then
		// consumes the same intent.
		Intent in = shadowOf(more).peekNextStartedActivity();
		UpdateUserNameFragmentActivity un = next(more, UpdateUserNameFragmentActivity.class);
		settle();
		type(un, R.id.et_username, "李总");
		un.findViewById(R.id.tv_save).performClick();
		waitForFinish(un);
		assertEquals("李总", user("13800000002").val("nickname"));
		// The session keeps its company info after the nickname is saved.
		assertTrue(app().getUser_2().get("companyInfo") != null);
		// Handing back the name screen's result code with no data makes settings show the new
		// name.
		shadowOf(more).receiveResult(in, shadowOf(un).getResultCode(), null);
		assertEquals("李总", text(more, R.id.tv_name));
	}

	// ---- the user tab: a private user's page and a company user's store page, each row opening its screen

	private FirstFragmentActivity userTab(String uid, String name) throws Exception {
		logInAs(uid);
		// setup() runs the full create, start and resume sequence for the home screen.
		FirstFragmentActivity home = Robolectric.buildActivity(FirstFragmentActivity.class).setup().get();
		waitForText(home, "网站建设");
		// Discards whatever the home screen started on launch, so rowsOpen sees only the starts
		// caused by its own clicks.
		shadowOf(home).getNextStartedActivity();
		home.findViewById(R.id.rl_yonghu).performClick();
		waitForText(home, name);
		return home;
	}

	private static void rowsOpen(Activity home, Object... rows) {
		// Arguments come in pairs, a view id and then the activity class it must start; for
		// example rows[0] is R.id.rl_top and rows[1] is MoreFragmentActivity. An odd count throws
		// on rows[i + 1].
		for (int i = 0; i < rows.length; i += 2) {
			home.findViewById((Integer) rows[i]).performClick();
			assertEquals(((Class<?>) rows[i + 1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void privateUserPage() throws Exception {
		FirstFragmentActivity home = userTab("13800000001", "张小明");
		// A private user sees the user layout and a points value of 120.
		assertEquals(View.VISIBLE, home.findViewById(R.id.sv_user_user).getVisibility());
		assertEquals("120", text(home, R.id.tv_jifen));
		rowsOpen(home, R.id.rl_top, MoreFragmentActivity.class, R.id.rl_update_store, UpdateStoreFragmentActivity.class,
				R.id.rl_my_collection, CollectionFragmentActivity.class, R.id.rl_my_history, HistoryFragmentActivity.class,
				R.id.rl_my_appointment, MyyuyueFragmentActivity.class, R.id.rl_more, MoreFragmentActivity.class);
	}

	@Test
	public void companyUserStorePage() throws Exception {
		FirstFragmentActivity home = userTab("13800000002", "李经理");
		// A company user gets the store layout with its own points, company title, level and
		// package expiry lines.
		assertEquals(View.VISIBLE, home.findViewById(R.id.sv_user_store).getVisibility());
		assertEquals("860", text(home, R.id.tv_store_jifen));
		waitForText(home, "北京启航网络科技有限公司");
		assertEquals("三级商家", text(home, R.id.tv_user_star_lv));
		assertEquals("您购买的套餐2026年12月31日到期", text(home, R.id.tv_surplus));
		rowsOpen(home, R.id.rl_top_store, MoreFragmentActivity.class, R.id.rl_my_qun, MyQunFragmentActivity.class,
				R.id.rl_my_store_collection, CollectionFragmentActivity.class, R.id.rl_my_history_store, HistoryFragmentActivity.class,
				R.id.rl_my_appointment_store, MyyuyueFragmentActivity.class, R.id.rl_case_admin, AnliManagerFragmentActivity.class,
				R.id.rl_main_business_admin, ZhuyingManagerFragmentActivity.class, R.id.rl_update_store_store, UpdateStoreFragmentActivity.class,
				R.id.rl_my_extension, MyTuiGuangWeiFragmentActivity.class, R.id.rl_update_company_data, UpdateCompanyInfoFragmentActivity.class,
				R.id.rl_more_store, MoreFragmentActivity.class);
	}

	// ---- settings: the avatar picked or taken, cropped and uploaded; viewed large; updates, about, feedback, log out

	/** Picks the dialog's button, then answers the crop the app asks for with a 320x320 picture. */
	private String changeAvatar(MoreFragmentActivity more, int button, boolean camera) throws Exception {
		// Clears toasts from an earlier call, so the success toast waited for below belongs to
		// this change.
		ShadowToast.reset();
		more.findViewById(R.id.rl_update_head).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		Intent asked = shadowOf(more).getNextStartedActivity();
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
			// The picture is written to the app's output location before the OK result, as a
			// camera would; the result carries no data.
			FileOutputStream out = new FileOutputStream(MyApplication.fileUri);
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			shadowOf(more).receiveResult(asked, Activity.RESULT_OK, null);
		} else {
			// the album as the device's media store lists it; the app's own picker returns the picture chosen
			final String album = new File(more.getCacheDir(), "album.jpg").getPath();
			// Every query to the media store returns one row holding the album path, whatever
			// columns are asked for.
			ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
				public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
					MatrixCursor c = new MatrixCursor(columns);
					c.addRow(new Object[] { album });
					return c;
				}

				public boolean onCreate() {
					return true;
				}

				public String getType(Uri uri) {
					return null;
				}

				public Uri insert(Uri uri, ContentValues values) {
					return null;
				}

				public int delete(Uri uri, String where, String[] args) {
					return 0;
				}

				public int update(Uri uri, ContentValues values, String where, String[] args) {
					return 0;
				}
			});
			// The read permission is granted so the picker can list the images.
			shadowOf(app()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
			assertEquals(AddImgFragmentActivity01.class.getName(), asked.getComponent().getClassName());
			final AddImgFragmentActivity01 picker = open(AddImgFragmentActivity01.class, asked);
			// Waits for the grid to get its adapter, that is, for the picture list to load.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ((GridView) picker.findViewById(R.id.gv_img)).getAdapter() != null;
				}
			});
			((GridView) picker.findViewById(R.id.gv_img)).performItemClick(null, 0, 0);
			picker.findViewById(R.id.tv_submit).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
			shadowOf(more).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
			// Peeking keeps the crop intent in the queue; its data must point at the picked album
			// file.
			assertEquals(album, shadowOf(more).peekNextStartedActivity().getData().getPath());
		}
		Intent crop = shadowOf(more).getNextStartedActivity();
		// Both branches must end in a crop request with outputX 320.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(320, crop.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		shadowOf(more).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitForToast("头像修改成功！");
		// The session and the server row must name the same stored path, and the session keeps its
		// company info.
		String head = (String) app().getUser_2().get("headimg");
		assertEquals(head, user("13800000002").val("headimg"));
		assertTrue(head.startsWith("upload/52/"));
		assertTrue(app().getUser_2().get("companyInfo") != null);
		// the server serves the stored file back under the path it gave
		byte[] served = get(head);
		assertTrue(served.length > 0);
		assertArrayEquals(Server.store().files.get(head), served);
		return head;
	}

	@Test
	public void changeTheAvatarFromTheAlbumOrTheCamera() throws Exception {
		// External storage is reported as mounted before any avatar change.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		logInAs("13800000002");
		MoreFragmentActivity more = open(MoreFragmentActivity.class, null);
		String first = changeAvatar(more, R.id.tv_in_the_to_xiangce, false);
		// The camera round must store a path different from the album round.
		assertNotEquals(first, changeAvatar(more, R.id.tv_in_the_to_xiangji, true));
		// the photo taken while the screen was made again is still cropped
		ActivityController<MoreFragmentActivity> c = Robolectric.buildActivity(MoreFragmentActivity.class).setup();
		c.get().findViewById(R.id.rl_update_head).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_in_the_to_xiangji).performClick();
		FileOutputStream out = new FileOutputStream(MyApplication.fileUri);
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		MoreFragmentActivity again = c.recreate().get();
		// The result goes to the new instance, not to the one that opened the camera.
		shadowOf(again).callOnActivityResult(3, Activity.RESULT_OK, null);
		assertEquals("com.android.camera.action.CROP", shadowOf(again).getNextStartedActivity().getAction());
	}

	@Test
	public void viewTheAvatarLargeAndCheckForUpdates() throws Exception {
		logInAs("13800000001");
		MoreFragmentActivity more = open(MoreFragmentActivity.class, null);
		more.findViewById(R.id.iv_head).performClick();
		AlertDialog big = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(big.isShowing());
		View image = shadowOf(big).getView();
		// sized before its first draw; a later draw asks for no new layout
		image.getViewTreeObserver().dispatchOnPreDraw();
		image.measure(0, 0);
		image.layout(0, 0, image.getMeasuredWidth(), image.getMeasuredHeight());
		image.getViewTreeObserver().dispatchOnPreDraw();
		assertFalse(image.isLayoutRequested());
		image.performClick();
		assertFalse(big.isShowing());
		more.findViewById(R.id.rl_app_update).performClick();
		waitForToast(app().getString(R.string.update_latest));
	}

	@Test
	public void aboutFeedbackAndLogOut() throws Exception {
		logInAs("13800000001");
		MoreFragmentActivity more = open(MoreFragmentActivity.class, null);
		more.findViewById(R.id.rl_about).performClick();
		final StringDataContentFragmentActivity about = next(more, StringDataContentFragmentActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(about, R.id.tv_user_protocol).contains("本地企业服务平台");
			}
		});
		more.findViewById(R.id.rl_feedback).performClick();
		FeedbackFragmentActivity fb = next(more, FeedbackFragmentActivity.class);
		type(fb, R.id.et_feedback, "希望增加更多城市");
		fb.findViewById(R.id.tv_submit).performClick();
		waitForFinish(fb);
		assertEquals(app().getString(R.string.submit_ok_zh), ShadowToast.getTextOfLatestToast());
		// The first cgmessage row holds the feedback text and the logged-in user's id u1.
		Store.Rec sent = Server.store().all("cgmessage").get(0);
		assertEquals("希望增加更多城市", sent.val("message"));
		assertEquals("u1", sent.val("userid"));
		// Logging out clears the session, stops MyService and closes settings.
		more.findViewById(R.id.tv_exit_login).performClick();
		assertNull(app().getUser_2());
		assertEquals(MyService.class.getName(), shadowOf(more).getNextStoppedService().getComponent().getClassName());
		assertTrue(more.isFinishing());
	}
}
