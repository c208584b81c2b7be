/*
 * Robolectric tests for finding companies: choosing a city and district, keyword search with
 * paging, category lists with filter tabs, the full category grid and the business type picker. A
 * location is injected through the amap.location system property and cleared after each test.
 * Screens are opened from the intents earlier screens started, and results are fed back by hand,
 * so each test follows a user's path while the in-process Server supplies data. Helpers wait for
 * an adapter to reach an exact row count before reading titles, which keeps asynchronous loads
 * from racing the assertions.
 */
package com.talranix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.fragmentactivity.BusinessTypeFragmentActivity;
import com.talranix.fragmentactivity.ChooseAreaFragmentActivity;
import com.talranix.fragmentactivity.ChooseCityFragmentActivity;
import com.talranix.fragmentactivity.ClassListFragmentActivity;
import com.talranix.fragmentactivity.DetailsFragmentActivity;
import com.talranix.fragmentactivity.FirstFragmentActivity;
import com.talranix.fragmentactivity.SearchListFragmentActivity;
import com.talranix.fragmentactivity.SelectedServiceClassFragmentActivity;
import com.talranix.server.Server;
import com.talranix.server.Store;
import com.talranix.utils.MyUtils;
import com.talranix.utils.SaveListObject;
import com.talranix.waibao.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding companies: city and district, keyword search, category lists with filters, all categories, business types. */
@RunWith(RobolectricTestRunner.class)
public class FindTest extends AppTestBase {
	@After
	public void noLocation() {
		// Clears the injected location so that a later test does not inherit it.
		System.clearProperty("amap.location");
	}

	private static <T extends Activity> T openStarted(Class<T> c, Intent intent) {
		// Checks that the intent targets the expected class before building the screen, so a wrong
		// navigation fails here rather than somewhere later.
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * Waits until the screen finishes, then returns the intent it passed to setResult, which may
	 * be null.
	 */
	private static Intent finished(final Activity a) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
		return shadowOf(a).getResultIntent();
	}

