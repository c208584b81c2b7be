/*
 * Robolectric tests of a company's page and the user flows reached from it: profile tabs, calling,
 * favourites, history, reporting and bookings, run for both a private user and a company user.
 * `logInAs` puts the role fields into the session. `details` and `loaded` open a page and wait
 * until its record has filled the layout. Started activities are not launched by Robolectric, so
 * `started` finds each intent and the test builds that screen itself. `row` finds a list row by
 * the text of its record, and `rec` and `post` check what reached the server replacement, through
 * its store or through a real HTTP request.
 */
package com.talranix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.fragmentactivity.CollectionFragmentActivity;
import com.talranix.fragmentactivity.DetailsFragmentActivity;
import com.talranix.fragmentactivity.FirstFragmentActivity;
import com.talranix.fragmentactivity.HistoryFragmentActivity;
import com.talranix.fragmentactivity.JubaoFragmentActivity;
import com.talranix.fragmentactivity.MyyuyueFragmentActivity;
import com.talranix.fragmentactivity.YuyueFragmentActivity;
import com.talranix.server.Server;
import com.talranix.server.Store;
import com.talranix.waibao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A company's page and what a user does with it: tabs, call, favourites, history, report, booking and my bookings. */
@RunWith(RobolectricTestRunner.class)
public class CompanyPageTest extends AppTestBase {
	/** Logged in as the user tab leaves it: the user's sid and role, and roleStr for a company user. */
	private static void logInAs(String token, String uid, String sid, String role, String roleStr) {
		// Role "1" is a private user and "2" a company in these tests. roleStr is set only for the
		// company user.
		logIn(token, uid);
		app().getUser_2().put("sid", sid);
		app().getUser_2().put("role", role);
		if (roleStr != null) {
			app().getUser_2().put("roleStr", roleStr);
		}
	}

	/** The company's page opened with a list row's id, sid and title, once its record has loaded. */
	private static DetailsFragmentActivity details(String id, String sid, String title) throws Exception {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("id", id);
		row.put("sid", sid);
		row.put("title", title);
		// The map carries the same keys a list row would pass under "company".
		return loaded(open(DetailsFragmentActivity.class, new Intent().putExtra("company", row)));
	}

