/*
 * Robolectric tests that drive the chat and group screens against the in-process server
 * replacement, whose `Store` the tests seed before a screen opens and read back afterwards. `as`
 * puts a seeded user into the app's session, and `call` and `list` hand forms straight to a route
 * handler to play another user's app or to read a list as the server would give it. Screens are
 * built with their intents and then tapped. Each check then polls, through the base class's
 * `waitFor`, until the worker threads' results reach the store or the views. Where a test needs a
 * request to stay pending, it holds the `Server` class lock, the same lock `call` takes around a
 * handler.
 */
package com.talranix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.talranix.fragmentactivity.AddQunPersonFragment;
import com.talranix.fragmentactivity.FirstFragmentActivity;
import com.talranix.fragmentactivity.MessageFragmentActivity;
import com.talranix.fragmentactivity.MyQunFragmentActivity;
import com.talranix.fragmentactivity.QunFoundFragmentActivity;
import com.talranix.fragmentactivity.QunFoundSecondFragmentActivity;
import com.talranix.fragmentactivity.QunPersonFragmentActivity;
import com.talranix.fragmentactivity.ShowImageActivity;
import com.talranix.server.Request;
import com.talranix.server.Server;
import com.talranix.server.Store;
import com.talranix.service.MyService;
import com.talranix.waibao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat and groups: the chat tab, one-to-one and group chat, pictures, my groups, creating a group, members, the service. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase {

	/** Logs the seeded user in, with the fields the screens read. */
	private static void as(String sid) {
		// An unknown sid leaves `u` null, so the next line throws.
		Store.Rec u = Server.store().find("user", "sid", sid);
		// A seeded user with an empty token gets one built from its sid, such as "tok-u4" for u4.
		// A user that already has a token keeps it.
		if (u.val("token").length() == 0) {
			u.put("token", "tok-" + sid);
		}
		logIn(u.val("token"), u.val("uid"));
		// The session user map gets these three fields copied from the record, because the chat
		// screens read them there rather than from the login map.
		for (String f : new String[] { "sid", "nickname", "headimg" }) {
			app().getUser_2().put(f, u.val(f));
		}
	}

	/** What the replacement answers to a form sent by another user's app. */
	private static String call(String path, String... pairs) throws Exception {
		StringBuilder b = new StringBuilder();
		// The arguments alternate name and value. Only values are URL-encoded, and a trailing odd
		// element is dropped. Example: ("gsid", "3001", "token", "tok-u4") gives
		// "gsid=3001&token=tok-u4".
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			b.append(b.length() > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		Request req = new Request("POST", path, null, "application/x-www-form-urlencoded", b.toString().getBytes("UTF-8"));
		// The handler is looked up by the exact path, so a path missing from `ROUTES` throws here.
		// It runs against the shared store under the `Server` class lock.
		synchronized (Server.class) {
			return Server.ROUTES.get(path).handle(req, Server.store()).toString();
		}
	}

	private static String list(String appType) throws Exception {
		// The reply is returned as raw text. Tests search it for fragments such as
		// "<sid>u2</sid>", or for JSON whose quotes appear as &quot;.
		return call("AMAPI/DataListCenter.aspx", "pos", "1", "psize", "0", "AppType", appType);
	}

	private static MessageFragmentActivity chat(String type, String... fields) {
		HashMap<String, Object> message = new HashMap<String, Object>();
		// Fields alternate key and value, as in `call`. The "messagetype" extra is added only when
		// the type is non-null, so a null type opens the screen in its one-to-one mode.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			message.put(fields[i], fields[i + 1]);
		}
		Intent in = new Intent(app(), MessageFragmentActivity.class).putExtra("message", message);
		if (type != null) {
			in.putExtra("messagetype", type);
		}
		return Robolectric.buildActivity(MessageFragmentActivity.class, in).setup().get();
	}

	/**
	 * Returns without waiting for the send; callers follow it with `waitForStored`.
	 */
	private static void send(final MessageFragmentActivity a, String text) throws Exception {
		((EditText) a.findViewById(R.id.edt_content)).setText(text);
		a.findViewById(R.id.tv_submit).performClick();
	}

	private static void waitForStored(final String tag, final String field, final String value) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Store.Rec r : Server.store().all(tag)) {
					// The match is a substring test, so ".jpeg" finds a chat whose content holds
					// an uploaded picture's path.
					if (r.val(field).contains(value)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** The row view the list's adapter gives for the position. */
	private static View row(Activity a, int id, int position) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
		// A fresh row is built with no recycled view. Clicks on it run the listeners the adapter
		// sets, even though the list never lays it out.
		return v.getAdapter().getView(position, null, v);
	}

	private static int count(Activity a, int id) {
		return ((AdapterView<?>) a.findViewById(id)).getAdapter().getCount();
	}

	private static void waitForCount(final Activity a, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is null until the screen's first load sets it, so it is checked
				// before counting.
				return ((AdapterView<?>) a.findViewById(R.id.content_view)).getAdapter() != null && count(a, R.id.content_view) == n;
			}
		});
	}

	/** The latest dialog's positive button, as the user taps it. */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending tasks so that what the button starts, such as a toast or
		// a request, is already under way when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String json(String text) {
		// The text is not escaped. Every text used here is free of quotes, so stored contents can
		// be matched exactly.
		return "{\"text\":\"" + text + "\"}";
	}

	@Test
	public void chatTabListsContactsAndGroupsAndOpensEachInItsMode() throws Exception {
		as("u1");
		FirstFragmentActivity home = Robolectric.buildActivity(FirstFragmentActivity.class).setup().get();
		// Taps the chat tab; the list rows are the parents of the name views found below.
		home.findViewById(R.id.rl_liaotian).performClick();
		waitForText(home, "王总");
		((View) waitForText(home, "李经理").getParent()).performClick();
		Intent in = shadowOf(home).getNextStartedActivity();
		assertEquals(MessageFragmentActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("u2", ((Map<?, ?>) in.getSerializableExtra("message")).get("usersid"));
		// A contact opens one-to-one chat: the map carries "usersid" and no type extra. A group
		// opens with the "qunMessage" type and its id, without the "ismyqun" mark that the
		// my-groups list adds.
		assertNull(in.getSerializableExtra("messagetype"));
		((View) waitForText(home, "外包交流群").getParent()).performClick();
		in = shadowOf(home).getNextStartedActivity();
		assertEquals("qunMessage", in.getSerializableExtra("messagetype"));
		assertEquals("3001", ((Map<?, ?>) in.getSerializableExtra("message")).get("id"));
		assertNull(in.getSerializableExtra("ismyqun"));
	}

	@Test
	public void oneToOneChatShowsHistorySendsAndReceivesThroughThePoll() throws Exception {
		as("u1");
		final MessageFragmentActivity a = chat("messagetype", "sid", "u2", "title", "北京启航网络科技有限公司");
		waitForText(a, "北京启航网络科技有限公司");
		waitForText(a, "您好，请问有什么具体需求？");
		send(a, "预算两万左右");
		waitForStored("chat", "content", json("预算两万左右"));
		assertEquals("u2", Server.store().find("chat", "content", json("预算两万左右")).val("talkto"));
		// u2's reply: field_5 is the recipient and field_10 the JSON content.
		call("AMAPI/PostChatSimple.aspx", "token", "tok-u2-company", "field_5", "u1", "field_10", json("可以，明天给您方案"));
		waitForText(a, "可以，明天给您方案");
		waitForText(a, "您有1条未读消息!");
		final int n = count(a, R.id.content_view);
		assertEquals(4, n);
		// Moves the main looper clock on so the chat's delayed poll runs again. The second reply
		// must then add exactly one row, n + 1, and not bring the first reply back a second time.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		call("AMAPI/PostChatSimple.aspx", "token", "tok-u2-company", "field_5", "u1", "field_10", json("好的"));
		waitForText(a, "好的");
		assertEquals(n + 1, count(a, R.id.content_view));
	}

	/** Messages from u1 to u2, already seen by both, so that only the history hands them over. */
	private static void chatsToU2(int n) {
		for (int i = 0; i < n; i++) {
			Store.Rec c = new Store.Rec("chat");
			c.put("id", String.valueOf(100 + i));
			c.put("talkfrom", "u1");
			c.put("talkto", "u2");
			c.put("content", json("旧消息" + i));
			// The comma-bounded "got" list marks both users as having received each message.
			// Checks such as `contains(",u1,")` therefore match whole sids only.
			c.put("got", ",u1,u2,");
			Server.store().add(c);
		}
	}

	@Test
	public void pullingTheHistoryAfterAFailedOrBusyPullSkipsNoPage() throws Exception {
		as("u1");
		// 46 stored messages give pages of 16: 16, then 32, then 48 rows.
		chatsToU2(46);
		final MessageFragmentActivity a = chat("messagetype", "sid", "u2", "title", "北京启航网络科技有限公司");
		waitForCount(a, 16);
		TextView header = (TextView) a.findViewById(R.id.tv_refresh_state);
		// With the replacement stopped, the pull fails. The header must show the failure text and
		// the page count must stay as it was.
		Server.stop();
		a.onRefresh(null);
		waitForToast(a.getString(R.string.network_exception));
		assertEquals(a.getString(R.string.ptr_refresh_fail), header.getText().toString());
		startServer();
		// The messages are seeded again after the replacement is restarted.
		chatsToU2(46);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Both pulls are issued while the lock is held. The second is refused with the loading
		// toast, and the header keeps the earlier failure text. Once released, exactly one page is
		// added (16 to 32), and the next pull reaches 48, so no page was skipped.
		synchronized (Server.class) {
			a.onRefresh(null);
			a.onRefresh(null);
		}
		assertEquals(a.getString(R.string.loading_), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.ptr_refresh_fail), header.getText().toString());
		waitForCount(a, 32);
		a.onRefresh(null);
		waitForCount(a, 48);
	}

	@Test
	public void aPictureIsUploadedSentAndOpenedFullScreen() throws Exception {
		as("u1");
		// A null type with "usersid" opens a one-to-one chat with u3.
		final MessageFragmentActivity a = chat(null, "usersid", "u3", "name", "王总");
		waitForText(a, "记账的报价已发您邮箱");
		a.findViewById(R.id.iv_uploadimg).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_in_the_to_xiangce).performClick();
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		File f = File.createTempFile("pic", ".jpeg");
		FileOutputStream out = new FileOutputStream(f);
		// Seven bytes are written, so the uploaded copy can be compared by length below.
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
		out.close();
		ArrayList<Map<String, Object>> picked = new ArrayList<Map<String, Object>>();
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("imagePath", f.getPath());
		picked.add(p);
		// The picker's result carries "selectedList", a list of maps each holding an "imagePath".
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selectedList", picked));
		waitForStored("chat", "content", ".jpeg");
		String path = Server.store().all("upload").get(0).val("path");
		assertEquals(7, Server.store().file(path).length);
		row(a, R.id.content_view, count(a, R.id.content_view) - 1).findViewById(R.id.iv_imgload).performClick();
		Intent show = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowImageActivity.class.getName(), show.getComponent().getClassName());
		// The full-screen intent's url is the `ip` setting followed by the stored upload path.
		assertEquals(a.getString(R.string.ip) + path, show.getStringExtra("url"));
	}

	@Test
	public void groupChatReachesEveryMemberWithTheSendersName() throws Exception {
		as("u1");
		// The "Member" value u2 is the group's owner, as the members intent below shows through
		// "qunzhu".
		MessageFragmentActivity a = chat("qunMessage", "id", "3001", "sid", "g3001", "name", "外包交流群", "Member", "u2");
		waitForText(a, "欢迎大家加入");
		waitForText(a, "李经理");
		send(a, "大家好");
		waitForStored("gchat", "msg", json("大家好"));
		// u4's list for the group holds the new message, its quotes escaped as &quot; in the
		// reply.
		assertTrue(list("gchat_byGID3001_byIncrementu4").contains(json("大家好").replace("\"", "&quot;")));
		// u4 is given a token so that it can post as a second member.
		Server.store().find("user", "sid", "u4").put("token", "tok-u4");
		call("AMAPI/PostGroupChatMsg.aspx", "token", "tok-u4", "gsid", "3001", "field_2", json("收到"));
		waitForText(a, "收到");
		// The received group message is shown with its sender's name.
		waitForText(a, "赵老板");
		a.findViewById(R.id.iv_title_right).performClick();
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(QunPersonFragmentActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("3001", in.getSerializableExtra("qunID"));
		assertEquals("u2", in.getSerializableExtra("qunzhu"));
	}

	@Test
	public void myGroupsOpensAGroupAndDeletesOneWithItsChat() throws Exception {
		as("u2");
		MyQunFragmentActivity a = Robolectric.buildActivity(MyQunFragmentActivity.class).setup().get();
		waitForText(a, "外包交流群");
		row(a, R.id.content_view, 0).findViewById(R.id.ll_qun).performClick();
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals("qunMessage", in.getSerializableExtra("messagetype"));
		// Opening a group from my groups adds "ismyqun" = "ok", which the chat tab's groups do not
		// carry.
		assertEquals("ok", in.getSerializableExtra("ismyqun"));
		row(a, R.id.content_view, 0).findViewById(R.id.ll_delete).performClick();
		confirm();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "删除群成功！".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(0, count(a, R.id.content_view));
		assertNull(Server.store().find("chatgroup", "id", "3001"));
		// Deleting the group also removes its stored chat messages.
		assertTrue(Server.store().all("gchat").isEmpty());
	}

	@Test
	public void myGroupsLoadsEveryPageAfterAPullWhileLoading() throws Exception {
		as("u2");
		// The 32 added groups, with the seeded group 3001 that u2 also belongs to, make 33. That
		// gives pages of 16, 16 and 1.
		for (int i = 0; i < 32; i++) {
			Store.Rec g = new Store.Rec("chatgroup");
			g.put("id", String.valueOf(4000 + i));
			g.put("sid", "g" + (4000 + i));
			g.put("name", "项目群" + i);
			g.put("Member", "u2");
			Server.store().add(g);
		}
		final MyQunFragmentActivity a = Robolectric.buildActivity(MyQunFragmentActivity.class).setup().get();
		waitForCount(a, 16);
		// A load-more issued while one is still pending must not add a second page. The count goes
		// from 16 to 32 only, and the next load-more reaches 33.
		synchronized (Server.class) {
			a.onLoadMore(null);
			a.onLoadMore(null);
		}
		waitForCount(a, 32);
		a.onLoadMore(null);
		waitForCount(a, 33);
	}

	@Test
	public void createAGroupWithAPictureAndAContactThenGreetIt() throws Exception {
		as("u1");
		final QunFoundFragmentActivity first = Robolectric.buildActivity(QunFoundFragmentActivity.class).setup().get();
		File f = File.createTempFile("qun", ".jpeg");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		out.close();
		// The picked picture's path is carried as the image view's tag, so the tag is set directly
		// instead of going through a picker.
		first.findViewById(R.id.iv_imgload).setTag(f.getPath());
		((EditText) first.findViewById(R.id.edt_name)).setText("官网项目群");
		first.findViewById(R.id.tv_submit).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(first).peekNextStartedActivityForResult() != null;
			}
		});
		Intent step2 = shadowOf(first).getNextStartedActivityForResult().intent;
		final QunFoundSecondFragmentActivity second = Robolectric.buildActivity(QunFoundSecondFragmentActivity.class, step2).setup().get();
		((View) waitForText(second, "李经理").getParent()).performClick();
		second.findViewById(R.id.tv_submit).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return second.isFinishing();
			}
		});
		Store.Rec g = Server.store().find("chatgroup", "name", "官网项目群");
		// The creator u1 is stored as the group's "Member" value, and the group's picture is the
		// path of the upload.
		assertEquals("u1", g.val("Member"));
		assertEquals(Server.store().all("upload").get(0).val("path"), g.val("pic"));
		assertTrue(list("chtgmeber_byGID" + g.val("id")).contains("<sid>u2</sid>"));
		waitForStored("gchat", "msg", json("我新创建了一个群，大家来聊天吧！"));
		assertEquals(g.val("id"), Server.store().find("gchat", "msg", json("我新创建了一个群，大家来聊天吧！")).val("gid"));
		// The second step finishes with result code 6. Handing that result back to the first step
		// makes it finish too.
		assertEquals(6, shadowOf(second).getResultCode());
		shadowOf(first).receiveResult(step2, 6, shadowOf(second).getResultIntent());
		assertTrue(first.isFinishing());
	}

	@Test
	public void aGroupMadeWithNoContactsStillGetsItsGreeting() throws Exception {
		as("u1");
		HashMap<String, String> qun = new HashMap<String, String>();
		qun.put("opt", "add");
		qun.put("token", "tok-u1-private");
		// "qunObject" is the form the first step would pass on: "opt", "token" and the group's
		// name in field_1.
		qun.put("field_1", "独自一群");
		final QunFoundSecondFragmentActivity a = Robolectric.buildActivity(QunFoundSecondFragmentActivity.class,
				new Intent(app(), QunFoundSecondFragmentActivity.class).putExtra("qunObject", (Serializable) qun)).setup().get();
		a.findViewById(R.id.tv_submit).performClick();
		waitForStored("gchat", "msg", json("我新创建了一个群，大家来聊天吧！"));
		assertEquals(Server.store().find("chatgroup", "name", "独自一群").val("id"),
				Server.store().find("gchat", "msg", json("我新创建了一个群，大家来聊天吧！")).val("gid"));
	}

	@Test
	public void theOwnerRemovesAndAddsMembersButNotHimself() throws Exception {
		as("u2");
		final QunPersonFragmentActivity a = Robolectric.buildActivity(QunPersonFragmentActivity.class,
				new Intent(app(), QunPersonFragmentActivity.class).putExtra("qunID", "3001").putExtra("qunzhu", "u2")).setup().get();
		waitForText(a, "赵老板");
		// Row 0 is the owner himself. A long press there only toasts after the confirm, with no
		// request.
		row(a, R.id.gv_content_view, 0).findViewById(R.id.ll_person).performLongClick();
		confirm();
		assertEquals("怎么能踢自己呢~", ShadowToast.getTextOfLatestToast());
		View u1 = row(a, R.id.gv_content_view, 1);
		assertEquals("张小明", ((TextView) u1.findViewById(R.id.tv_person)).getText().toString());
		u1.findViewById(R.id.ll_person).performLongClick();
		confirm();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "删除群成员成功!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(list("chtgmeber_byGID3001").contains("<sid>u1</sid>"));
		a.findViewById(R.id.iv_title_right).performClick();
		// Adding members opens a picker for a result. The picker leaves out current members, as
		// the check on 赵老板 shows.
		Intent add = shadowOf(a).getNextStartedActivityForResult().intent;
		final AddQunPersonFragment b = Robolectric.buildActivity(AddQunPersonFragment.class, add).setup().get();
		((View) waitForText(b, "张小明").getParent()).performClick();
		assertNull(findText(b.getWindow().getDecorView(), "赵老板"));
		b.findViewById(R.id.tv_submit).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return b.isFinishing();
			}
		});
		assertEquals("添加群成员成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(list("chtgmeber_byGID3001").contains("<sid>u1</sid>"));
		// Result code 6 from the picker finishes the members screen.
		shadowOf(a).receiveResult(add, 6, shadowOf(b).getResultIntent());
		assertTrue(a.isFinishing());
	}

	@Test
	public void onlyTheOwnerManagesAGroup() throws Exception {
		as("u1");
		QunPersonFragmentActivity a = Robolectric.buildActivity(QunPersonFragmentActivity.class,
				new Intent(app(), QunPersonFragmentActivity.class).putExtra("qunID", "3001").putExtra("qunzhu", "u2")).setup().get();
		waitForText(a, "赵老板");
		// For a member who is not the owner, a long press on a member does nothing, and the add
		// button is hidden.
		assertFalse(row(a, R.id.gv_content_view, 2).findViewById(R.id.ll_person).isLongClickable());
		assertEquals(View.GONE, a.findViewById(R.id.iv_title_right).getVisibility());
	}

	@Test
	public void theServiceTellsOfNewMessagesAndStopsAtLogOutAsTheChatPollDoes() throws Exception {
		as("u1");
		MessageFragmentActivity a = chat(null, "usersid", "u2", "name", "李经理");
		waitForText(a, "您好，请问有什么具体需求？");
		call("AMAPI/PostChatSimple.aspx", "token", "tok-u2-company", "field_5", "u1", "field_10", json("在吗"));
		// u3 gets a token so that two different senders write to u1.
		Server.store().find("user", "sid", "u3").put("token", "tok-u3");
		call("AMAPI/PostChatSimple.aspx", "token", "tok-u3", "field_5", "u1", "field_10", json("报价收到了吗"));
		final ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The messages from u2 and u3 give exactly one notification.
				return shadowOf(nm).size() == 1;
			}
		});
		waitForText(a, "在吗");
		// Clearing the user stands for logging out. After this the service must stop itself, and
		// the chat poll must fetch nothing more.
		app().setUser(null);
		call("AMAPI/PostChatSimple.aspx", "token", "tok-u2-company", "field_5", "u1", "field_10", json("下线了吗"));
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service.get()).isStoppedBySelf();
			}
		});
		// The message sent after logout is never marked as received by u1.
		assertFalse(Server.store().find("chat", "content", json("下线了吗")).val("got").contains(",u1,"));
		assertEquals(null, findText(a.getWindow().getDecorView(), "下线了吗"));
	}
}