	/** The titles an adapter view shows, in order, once it holds n rows. */
	private static List<String> rows(final AdapterView<?> v, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The count goes through the unwrapped adapter, since a list with headers wraps
				// its adapter. The wait ends only at exactly n rows, so a count that overshoots n
				// keeps waiting.
				return v.getAdapter() != null && ((MyBaseAdapter) unwrap(v)).getCount() == n;
			}
		});
		List<String> titles = new ArrayList<String>();
		for (Map<String, Object> m : ((MyBaseAdapter) unwrap(v)).getData()) {
			// A row's label is its title, or its tag when it has no title key; a row with neither
			// yields the string null.
			titles.add(String.valueOf(m.containsKey("title") ? m.get("title") : m.get("tag")));
		}
		return titles;
	}

	private static Object unwrap(AdapterView<?> v) {
		// A HeaderViewListAdapter is unwrapped one level; any other adapter is returned as it is.
		return v.getAdapter() instanceof android.widget.HeaderViewListAdapter
				? ((android.widget.HeaderViewListAdapter) v.getAdapter()).getWrappedAdapter() : v.getAdapter();
	}

	private static void search(Activity a, String words) {
		// The home screen's search box has a different id from the search box on the other
		// screens.
		TextView box = (TextView) a.findViewById(a instanceof FirstFragmentActivity ? R.id.et_search : R.id.act_search);
		box.setText(words);
		// Firing IME_ACTION_SEARCH runs the box's editor action, as the keyboard's search key
		// would.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The home screen with the city chosen by its hot-city button. */
	private FirstFragmentActivity homeIn(String city) throws Exception {
		// On its first run, the home screen starts the city chooser at once. The test takes that
		// intent, taps the hot-city button showing city, and returns the chooser's result.
		ActivityController<FirstFragmentActivity> hc = Robolectric.buildActivity(FirstFragmentActivity.class).setup();
		FirstFragmentActivity home = hc.get();
		Intent toCity = shadowOf(home).getNextStartedActivity();
		ChooseCityFragmentActivity cc = openStarted(ChooseCityFragmentActivity.class, toCity);
		waitForText(cc, city).performClick();
		// The home screen is paused around receiveResult and resumed afterwards, the order of a
		// real return from another screen, so its resume code runs with the new city.
		hc.pause();
		shadowOf(home).receiveResult(toCity, Activity.RESULT_OK, finished(cc));
		hc.resume();
		return home;
	}

	/**
	 * Adds n companies with ids 90, 91, … and stars cycling 0 to 4, so i = 7 gets stars 2. All of
	 * them share the given area and category.
	 */
	private static void addCompanies(int n, String area, String cate) {
		for (int i = 0; i < n; i++) {
			Store.Rec c = new Store.Rec("company");
			c.put("id", "9" + i);
			c.put("sid", "t" + i);
			c.put("title", "测试公司" + i);
			c.put("area", area);
			c.put("cate", cate);
			c.put("stars", String.valueOf(i % 5));
			Server.store().add(c);
		}
	}

	@Test
	public void locatedCityComesBackToHomeIsKeptAndPromotedCompaniesFollow() throws Exception {
		System.setProperty("amap.location", "23.13,113.33,广东省,广州市,天河区");
		ActivityController<FirstFragmentActivity> hc = Robolectric.buildActivity(FirstFragmentActivity.class).setup();
		final FirstFragmentActivity home = hc.get();
		// The home screen's promoted company is on show before the city is changed, so its
		// disappearance later shows the list followed the new city.
		waitForText(home, "北京启航网络科技有限公司");
		Intent toCity = shadowOf(home).getNextStartedActivity();
		ChooseCityFragmentActivity cc = openStarted(ChooseCityFragmentActivity.class, toCity);
		// The list is loaded to its five rows and the located city is shown before the location
		// row is tapped.
		rows((ListView) cc.findViewById(R.id.lv_city), 5);
		waitForText(cc, "广州市");
		cc.findViewById(R.id.rl_location_city).performClick();
		Intent chosen = finished(cc);
		// The located city comes back as the area with id 440100.
		assertEquals("440100", ((Map<?, ?>) chosen.getSerializableExtra("area")).get("id"));
		hc.pause();
		shadowOf(home).receiveResult(toCity, Activity.RESULT_OK, chosen);
		hc.resume();
		assertEquals("广州", ((TextView) home.findViewById(R.id.tv_area)).getText().toString());
		waitForText(home, "广州印象设计印刷有限公司");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return findText(home.getWindow().getDecorView(), "北京启航网络科技有限公司") == null;
			}
		});
		// A fresh home screen reads the stored city, and because it has one, it starts no city
		// chooser.
		FirstFragmentActivity again = Robolectric.buildActivity(FirstFragmentActivity.class).setup().get();
		assertEquals("广州", ((TextView) again.findViewById(R.id.tv_area)).getText().toString());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void cityListIsInPinyinOrderWithHotCitiesLetterBarAndFilter() throws Exception {
		ChooseCityFragmentActivity cc = Robolectric.buildActivity(ChooseCityFragmentActivity.class).setup().get();
		ListView lv = (ListView) cc.findViewById(R.id.lv_city);
		// Rows follow pinyin order, not character order, with 中国 placed last.
		assertEquals(java.util.Arrays.asList("北京", "广州", "上海", "深圳", "中国"), rows(lv, 5));
		assertEquals("深圳", ((TextView) cc.findViewById(R.id.tv_city5)).getText().toString());
		View bar = cc.findViewById(R.id.sidebar);
		// The touch y is 18.5/27 of the bar's height, the middle of slot 18 of 27 equal slots when
		// counting from 0; the bar shows S for that slot.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 18.5f / 27, 0));
		assertEquals("S", ((TextView) cc.findViewById(R.id.tv_letter_dialog)).getText().toString());
		// sh matches the pinyin of two of the cities.
		search(cc, "sh");
		assertEquals(java.util.Arrays.asList("上海", "深圳"), rows(lv, 2));
		((TextView) cc.findViewById(R.id.act_search)).setText("");
		// Clearing the box brings back all five rows.
		rows(lv, 5);
		// a province that is no city of the list, and the whole country (no districts)
		System.setProperty("amap.location", "30.0,120.0,浙江省,杭州市,西湖区");
		// The first tap fetches the location and the second chooses it. A city not in the list
		// gives the sorry toast instead of a result.
		cc.findViewById(R.id.rl_location_city).performClick();
		waitForText(cc, "杭州市");
		cc.findViewById(R.id.rl_location_city).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("抱歉，我们的服务将尽快覆盖到此城市...", ShadowToast.getTextOfLatestToast());
		waitForText(cc, "中国").performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Choosing the whole country returns an empty area id.
		assertEquals("", ((Map<?, ?>) finished(cc).getSerializableExtra("area")).get("id"));
		// opened again, the list comes from the cache files and the box still suggests its cities
		ChooseCityFragmentActivity again = Robolectric.buildActivity(ChooseCityFragmentActivity.class).setup().get();
		rows((ListView) again.findViewById(R.id.lv_city), 5);
		// The suggestion adapter of the search box holds all five cities.
		assertEquals(5, ((AutoCompleteTextView) again.findViewById(R.id.act_search)).getAdapter().getCount());
	}

	/** The profile editor's two steps (its screen is another part's): a city, then one of its districts. */
	@Test
	public void cityWithDistrictsGoesOnToTheDistrictChooser() throws Exception {
		ChooseCityFragmentActivity cc = Robolectric.buildActivity(ChooseCityFragmentActivity.class).setup().get();
		rows((ListView) cc.findViewById(R.id.lv_city), 5);
		waitForText(cc, "上海").performClick();
		Intent toArea = new Intent(app(), ChooseAreaFragmentActivity.class).putExtra("city",
				finished(cc).getSerializableExtra("area")).putExtra("cityArea", "上海");
		ChooseAreaFragmentActivity ca = openStarted(ChooseAreaFragmentActivity.class, toArea);
		ListView lv = (ListView) ca.findViewById(R.id.lv_area);
		assertEquals(java.util.Arrays.asList("黄浦区", "徐汇区", "浦东新区"), rows(lv, 3));
		// Position 1 picks the second district.
		lv.performItemClick(null, 1, 1);
		Intent area = finished(ca);
		assertEquals("310104", ((Map<?, ?>) area.getSerializableExtra("area")).get("sid"));
		// cityArea joins the city and the district with a space.
		assertEquals("上海 徐汇区", area.getStringExtra("cityArea"));
	}

	@Test
	public void keywordSearchListsTheAreasMatchesAndOpensDetails() throws Exception {
		FirstFragmentActivity home = homeIn("上海");
		search(home, "翻译");
		SearchListFragmentActivity sl = openStarted(SearchListFragmentActivity.class, shadowOf(home).getNextStartedActivity());
		// Searching in Shanghai lists only the one matching company of that area.
		assertEquals(java.util.Arrays.asList("上海译通翻译有限公司"), rows((ListView) sl.findViewById(R.id.content_view), 1));
		waitForText(sl, "上海译通翻译有限公司");
		sl.findViewById(R.id.rl_classlist).performClick();
		Intent details = shadowOf(sl).getNextStartedActivity();
		assertEquals(DetailsFragmentActivity.class.getName(), details.getComponent().getClassName());
		// Tapping the row opens the details page for company 1004.
		assertEquals("1004", ((Map<?, ?>) details.getSerializableExtra("company")).get("id"));
	}

	@Test
	public void searchPagesBySixteenAndAnswersNoMoreEmptyWordsAndErrors() throws Exception {
		// Twenty added companies in one district fill pages of 16: the first load gives 16, the
		// next adds 4 to reach 20, and a third finds nothing more.
		addCompanies(20, "440305", "1101");
		FirstFragmentActivity home = homeIn("深圳");
		search(home, "");
		SearchListFragmentActivity sl = openStarted(SearchListFragmentActivity.class, shadowOf(home).getNextStartedActivity());
		ListView lv = (ListView) sl.findViewById(R.id.content_view);
		rows(lv, 16);
		sl.onLoadMore(null);
		rows(lv, 20);
		sl.onLoadMore(null);
		waitFor(toast("没有更多数据了"));
		Server.stop();
		sl.onLoadMore(null);
		// With the server stopped, a load shows the network error string instead.
		waitFor(toast(sl.getString(R.string.network_exception)));
		startServer();
		addCompanies(40, "440305", "1101");
		sl.onRefresh(null);
		rows(lv, 16);
		// the server holds the first request while the user pulls again
		synchronized (Server.class) {
			// Holding the Server class lock keeps the first request unanswered, so the second
			// onLoadMore comes while it is pending; the list still grows by only one page, to 32.
			sl.onLoadMore(null);
			sl.onLoadMore(null);
		}
		rows(lv, 32);
		sl.onLoadMore(null);
		rows(lv, 40);
		search(home, "无此公司");
		// The waiter is made before the screen opens, because its reset would otherwise erase a
		// toast shown while opening.
		Callable<Boolean> noMore = toast("没有更多数据了");
		SearchListFragmentActivity none = openStarted(SearchListFragmentActivity.class, shadowOf(home).getNextStartedActivity());
		waitFor(noMore);
		// A search with no match only shows the toast and never sets an adapter.
		assertNull(((ListView) none.findViewById(R.id.content_view)).getAdapter());
	}

	private static Callable<Boolean> toast(final String text) {
		// Resets the recorded toasts first, so the wait cannot pass on an older toast with the
		// same text.
		ShadowToast.reset();
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	@Test
	public void categoryTileListsItsCompaniesFilteredByDistrictRankAndWords() throws Exception {
		// Three companies in another district share category 1102 with the seeded company.
		addCompanies(3, "110108", "1102");
		FirstFragmentActivity home = homeIn("北京");
		((View) waitForText(home, "网站建设").getParent()).performClick();
		AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.contentview1);
		rows(grid, 4);
		grid.performItemClick(null, 0, 0);
		ClassListFragmentActivity cl = openStarted(ClassListFragmentActivity.class, shadowOf(home).getNextStartedActivity());
		ListView lv = (ListView) cl.findViewById(R.id.content_view);
		assertEquals(java.util.Arrays.asList("北京启航网络科技有限公司", "测试公司0", "测试公司1", "测试公司2"), rows(lv, 4));
		ListView regional = tab(cl, 0);
		// Item 4 of the region tab is the district of the added companies, so the seeded company
		// drops out.
		regional.performItemClick(null, 4, 4);
		assertEquals(java.util.Arrays.asList("测试公司0", "测试公司1", "测试公司2"), rows(lv, 3));
		// Item 1 of the second tab orders by stars from high to low: companies 2, 1 and 0 have
		// stars 2, 1 and 0.
		tab(cl, 1).performItemClick(null, 1, 1);
		assertEquals(java.util.Arrays.asList("测试公司2", "测试公司1", "测试公司0"), rows(lv, 3));
		// The words filter within the current district and order, and clearing them restores all
		// three rows.
		search(cl, "公司1");
		assertEquals(java.util.Arrays.asList("测试公司1"), rows(lv, 1));
		search(cl, "");
		rows(lv, 3);
	}

	@Test
	public void categoryListAskedAgainWhileLoadingKeepsItsPagesAndTakesTheNewFilter() throws Exception {
		addCompanies(40, "110108", "1102");
		homeIn("北京");
		// Opens the category list directly, with the area that homeIn cached under USER/user.
		ClassListFragmentActivity cl = openStarted(ClassListFragmentActivity.class, new Intent(app(), ClassListFragmentActivity.class)
				.putExtra("fwsid", "1102").putExtra("area", (java.io.Serializable) SaveListObject.getInstance()
						.openObject(MyUtils.getInstance().getCache(app(), "USER/user", "area", true))));
		ListView lv = (ListView) cl.findViewById(R.id.content_view);
		rows(lv, 16);
		// the server holds the first request while the user pulls again
		synchronized (Server.class) {
			cl.onLoadMore(null);
			cl.onLoadMore(null);
		}
		rows(lv, 32);
		cl.onLoadMore(null);
		// 41 is the 40 added companies plus the seeded company of that category.
		rows(lv, 41);
		// A filter chosen while a load is held starts again from its first page: 16 rows of the
		// district, none of them the seeded company.
		synchronized (Server.class) {
			cl.onLoadMore(null);
			tab(cl, 0).performItemClick(null, 4, 4);
		}
		assertTrue(!rows(lv, 16).contains("北京启航网络科技有限公司"));
	}

	/** Opens the filter tab and gives its list. */
	private static ListView tab(Activity a, int i) {
		((android.view.ViewGroup) a.findViewById(R.id.expandtab_view)).getChildAt(i).performClick();
		// The tab's list is the first child of the popup's FrameLayout; the latest popup is the
		// one this click opened.
		return (ListView) ((FrameLayout) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
	}

	@Test
	public void moreTileShowsAllCategoriesFilteredByPinyinAndOpensASubCategory() throws Exception {
		FirstFragmentActivity home = homeIn("上海");
		((View) waitForText(home, "更多").getParent()).performClick();
		SelectedServiceClassFragmentActivity ss = openStarted(SelectedServiceClassFragmentActivity.class,
				shadowOf(home).getNextStartedActivity());
		AdapterView<?> grid = (AdapterView<?>) ss.findViewById(R.id.gv_class);
		// The grid holds nine categories, and the pinyin fanyi narrows it to one.
		rows(grid, 9);
		search(ss, "fanyi");
		assertEquals(java.util.Arrays.asList("翻译服务"), rows(grid, 1));
		grid.performItemClick(null, 0, 0);
		// Tapping a category shows a list dialog of its subcategories, headed by the category
		// itself.
		ListView sub = dialogList();
		assertEquals(java.util.Arrays.asList("翻译服务", "英语翻译", "日语翻译"), rows(sub, 3));
		// The second row, 英语翻译, opens the list for that subcategory.
		sub.performItemClick(null, 1, 1);
		ClassListFragmentActivity cl = openStarted(ClassListFragmentActivity.class, shadowOf(ss).getNextStartedActivity());
		assertEquals(java.util.Arrays.asList("上海译通翻译有限公司"), rows((ListView) cl.findViewById(R.id.content_view), 1));
	}

	private static ListView dialogList() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return (ListView) shadowOf(d).getView();
	}

	@Test
	public void checkedSubCategoriesStayWithTheirRowsWhenTheListScrolls() throws Exception {
		// Builds a category text with 30 subcategories, 子类1 to 子类30, under ListObjs; the dialog
		// then has 31 rows counting the category row.
		String subs = "";
		for (int i = 1; i <= 30; i++) {
			subs += (i > 1 ? "," : "") + "{\"tag\":\"子类" + i + "\",\"sid\":\"" + i + "\"}";
		}
		HashMap<String, Object> cate = new HashMap<String, Object>();
		cate.put("id", "99");
		cate.put("title", "大类");
		cate.put("text", "{\"ListObjs\":[" + subs + "]}");
		ArrayList<Map<String, Object>> catalogue = new ArrayList<Map<String, Object>>();
		catalogue.add(cate);
		SelectedServiceClassFragmentActivity ss = openStarted(SelectedServiceClassFragmentActivity.class,
				new Intent(app(), SelectedServiceClassFragmentActivity.class).putExtra("class", catalogue).putExtra("ID", 3));
		AdapterView<?> grid = (AdapterView<?>) ss.findViewById(R.id.gv_class);
		rows(grid, 1);
		grid.performItemClick(null, 0, 0);
		ListView sub = dialogList();
		rows(sub, 31);
		// The row at position 1 is checked before any scrolling.
		sub.performItemClick(sub.getChildAt(1), 1, 1);
		for (int at : new int[] { 30, 10 }) {
			// Scrolling to the end and back to row 10 makes the list reuse its row views.
			sub.setSelection(at);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		int shown = sub.getChildCount();
		for (int i = 0; i < shown; i++) {
			// Every visible row is then checked. If the checks followed the reused views rather
			// than the rows, the early check would be lost or counted twice.
			sub.performItemClick(sub.getChildAt(i), sub.getFirstVisiblePosition() + i, 0);
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The result lists one more type than the visible rows: the row checked before scrolling.
		assertEquals(shown + 1, finished(ss).getStringExtra("msg").split(",").length);
	}

	/** The profile editor (another part's screen) hands the catalogue it loaded, as the home screen cached it. */
	@Test
	public void businessTypePickerReturnsTheCheckedTypes() throws Exception {
		homeIn("北京");
		// This is the catalogue that homeIn cached under configure/ServiceLib, passed as the
		// profile editor would pass it.
		Intent toTypes = new Intent(app(), BusinessTypeFragmentActivity.class).putExtra("data", (java.io.Serializable) SaveListObject
				.getInstance().openObject(MyUtils.getInstance().getCache(app(), "configure/ServiceLib", "1", true)));
		final BusinessTypeFragmentActivity bt = openStarted(BusinessTypeFragmentActivity.class, toTypes);
		// tv_fuwu becomes clickable once the picker has its data.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bt.findViewById(R.id.tv_fuwu).isClickable();
			}
		});
		bt.findViewById(R.id.tv_fuwu).performClick();
		Intent toSs = shadowOf(bt).getNextStartedActivity();
		SelectedServiceClassFragmentActivity ss = openStarted(SelectedServiceClassFragmentActivity.class, toSs);
		AdapterView<?> grid = (AdapterView<?>) ss.findViewById(R.id.gv_class);
		rows(grid, 8);
		grid.performItemClick(null, 1, 1);
		ListView sub = dialogList();
		rows(sub, 3);
		// Row 1 is tapped twice and row 2 once, so only row 2 stays checked and the result names a
		// single type.
		sub.performItemClick(sub.getChildAt(1), 1, 1);
		sub.performItemClick(sub.getChildAt(2), 2, 2);
		sub.performItemClick(sub.getChildAt(1), 1, 1);
		// Row 1 still shows a sized left drawable after being unchecked.
		assertTrue(((TextView) sub.getChildAt(1)).getCompoundDrawables()[0].getBounds().width() > 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(bt).receiveResult(toSs, Activity.RESULT_OK, finished(ss));
		Intent types = finished(bt);
		assertEquals("同城货运", types.getStringExtra("msg"));
		// The tag map carries the sid of that single checked type.
		assertEquals("2202", ((Map<?, ?>) types.getSerializableExtra("tag")).get("sid"));
	}
}