	private static DetailsFragmentActivity loaded(final DetailsFragmentActivity d) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// `tv_address` appears in the layout only once the company's record has filled the
				// page, so its presence marks the load as done.
				return d.findViewById(R.id.tv_address) != null;
			}
		});
		return d;
	}

	/** The next activity the screen started, skipping others; with no component, the action names it. */
	private static Intent started(Activity a, String name) {
		// Each call drains the queue of started intents, throwing away those that don't match. An
		// intent skipped here can't be found by a later call. An intent with no component, such as
		// the dialer's, is matched by its action.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			if (name.equals(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName())) {
				return i;
			}
		}
		fail(name + " not started");
		return null;
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row of the screen's list whose record holds the text, scrolled into view. */
	private static View row(Activity a, final String text) throws Exception {
		final ListView l = (ListView) a.findViewById(R.id.content_view);
		final int[] p = { -1 };
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
					// Keeps the last position whose record holds the text as a value, so among
					// duplicates the last one wins.
					p[0] = ((Map<?, ?>) l.getAdapter().getItem(i)).containsValue(text) ? i : p[0];
				}
				return p[0] >= 0;
			}
		});
		l.setSelection(p[0]);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The child index is the position minus the first visible one. Example: position
				// 20 with position 18 first shown gives child 2. The wait lasts until the scrolled
				// row has been laid out with the text.
				View v = l.getChildAt(p[0] - l.getFirstVisiblePosition());
				return v != null && findText(v, text) != null;
			}
		});
		return l.getChildAt(p[0] - l.getFirstVisiblePosition());
	}

	private static Store.Rec rec(String tag, String field, String value) {
		// Returns null when no record matches; tests assert that a record is gone this way.
		return Server.store().find(tag, field, value);
	}

	/** A form POST straight to the replacement, as the app's threads send it; the reply's text. */
	private static String post(String path, String form) throws Exception {
		// Goes over real HTTP to the `ip` setting plus the path, as the app does, not through the
		// route map. The "\A" delimiter reads the whole reply as one token; an empty reply throws.
		HttpURLConnection c = (HttpURLConnection) new URL(app().getString(R.string.ip) + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		c.getOutputStream().write(form.getBytes("UTF-8"));
		InputStream in = c.getInputStream();
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void aCompanyOpenedFromTheHomeGridShowsProfileProductsCasesAndPlace() throws Exception {
		FirstFragmentActivity home = open(FirstFragmentActivity.class, null);
		View item = waitForText(home, "北京启航网络科技有限公司");
		// Climbs from the name view to the grid's direct child, so that the item click gets the
		// right position.
		while (!(item.getParent() instanceof GridView)) {
			item = (View) item.getParent();
		}
		GridView grid = (GridView) item.getParent();
		grid.performItemClick(item, grid.getPositionForView(item), 0);
		// The grid only records the intent, so the page is built from it here.
		DetailsFragmentActivity d = loaded(open(DetailsFragmentActivity.class, started(home, DetailsFragmentActivity.class.getName())));
		waitForText(d, "网站建设、APP开发、网站维护");
		waitForText(d, "联系人：李经理");
		waitForText(d, "电话：010-65001001");
		waitForText(d, "★★★");
		waitForText(d, "地址：北京市朝阳区建国路88号");
		d.findViewById(R.id.tv_2).performClick();
		waitForText(d, "企业官网建设");
		waitForText(d, "价格：3000 - 8000");
		waitForText(d, "安卓应用开发");
		// The products tab hides the profile and shows only this company's products. 小微企业代理记账
		// belongs to another company.
		assertNull(findText(d.getWindow().getDecorView(), "小微企业代理记账"));
		assertNull(findText(d.getWindow().getDecorView(), "联系人：李经理"));
		d.findViewById(R.id.tv_3).performClick();
		waitForText(d, "某连锁餐饮官网");
		waitForText(d, "社区团购小程序");
		d.findViewById(R.id.tv_4).performClick();
		waitForText(d, "经度：116.4600    纬度：39.9087");
	}

	@Test
	public void callingOpensTheDialerWithTheNumberOrSaysThereIsNone() throws Exception {
		DetailsFragmentActivity d = details("1001", "u2", "北京启航网络科技有限公司");
		d.findViewById(R.id.rl_call).performClick();
		assertEquals("tel:010-65001001", started(d, Intent.ACTION_DIAL).getData().toString());
		// With an empty phone, the call button toasts and starts nothing.
		rec("company", "id", "1003").put("linkphone", "");
		d = details("1003", "u4", "北京洁美家政服务中心");
		d.findViewById(R.id.rl_call).performClick();
		assertEquals("该商家未提供手机号！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void aPageThatNoLongerHoldsItsCompanySaysSo() throws Exception {
		// Stored files are keyed by path. Company 1099's record file holds an empty root, so the
		// page finds no company in it.
		Server.store().files.put("xml/Company/1099/index.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><root></root>".getBytes("UTF-8"));
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("id", "1099");
		open(DetailsFragmentActivity.class, new Intent().putExtra("company", row));
		waitForToast("数据异常");
	}

	@Test
	public void favouritesAreAddedOnceListedOpenedAndRemoved() throws Exception {
		logInAs("tok-u1-private", "13800000001", "u1", "1", null);
		DetailsFragmentActivity d = details("1001", "u2", "北京启航网络科技有限公司");
		d.findViewById(R.id.rl_more).performClick();
		d.findViewById(R.id.tv_shoucang).performClick();
		waitForToast("收藏成功!");
		// Favouriting the same company a second time is refused as already done.
		d.findViewById(R.id.tv_shoucang).performClick();
		waitForToast("已收藏!");
		final CollectionFragmentActivity coll = open(CollectionFragmentActivity.class, null);
		row(coll, "北京信达财务咨询有限公司");
		coll.onLoadMore(null);
		// Every favourite fits on the first page, so load-more reports that there is no more.
		waitForToast("没有更多数据了");
		// a refresh pulled while a load-more still waits for the server is refused and keeps the page count
		synchronized (Server.class) {
			coll.onLoadMore(null);
			coll.onRefresh(null);
		}
		waitForToast("没有更多数据了");
		// Clearing the toast makes the next wait see a fresh toast, proving that the page count
		// still says no more data after the refused refresh.
		ShadowToast.reset();
		coll.onLoadMore(null);
		waitForToast("没有更多数据了");
		row(coll, "北京启航网络科技有限公司").findViewById(R.id.rl_classlist).performClick();
		Intent open = started(coll, DetailsFragmentActivity.class.getName());
		assertEquals("1001", ((Map<?, ?>) open.getSerializableExtra("company")).get("id"));
		loaded(open(DetailsFragmentActivity.class, open));
		row(coll, "北京信达财务咨询有限公司").findViewById(R.id.qxshoucang_ll).performClick();
		confirm();
		waitForToast("取消收藏成功");
		// Cancelling removes the stored favourite, and the next refresh leaves one row.
		assertNull(rec("binder", "csid", "1002"));
		coll.onRefresh(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) coll.findViewById(R.id.content_view)).getAdapter().getCount() == 1;
			}
		});
		assertNull(findText(coll.getWindow().getDecorView(), "北京信达财务咨询有限公司"));
	}

	@Test
	public void historyListsTheOpenedCompaniesLatestFirstAndIsCleared() throws Exception {
		logInAs("tok-u1-private", "13800000001", "u1", "1", null);
		details("1001", "u2", "北京启航网络科技有限公司");
		details("1002", "u3", "北京信达财务咨询有限公司");
		final HistoryFragmentActivity hist = open(HistoryFragmentActivity.class, null);
		final ListView list = (ListView) hist.findViewById(R.id.content_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 2;
			}
		});
		// History is latest first: the page opened second comes first.
		assertEquals("北京信达财务咨询有限公司", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
		row(hist, "北京启航网络科技有限公司").findViewById(R.id.rl_classlist).performClick();
		assertEquals("1001", ((Map<?, ?>) started(hist, DetailsFragmentActivity.class.getName()).getSerializableExtra("company")).get("id"));
		hist.findViewById(R.id.iv_title_right).performClick();
		confirm();
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		// Reopening after the clear shows the empty toast, so the clear was kept and not only
		// shown.
		open(HistoryFragmentActivity.class, null);
		waitForToast("暂无数据！");
	}

	@Test
	public void aReportNeedsReasonDetailsAndPhoneThenIsKept() throws Exception {
		logInAs("tok-u1-private", "13800000001", "u1", "1", null);
		DetailsFragmentActivity d = details("1001", "u2", "北京启航网络科技有限公司");
		d.findViewById(R.id.rl_more).performClick();
		d.findViewById(R.id.tv_jubao).performClick();
		JubaoFragmentActivity j = open(JubaoFragmentActivity.class, started(d, JubaoFragmentActivity.class.getName()));
		String[] messages = { "请选择举报内容", "请填写补充说明", "请填写手机号码，以便我们可以及时联系你" };
		int[] fill = { R.id.tv_dianhuaxujia, R.id.edt_content, R.id.edt_phone };
		String[] text = { null, "电话打不通", "13900000000" };
		// Each round submits, expects the message for the first field still empty, then fills it:
		// the reason by tapping an option, the details and the phone by typing. The fourth submit
		// then goes through.
		for (int i = 0; i < 3; i++) {
			j.findViewById(R.id.tv_submit).performClick();
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
			if (text[i] == null) {
				j.findViewById(fill[i]).performClick();
			} else {
				((EditText) j.findViewById(fill[i])).setText(text[i]);
			}
		}
		j.findViewById(R.id.tv_submit).performClick();
		waitForToast("反馈成功，请等待审核");
		assertTrue(j.isFinishing());
		Store.Rec m = rec("cgmessage", "appid", "u2");
		// The stored message joins the chosen reason's label and the details. "appid" is the
		// company's sid.
		assertEquals("联系电话虚假电话打不通", m.val("message"));
		assertEquals("u1", m.val("userid"));
		assertEquals("13900000000", m.val("contact"));
	}

	@Test
	public void aBookingMadeFromTheCompanyPageWaitsForTheCompany() throws Exception {
		logInAs("tok-u1-private", "13800000001", "u1", "1", null);
		DetailsFragmentActivity d = details("1001", "u2", "北京启航网络科技有限公司");
		d.findViewById(R.id.rl_appointment).performClick();
		YuyueFragmentActivity y = open(YuyueFragmentActivity.class, started(d, YuyueFragmentActivity.class.getName()));
		y.findViewById(R.id.tv_submit).performClick();
		assertEquals("请填写预约说明~", ShadowToast.getTextOfLatestToast());
		((EditText) y.findViewById(R.id.edt_content)).setText("下周上门沟通官网需求");
		y.findViewById(R.id.tv_submit).performClick();
		waitForToast("预约成功!");
		assertTrue(y.isFinishing());
		Store.Rec a = rec("appointment", "desc", "下周上门沟通官网需求");
		assertEquals("u1", a.val("PromoterUid"));
		assertEquals("u2", a.val("TargetUid"));
		// A new booking is stored with status "0", from u1 to the company u2.
		assertEquals("0", a.val("status"));
	}

	@Test
	public void aUserSeesTheirBookingsRatesAnAcceptedOneAndDeletesAClosedOne() throws Exception {
		logInAs("tok-u1-private", "13800000001", "u1", "1", null);
		MyyuyueFragmentActivity my = open(MyyuyueFragmentActivity.class, new Intent().putExtra("role", 1));
		waitForText(my, "办公室开荒保洁");
		// The search bar stays hidden for a private user's bookings.
		assertEquals(View.GONE, my.findViewById(R.id.ll_search).getVisibility());
		View accepted = row(my, "安卓应用报价咨询");
		assertEquals("北京启航网络科技有限公司", ((TextView) accepted.findViewById(R.id.tv_name)).getText().toString());
		TextView rate = (TextView) accepted.findViewById(R.id.btn_2);
		assertEquals("完成/评价", rate.getText().toString());
		rate.performClick();
		// Choosing the dialog's second item stores comment "2" and shows 差评 on the row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		confirm();
		waitForToast("评价成功!");
		assertEquals("差评", ((TextView) accepted.findViewById(R.id.btn_1)).getText().toString());
		assertEquals("2", rec("appointment", "sid", "a2").val("comment"));
		row(my, "网站维护一年").findViewById(R.id.rl_yuyue).performLongClick();
		confirm();
		waitForToast("删除成功");
		assertEquals("1", rec("appointment", "sid", "a3").val("pdel"));
		// The user's delete only sets "pdel". The company's own list still holds the booking.
		assertTrue(post("AMAPI/DataListCenter.aspx", "pos=1&psize=16&AppType=appointment_byTargetUidu2_byStatus").contains("网站维护一年"));
	}

	@Test
	public void aCompanyFiltersItsBookingsAcceptsRefusesAndCannotDeleteAnOpenOne() throws Exception {
		logInAs("tok-u2-company", "13800000002", "u2", "2", "2");
		final MyyuyueFragmentActivity my = open(MyyuyueFragmentActivity.class, new Intent().putExtra("role", 2));
		waitForText(my, "网站维护一年");
		assertEquals("张小明", ((TextView) row(my, "网站维护一年").findViewById(R.id.tv_name)).getText().toString());
		// The third filter tab hides the closed booking 网站维护一年.
		my.findViewById(R.id.tv_3).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return findText(my.getWindow().getDecorView(), "网站维护一年") == null;
			}
		});
		row(my, "想做一个企业官网").findViewById(R.id.rl_yuyue).performLongClick();
		confirm();
		// A booking still open can't be deleted, and the refusal comes without a request.
		assertEquals("预约进行中，不可删除!", ShadowToast.getTextOfLatestToast());
		row(my, "想做一个企业官网").findViewById(R.id.btn_1).performClick();
		waitForToast("应约成功!");
		// Accepting stores status "1"; refusing stores "2" and the row reads 已拒绝.
		assertEquals("1", rec("appointment", "sid", "a1").val("status"));
		row(my, "网站改版咨询").findViewById(R.id.btn_2).performClick();
		waitForToast("拒绝应约成功!");
		assertEquals("已拒绝", ((TextView) row(my, "网站改版咨询").findViewById(R.id.btn_1)).getText().toString());
		assertEquals("2", rec("appointment", "sid", "a5").val("status"));
	}

	@Test
	public void aCompanyCannotBookAtAllNorItsOwnCompany() throws Exception {
		logInAs("tok-u2-company", "13800000002", "u2", "2", "2");
		DetailsFragmentActivity d = details("1002", "u3", "北京信达财务咨询有限公司");
		d.findViewById(R.id.rl_appointment).performClick();
		// With roleStr "2", the page refuses booking before opening the booking screen.
		assertEquals("商户不能预约~", ShadowToast.getTextOfLatestToast());
		// before the user tab marks the role (once the page's session check is done), the booking screen refuses the own company
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getUser_2().get("companyInfo") != null;
			}
		});
		// Once "companyInfo" is set, roleStr is removed so the page lets the booking screen open.
		// That screen then refuses the company's own page, sid u2.
		app().getUser_2().remove("roleStr");
		d = details("1001", "u2", "北京启航网络科技有限公司");
		d.findViewById(R.id.rl_appointment).performClick();
		YuyueFragmentActivity y = open(YuyueFragmentActivity.class, started(d, YuyueFragmentActivity.class.getName()));
		((EditText) y.findViewById(R.id.edt_content)).setText("自己预约自己");
		y.findViewById(R.id.tv_submit).performClick();
		assertEquals("不能预约自己啊~", ShadowToast.getTextOfLatestToast());
	}
}
