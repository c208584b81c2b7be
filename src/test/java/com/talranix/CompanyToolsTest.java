/*
 * Robolectric tests that drive the company user's screens against an in-process Server, whose
 * Store the tests read and change directly to check what was saved. Shared helpers log in the
 * company user and wait for its company, pick a picture through the image dialog and the album
 * result, choose a row from a list dialog, and read grid cells as joined text. Each test opens a
 * screen, acts through clicks and typed text, and feeds activity results back by hand with
 * receiveResult. It then asserts on toasts, started intents and store records. Server calls answer
 * asynchronously, so most checks go through waitFor.
 */
package com.talranix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.dialog.AddImageDialog;
import com.talranix.fragment.details.CaseFragment2;
import com.talranix.fragment.details.MainBusinessFragment1;
import com.talranix.fragmentactivity.AnliFabuFragmentActivity;
import com.talranix.fragmentactivity.AnliManagerFragmentActivity;
import com.talranix.fragmentactivity.BuyTuiGuangFragmentActivity;
import com.talranix.fragmentactivity.DetailsFragmentActivity;
import com.talranix.fragmentactivity.MyTuiGuangWeiFragmentActivity;
import com.talranix.fragmentactivity.PayFragmentActivity;
import com.talranix.fragmentactivity.UpdateCompanyInfoFragmentActivity;
import com.talranix.fragmentactivity.UpdateStoreFragmentActivity;
import com.talranix.fragmentactivity.ZhuyingFabuFragmentActivity;
import com.talranix.fragmentactivity.ZhuyingManagerFragmentActivity;
import com.talranix.server.Server;
import com.talranix.server.Store;
import com.talranix.waibao.R;
import com.talranix.waibao.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A company user's tools: the profile, the store level, promotion slots, cases and products. */
@RunWith(RobolectricTestRunner.class)
public class CompanyToolsTest extends AppTestBase {

	/** Logs in the company user u2 and lets the session check fetch its company. */
	private static void logInCompany() throws Exception {
		// Logging in alone does not fill companyInfo. Building the promotion-slot screen runs the
		// session check, and the wait blocks until the app's user map holds companyInfo, so later
		// screens can read the company.
		logIn("tok-u2-company", "13800000002");
		Robolectric.buildActivity(MyTuiGuangWeiFragmentActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app().getUser_2().get("companyInfo") != null;
			}
		});
	}

	/**
	 * Reads the seeded company 1001 straight from the server's store, so assertions see what the
	 * server saved rather than what a screen shows.
	 */
	private static Store.Rec company() {
		return Server.store().find("company", "id", "1001");
	}

	/** The next activity the screen started of that class (others started before it are skipped). */
	private static Intent started(Activity a, Class<?> c) {
		// Each getNextStartedActivity call removes one intent from the queue. Intents of other
		// classes before the match, and intents with no component, are therefore used up and lost
		// to later calls.
		for (Intent in; (in = shadowOf(a).getNextStartedActivity()) != null;) {
			if (in.getComponent() != null && c.getName().equals(in.getComponent().getClassName())) {
				return in;
			}
		}
		// fail throws, so the return below exists only to meet Java's rule that the method must
		// return a value.
		fail("not started: " + c.getSimpleName());
		return null;
	}

	/** Waits for the screen to start another one. */
	private static Intent waitStarted(final Activity a) throws Exception {
		// A one-element array lets the anonymous Callable pass the intent out, since it can only
		// capture final locals.
		final Intent[] in = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls and consumes the next started intent; the first non-null one ends the
				// wait, whatever class it targets.
				in[0] = shadowOf(a).getNextStartedActivity();
				return in[0] != null;
			}
		});
		return in[0];
	}

	/** Taps the picture, chooses the album in the dialog and hands back one picture file. */
	private static void pickPicture(Activity a, int imageId) throws Exception {
		// The wait makes sure an AddImageDialog is showing before its album row is tapped;
		// otherwise getLatestDialog could still return an older dialog.
		a.findViewById(imageId).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AddImageDialog && d.isShowing();
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_in_the_to_xiangce).performClick();
		// The album request's intent is kept so the result below is matched to that exact request.
		Intent album = started(a, com.talranix.fragmentactivity.AddImgFragmentActivity01.class);
		// A few fixed bytes go into a temp file, so the screen receives a real, readable path
		// rather than a made-up one.
		File f = File.createTempFile("pic", ".jpeg");
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
		out.close();
		Map<String, Object> photo = new HashMap<String, Object>();
		photo.put("imagePath", f.getPath());
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(photo);
		// Hands the pick back as the album screen does: RESULT_OK with a selectedList of maps
		// keyed by imagePath, here holding one picture.
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("selectedList", list));
	}

	/** Taps the row view and chooses the line reading label in the list dialog it shows, once its data is there. */
	private static void choose(final Activity a, final int rowId, final String label) throws Exception {
		// The whole tap-and-look is retried inside waitFor because the dialog's rows may depend on
		// a server answer that has not arrived. Each failed try dismisses its dialog so the next
		// tap opens a fresh one.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				a.findViewById(rowId).performClick();
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// The content view counts only while the dialog is showing, and anything other
				// than a ListView is treated as no rows yet.
				View v = d == null || !d.isShowing() ? null : shadowOf(d).getView();
				ListView lv = v instanceof ListView ? (ListView) v : null;
				for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
					View row = lv.getAdapter().getView(i, null, lv);
					// Rows are taken to be bare TextViews. The first whose text equals label
					// exactly is clicked, with its index passed as both position and id.
					if (label.equals(((TextView) row).getText().toString())) {
						lv.performItemClick(row, i, i);
						return true;
					}
				}
				if (d != null) {
					d.dismiss();
				}
				return false;
			}
		});
	}

	/** The texts of the grid's cells (title, price, description). */
	private static String cells(final GridView gv) {
		// Each cell becomes title|price|description plus a newline, so a part like "X|" matches a
		// field that ends in X. A grid whose adapter is still null yields an empty string.
		StringBuilder b = new StringBuilder();
		for (int i = 0; gv.getAdapter() != null && i < gv.getAdapter().getCount(); i++) {
			View cell = gv.getAdapter().getView(i, null, gv);
			b.append(((TextView) cell.findViewById(R.id.tv_zy)).getText()).append('|')
					.append(((TextView) cell.findViewById(R.id.tv_price)).getText()).append('|')
					.append(((TextView) cell.findViewById(R.id.tv_content)).getText()).append('\n');
		}
		return b.toString();
	}

	/**
	 * Waits until the joined cell text contains part when present is true, or no longer contains
	 * it when false. For example, waiting for a deleted title with false ends once no cell shows
	 * it.
	 */
	private static void waitCells(final GridView gv, final String part, final boolean present) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cells(gv).contains(part) == present;
			}
		});
	}

	/** The company page's tab (cases or products) as DetailsFragmentActivity hosts it, for company 1001. */
	private static GridView companyPageTab(android.support.v4.app.Fragment tab) {
		// A minimal company map holding only id and sid is enough for the details page to load
		// company 1001's tabs.
		Map<String, Object> co = new HashMap<String, Object>();
		co.put("id", "1001");
		co.put("sid", "u2");
		DetailsFragmentActivity page = open(DetailsFragmentActivity.class,
				new Intent().putExtra("company", (Serializable) co));
		// The tab is added to the page's content frame and the transaction is run at once. Without
		// executePendingTransactions, getView below would still be null.
		page.getSupportFragmentManager().beginTransaction().add(R.id.fl_content_view, tab).commit();
		page.getSupportFragmentManager().executePendingTransactions();
		return (GridView) tab.getView().findViewById(R.id.gv_content_view);
	}

	/** Chooses the region 上海 徐汇区 on the profile screen, as the city and area choosers hand it back. */
	private static void chooseXuhui(UpdateCompanyInfoFragmentActivity ui) {
		// Tapping the address row starts the city chooser, and the city result leads on to the
		// area chooser. Each request is found with started, so each result goes to its own
		// request.
		ui.findViewById(R.id.tv_address).performClick();
		Map<String, Object> city = new HashMap<String, Object>();
		// The city map is keyed by id and title and the area map by sid and tag, matching the keys
		// each chooser returns.
		city.put("id", "310000");
		city.put("title", "上海");
		shadowOf(ui).receiveResult(started(ui, com.talranix.fragmentactivity.ChooseCityFragmentActivity.class),
				Activity.RESULT_OK, new Intent().putExtra("isSelect", true).putExtra("area", (Serializable) city));
		Map<String, Object> area = new HashMap<String, Object>();
		area.put("sid", "310104");
		area.put("tag", "徐汇区");
		shadowOf(ui).receiveResult(started(ui, com.talranix.fragmentactivity.ChooseAreaFragmentActivity.class),
				Activity.RESULT_OK, new Intent().putExtra("area", (Serializable) area).putExtra("cityArea", "上海 徐汇区"));
	}

	@Test
	public void profileSavedWithANewLicenceOpensTheCompanyPage() throws Exception {
		logInCompany();
		UpdateCompanyInfoFragmentActivity ui = open(UpdateCompanyInfoFragmentActivity.class, new Intent());
		assertEquals("北京启航网络科技有限公司", ((EditText) ui.findViewById(R.id.et_company_name)).getText().toString());
		// Waiting for the load toast keeps the typing below from racing the screen's own fill of
		// the fields from the server.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "加载成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		type(ui, R.id.et_company_name, "上海启航网络科技有限公司");
		type(ui, R.id.et_detailed_address, "漕溪北路20号");
		chooseXuhui(ui);
		ui.findViewById(R.id.tv_business_type).performClick();
		Map<String, Object> types = new HashMap<String, Object>();
		// The business type result carries the display text in msg and a tag map whose sid joins
		// two type ids with $. That exact string is what the store later holds as cate.
		types.put("sid", "1801$1701");
		shadowOf(ui).receiveResult(started(ui, com.talranix.fragmentactivity.BusinessTypeFragmentActivity.class),
				Activity.RESULT_OK, new Intent().putExtra("msg", "英语翻译,合同审查").putExtra("tag", (Serializable) types));
		// Picking a new licence makes the save upload a file, so license below names a file the
		// store actually holds.
		pickPicture(ui, R.id.iv_post_business_license);
		ui.findViewById(R.id.tv_determine).performClick();
		// Saving finishes the screen; only after that are the toast and the started details page
		// checked.
		waitForFinish(ui);
		assertEquals("恭喜！公司资料更新成功", ShadowToast.getTextOfLatestToast());
		Intent page = started(ui, DetailsFragmentActivity.class);
		Map<?, ?> shown = (Map<?, ?>) page.getSerializableExtra("company");
		assertEquals("上海启航网络科技有限公司", shown.get("title"));
		// The details page receives the saved title and the region text exactly as the area
		// chooser returned it.
		assertEquals("上海 徐汇区", shown.get("areaname"));
		Store.Rec c = company();
		assertEquals("1801$1701", c.val("cate"));
		assertTrue(c.val("address").contains("漕溪北路20号"));
		// Only the latitude's leading digits are asserted, so the check holds whatever exact point
		// the new address is placed at.
		assertTrue(c.val("lat").startsWith("31."));
		// adimg keeps its stored path even though the profile was saved with a new licence.
		assertEquals("pic/co/1001_ad.png", c.val("adimg"));
		assertNotNull(Server.store().file(c.val("license")));
	}

	@Test
	public void profileSavedWithTheStoredPicturesPlacesTheNewAddress() throws Exception {
		logInCompany();
		UpdateCompanyInfoFragmentActivity ui = open(UpdateCompanyInfoFragmentActivity.class, new Intent());
		waitForToast("加载成功");
		type(ui, R.id.et_detailed_address, "漕溪北路20号");
		chooseXuhui(ui);
		ui.findViewById(R.id.tv_determine).performClick();
		waitForFinish(ui);
		Store.Rec c = company();
		// With no picture picked, the stored license path is kept. The saved address is the region
		// parts and the detail joined without spaces: 上海 + 徐汇区 + 漕溪北路20号.
		assertEquals("上海徐汇区漕溪北路20号", c.val("address"));
		assertTrue(c.val("lat").startsWith("31.1"));
		assertEquals("pic/co/1001_license.png", c.val("license"));
	}

	@Test
	public void profileNamesTheFirstMissingField() throws Exception {
		logInCompany();
		UpdateCompanyInfoFragmentActivity ui = open(UpdateCompanyInfoFragmentActivity.class, new Intent());
		// Each row holds a field, the text to type and the toast expected. Only the first failing
		// field is reported, so each row leaves every other field valid. The address appears
		// twice: once empty, and once with text that lacks the road-and-number pattern.
		Object[][] fields = { { R.id.et_company_name, "", "请输入公司名称" }, { R.id.et_contact_person, "", "请输入联系人" },
				{ R.id.et_phone, "", "请输入电话号码" }, { R.id.et_detailed_address, "", "请输入详细地址" },
				{ R.id.et_detailed_address, "建国门外", "详细地址必须包含：xxx路xxx号" },
				{ R.id.et_scope_of_business, "", "请输入经营范围" }, { R.id.et_description, "", "请输入描述" } };
		for (Object[] f : fields) {
			// The old text is saved and typed back after each try, so exactly one field is wrong
			// on every save.
			String was = ((EditText) ui.findViewById((Integer) f[0])).getText().toString();
			type(ui, (Integer) f[0], (String) f[1]);
			ui.findViewById(R.id.tv_determine).performClick();
			assertEquals(f[2], ShadowToast.getTextOfLatestToast());
			type(ui, (Integer) f[0], was);
		}
		((TextView) ui.findViewById(R.id.tv_business_type)).setText("");
		// The business type row is a TextView filled by a chooser, so it is cleared directly
		// instead of typed into.
		ui.findViewById(R.id.tv_determine).performClick();
		assertEquals("该业务类型无效", ShadowToast.getTextOfLatestToast());
		// None of the refused saves reached the store, so the title is still the seeded one.
		assertEquals("北京启航网络科技有限公司", company().val("title"));
	}

	@Test
	public void payingForALevelLeavesAnUnpaidOrderAndTheLevelAsItWas() throws Exception {
		logInCompany();
		UpdateStoreFragmentActivity store = open(UpdateStoreFragmentActivity.class, new Intent());
		// The seeded company starts at level 3, shown as 三级商家.
		assertEquals("三级商家", ((TextView) store.findViewById(R.id.tv_commpanylv)).getText().toString());
		store.findViewById(R.id.tv_determine).performClick();
		// Confirming before a time period is chosen is refused before anything else is checked.
		assertEquals("请选择套餐时间", ShadowToast.getTextOfLatestToast());
		choose(store, R.id.rl_time_limit, "3个月");
		choose(store, R.id.rl_package_rating, "五级商家");
		// The price appears only once both choices are made; 3个月 with 五级商家 comes to 300元.
		waitForText(store, "300元");
		store.findViewById(R.id.tv_zhifubao_pay).performClick();
		store.findViewById(R.id.tv_determine).performClick();
		// Confirming creates an order on the server before the pay screen starts, so the store's
		// first order is the one the intent names.
		Intent pay = waitStarted(store);
		assertEquals(PayFragmentActivity.class.getName(), pay.getComponent().getClassName());
		Store.Rec order = Server.store().all("order").get(0);
		assertEquals(order.val("odid"), pay.getStringExtra("odid"));
		assertEquals("300", pay.getStringExtra("price"));
		assertEquals("3个月，五级商家", pay.getStringExtra("title"));
		assertEquals("300", order.val("amount"));

		PayFragmentActivity payScreen = open(PayFragmentActivity.class, pay);
		payScreen.findViewById(R.id.tv_pay).performClick();
		// Idling the main looper runs what the pay tap posted; after that, the answer screen's
		// start can be found.
		shadowOf(Looper.getMainLooper()).idle();
		WXPayEntryActivity answer = open(WXPayEntryActivity.class, started(payScreen, WXPayEntryActivity.class));
		// The answer screen reports the failure and finishes itself. The order stays unpaid, and
		// level, level name and deadline keep their seeded values.
		assertEquals("支付失败，订单未支付", ShadowToast.getTextOfLatestToast());
		assertTrue(answer.isFinishing());
		assertEquals("unpaid", order.val("state"));
		assertEquals("3", company().val("level"));
		assertEquals("三级商家", company().val("curMebrNameNum"));
		assertEquals("2026/12/31 23:59:59", company().val("curMebrDeadline"));
	}

	@Test
	public void exchangingPointsRaisesTheLevelAndTakesThePoints() throws Exception {
		// The company is reset to level 0 with no level name before login, so the exchange tab
		// offers the lowest grade.
		company().put("level", "0");
		company().put("curMebrNameNum", "");
		// the server lists the grades as 5, 1, 3, 7: the lowest is offered all the same
		List<Store.Rec> grades = Server.store().all("level").get(0).kids;
		// remove(2) followed by add(0, …) moves the third grade to the front of the record's own
		// kids list, in place.
		grades.add(0, grades.remove(2));
		logInCompany();
		UpdateStoreFragmentActivity store = open(UpdateStoreFragmentActivity.class, new Intent());
		store.findViewById(R.id.tv_integral_exchange).performClick();
		// The screen states the 500-point threshold, then the grade and the period it will grant.
		waitForText(store, "积分达到500即可免费兑换升级");
		waitForText(store, "一级商家");
		waitForText(store, "1个月");
		clickExchange(store);
		waitForFinish(store);
		assertEquals("恭喜！兑换成功", ShadowToast.getTextOfLatestToast());
		// The exchange takes the 500 points named on the screen, leaving 360 in the server's user
		// record.
		assertEquals("360", Server.store().find("user", "sid", "u2").val("integral"));
		assertEquals("1", company().val("level"));
		assertEquals("一级商家", company().val("curMebrNameNum"));
		// The deadline no longer matches its seeded value, so the exchange set a new period.
		assertFalse("2026/12/31 23:59:59".equals(company().val("curMebrDeadline")));
	}

	/** Taps 确定 of the exchange tab (the pay tab has its own). */
	private static void clickExchange(UpdateStoreFragmentActivity store) {
		// Both tabs contain a tv_determine view. Searching inside the ExchangeStoreFragment's own
		// view avoids the pay tab's button, which store.findViewById might return first.
		for (android.support.v4.app.Fragment f : store.getSupportFragmentManager().getFragments()) {
			if (f instanceof com.talranix.fragment.updatestore.ExchangeStoreFragment) {
				f.getView().findViewById(R.id.tv_determine).performClick();
			}
		}
	}

	@Test
	public void tooFewPointsAreRefusedByTheServerAndByTheScreen() throws Exception {
		logInCompany();
		UpdateStoreFragmentActivity store = open(UpdateStoreFragmentActivity.class, new Intent());
		store.findViewById(R.id.tv_integral_exchange).performClick();
		waitForText(store, "一级商家");
		// points spent elsewhere since the screen learnt them: the server refuses
		Server.store().find("user", "sid", "u2").put("integral", "100");
		// The app's cached points are raised to 860, so the screen's own check passes and the
		// request reaches the server. The server then refuses with its own message.
		app().getUser_2().put("integral", "860");
		clickExchange(store);
		waitForToast("您的积分不足，兑换失败");
		// With the cached points at 100, the screen refuses on its own with a different toast and
		// stays open.
		app().getUser_2().put("integral", "100");
		clickExchange(store);
		assertEquals("抱歉！您的积分不足", ShadowToast.getTextOfLatestToast());
		assertFalse(store.isFinishing());
		// Neither refusal spent points or changed the level.
		assertEquals("100", Server.store().find("user", "sid", "u2").val("integral"));
		assertEquals("3", company().val("level"));
	}

	@Test
	public void buyingASlotLeavesAnUnpaidOrderAndMySlotAsItWas() throws Exception {
		logInCompany();
		MyTuiGuangWeiFragmentActivity mine = open(MyTuiGuangWeiFragmentActivity.class, new Intent());
		// The current slot's deadline appears once the slot list has loaded.
		waitForText(mine, "2026/12/31 23:59:59");
		mine.findViewById(R.id.tv_buy).performClick();
		BuyTuiGuangFragmentActivity buy = open(BuyTuiGuangFragmentActivity.class, started(mine, BuyTuiGuangFragmentActivity.class));
		buy.findViewById(R.id.tv_determine).performClick();
		assertEquals("请选择推广位时间", ShadowToast.getTextOfLatestToast());
		choose(buy, R.id.rl_time_limit, "3个月");
		// Three months of slot are shown as 280.0元; the order below stores the amount as 280.
		waitForText(buy, "280.0元");
		buy.findViewById(R.id.tv_weixin_pay).performClick();
		buy.findViewById(R.id.tv_determine).performClick();
		// waitStarted takes whatever screen starts next; the class is checked on the line after.
		Intent pay = waitStarted(buy);
		assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(4, pay.getIntExtra("ID", 0));
		Store.Rec order = Server.store().all("order").get(0);
		assertEquals("AD", order.val("p"));
		assertEquals("280", order.val("amount"));
		WXPayEntryActivity payScreen = open(WXPayEntryActivity.class, pay);
		waitForText(payScreen, "待支付");
		payScreen.findViewById(R.id.tv_pay).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		open(WXPayEntryActivity.class, started(payScreen, WXPayEntryActivity.class));
		assertEquals("支付失败，订单未支付", ShadowToast.getTextOfLatestToast());
		assertEquals("unpaid", order.val("state"));
		// There is still one slot record, so the failed payment added no slot. A freshly opened
		// slot screen also still shows the seeded deadline.
		assertEquals(1, Server.store().all("slot").size());
		waitForText(open(MyTuiGuangWeiFragmentActivity.class, new Intent()), "2026/12/31 23:59:59");
	}

	@Test
	public void casesArePublishedEditedAndDeletedAndTheCompanyPageFollows() throws Exception {
		logInCompany();
		AnliManagerFragmentActivity manager = open(AnliManagerFragmentActivity.class, new Intent());
		GridView grid = (GridView) manager.findViewById(R.id.gv_content_view);
		// The seeded case must be in the grid before the add button is used, so the new case lands
		// after it.
		waitCells(grid, "某连锁餐饮官网", true);
		manager.findViewById(R.id.iv_title_right).performClick();
		Intent add = started(manager, AnliFabuFragmentActivity.class);
		AnliFabuFragmentActivity fabu = open(AnliFabuFragmentActivity.class, add);
		type(fabu, R.id.edt_name, "物流公司调度系统");
		fabu.findViewById(R.id.tv_submit).performClick();
		// Submitting checks the description before the picture, and each missing item is refused
		// with its own toast.
		assertEquals("请输入描述", ShadowToast.getTextOfLatestToast());
		type(fabu, R.id.edt_content, "车辆与订单实时调度。");
		fabu.findViewById(R.id.tv_submit).performClick();
		assertEquals("请选择一张图片", ShadowToast.getTextOfLatestToast());
		pickPicture(fabu, R.id.iv_imgload);
		fabu.findViewById(R.id.tv_submit).performClick();
		waitForFinish(fabu);
		assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
		// The manager learns of the new case only through the result fed back here, using the
		// result code the publish screen set.
		shadowOf(manager).receiveResult(add, shadowOf(fabu).getResultCode(), null);
		waitCells(grid, "物流公司调度系统|", true);
		Store.Rec made = Server.store().find("ecase", "title", "物流公司调度系统");
		// This count lets the edit below prove it updated the record rather than adding a new one.
		int cases = Server.store().all("ecase").size();
		assertNotNull(Server.store().file(made.val("img")));

		// edit without a new picture: the stored picture stays
		View cell = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
		cell.findViewById(R.id.img_yw).performClick();
		Intent edit = started(manager, AnliFabuFragmentActivity.class);
		fabu = open(AnliFabuFragmentActivity.class, edit);
		assertEquals("物流公司调度系统", ((EditText) fabu.findViewById(R.id.edt_name)).getText().toString());
		type(fabu, R.id.edt_name, "冷链物流调度系统");
		fabu.findViewById(R.id.tv_submit).performClick();
		waitForFinish(fabu);
		shadowOf(manager).receiveResult(edit, Activity.RESULT_OK, null);
		waitCells(grid, "冷链物流调度系统|", true);
		// Still the same number of cases after the edit, so the record was changed in place.
		assertEquals(cases, Server.store().all("ecase").size());

		// The company page's case tab reads the same store, so it already shows the edited title.
		GridView page = companyPageTab(new CaseFragment2());
		waitCells(page, "冷链物流调度系统|", true);
		grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.tv_delete).performClick();
		// Deleting asks for confirmation, and only the positive button sends the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功！");
		waitCells(grid, "冷链物流调度系统", false);
		waitCells(grid, "某连锁餐饮官网", true);
		// The tab is built again so that it loads the case list after the delete.
		page = companyPageTab(new CaseFragment2());
		waitCells(page, "某连锁餐饮官网", true);
		assertFalse(cells(page).contains("冷链物流调度系统"));
	}

	@Test
	public void productsArePublishedWithAPriceRangeEditedAndDeleted() throws Exception {
		logInCompany();
		ZhuyingManagerFragmentActivity manager = open(ZhuyingManagerFragmentActivity.class, new Intent());
		GridView grid = (GridView) manager.findViewById(R.id.gv_content_view);
		waitCells(grid, "企业官网建设|价格：3000 - 8000|", true);
		manager.findViewById(R.id.iv_title_right).performClick();
		Intent add = started(manager, ZhuyingFabuFragmentActivity.class);
		ZhuyingFabuFragmentActivity fabu = open(ZhuyingFabuFragmentActivity.class, add);
		type(fabu, R.id.edt_name, "小程序开发");
		// A low price above the high price is refused first, before the missing picture is even
		// checked.
		type(fabu, R.id.edt_lowprice, "900");
		type(fabu, R.id.edt_highprice, "800");
		type(fabu, R.id.edt_content, "微信小程序定制。");
		fabu.findViewById(R.id.tv_submit).performClick();
		assertEquals("最大值应该大于最小值", ShadowToast.getTextOfLatestToast());
		type(fabu, R.id.edt_highprice, "9000");
		pickPicture(fabu, R.id.iv_imgload);
		fabu.findViewById(R.id.tv_submit).performClick();
		waitForFinish(fabu);
		assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
		shadowOf(manager).receiveResult(add, Activity.RESULT_OK, null);
		// A cell shows the range as 价格：low - high, here 900 - 9000, followed by the description.
		waitCells(grid, "小程序开发|价格：900 - 9000|微信小程序定制。", true);

		View cell = grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
		cell.findViewById(R.id.img_yw).performClick();
		Intent edit = started(manager, ZhuyingFabuFragmentActivity.class);
		fabu = open(ZhuyingFabuFragmentActivity.class, edit);
		// The edit screen is filled from the cell's record, so the low price reads back as it was
		// typed.
		assertEquals("900", ((EditText) fabu.findViewById(R.id.edt_lowprice)).getText().toString());
		type(fabu, R.id.edt_lowprice, "1500");
		fabu.findViewById(R.id.tv_submit).performClick();
		waitForFinish(fabu);
		shadowOf(manager).receiveResult(edit, Activity.RESULT_OK, null);
		// Changing only the low price keeps the high price, giving 1500 - 9000.
		waitCells(grid, "小程序开发|价格：1500 - 9000|", true);

		grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.tv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功！");
		waitCells(grid, "小程序开发", false);
		// After the delete, the company page's product tab still lists the seeded product but not
		// the deleted one.
		GridView page = companyPageTab(new MainBusinessFragment1());
		waitCells(page, "企业官网建设|价格：3000 - 8000|", true);
		assertFalse(cells(page).contains("小程序开发"));
	}

	@Test
	public void othersRecordsCannotBeChanged() throws Exception {
		// The private user u1 submits an edit of case e1. The intent supplies the row, and the
		// isbianji extra puts the screen into edit mode.
		logIn("tok-u1-private", "13800000001");
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("id", "e1");
		row.put("title", "某连锁餐饮官网");
		row.put("img", "pic/case/e1.png");
		row.put("desc", "x");
		AnliFabuFragmentActivity fabu = open(AnliFabuFragmentActivity.class,
				new Intent().putExtra("anli", (Serializable) row).putExtra("isbianji", "isbianji"));
		type(fabu, R.id.edt_name, "改名");
		fabu.findViewById(R.id.tv_submit).performClick();
		// The server refuses with 记录不存在, the screen stays open, and the stored title is unchanged.
		waitForToast("记录不存在");
		assertFalse(fabu.isFinishing());
		assertEquals("某连锁餐饮官网", Server.store().find("ecase", "id", "e1").val("title"));
	}

	@Test
	public void aCaseOrProductEditThatCannotReachTheServerClosesItsProgressDialog() throws Exception {
		// Only logIn is called here: nothing has to load from the server before it is stopped.
		logIn("tok-u2-company", "13800000002");
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("id", "e1");
		row.put("title", "某连锁餐饮官网");
		AnliFabuFragmentActivity fabu = open(AnliFabuFragmentActivity.class,
				new Intent().putExtra("anli", (Serializable) row).putExtra("isbianji", "isbianji"));
		type(fabu, R.id.edt_content, "x");
		// The same map is reused for the product screen, now with the product's id and prices
		// written with three decimals.
		row.put("id", "p1");
		row.put("pricemin", "1.000");
		row.put("pricemax", "2.000");
		ZhuyingFabuFragmentActivity product = open(ZhuyingFabuFragmentActivity.class,
				new Intent().putExtra("zhuying", (Serializable) row).putExtra("isbianji", "isbianji"));
		type(product, R.id.edt_content, "x");
		// With the server stopped, every submit fails. Each loop waits for the progress dialog
		// that the submit showed to close again, and the screen must stay open.
		Server.stop();
		for (Activity screen : new Activity[] { fabu, product }) {
			screen.findViewById(R.id.tv_submit).performClick();
			// The latest dialog right after the click is taken to be this submit's progress
			// dialog.
			final Dialog progress = ShadowDialog.getLatestDialog();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !progress.isShowing();
				}
			});
			assertFalse(screen.isFinishing());
		}
	}
}
