/*
 * Shows one company's details in four switchable tabs and offers actions on it: call, chat, book a
 * service, and a pop-up panel to share, favorite or report. init takes the company map from the
 * intent, and for a logged-in user stamps it with the current time and stores it in a per-user
 * history file. getData shows a progress dialog and starts a fetch; handlerMessage then replaces
 * the company with the fetched record, adds the first tab and dismisses the dialog. Actions that
 * need an account send a guest to the login screen, and the share SDK reports its result back
 * through the IUiListener methods.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseShareFragmentActivity;
import com.talranix.fragment.details.CaseFragment2;
import com.talranix.fragment.details.DetailsFragment0;
import com.talranix.fragment.details.DetailsMapFragment3;
import com.talranix.fragment.details.MainBusinessFragment1;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.utils.SaveListObject;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DetailsFragmentActivity extends BaseShareFragmentActivity implements IUiListener {

	private DetailsFragment0 detailsFragment;
	private MainBusinessFragment1 mainBusinessFragment;
	private CaseFragment2 caseFragment;
	private DetailsMapFragment3 mapFragment;
	/**
	 * The tab fragment now on screen. It stays null until the first successful fetch, so tab
	 * clicks before then do nothing in addOrShowFragment.
	 */
	private Fragment oldFragment;
	private MyTitleBar mtb_title;/* 标题栏 */
	private TextView tv_1, tv_2, tv_3, tv_4;/* 按钮 */
	private TextView tv_phone_number;/* 用电话拨号 */
	private RelativeLayout rl_call;/* 拨号布局 */
	private RelativeLayout rl_liaotian;/* 与服务商聊天布局 */
	private RelativeLayout rl_appointment;/* 预约服务 */
	private RelativeLayout rl_more;/* 更多按钮 */
	private TextView tv_share;
	private TextView tv_shoucang;
	private TextView tv_jubao;
	private LinearLayout ll_pop;
	private LinearLayout ll_pop1;
	private GridView menuGrid;
	private String[] menu_name_array = new String[] { "分享", "收藏", "举报" };
	int[] menu_image_array = { R.drawable.menu_search, R.drawable.menu_filemanager, R.drawable.menu_downmanager };
	private ProgressDialog pd;
	private GetDataThread getDataThread;
	/**
	 * Starts as the "company" intent extra and is replaced by the first fetched "userinf" entry;
	 * the click handlers read it without null checks, and getCompany exposes the current map.
	 */
	private Map<String, Object> company;
	private Map<String, Object> user;
	private File historyFile;
	/**
	 * History entries keyed by company sid, loaded from and written back to the current user's
	 * cache file.
	 */
	private Map<String, Map<String, Object>> historyMap;

	public Map<String, Object> getCompany() {
		return company;
	}

	public void setCompany(Map<String, Object> company) {
		this.company = company;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_more:
			// The one animation field is reloaded before each start, so the overlay ll_pop and the
			// panel ll_pop1 each run their own animation.
			animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_alpha_0_1_200);
			ll_pop.setVisibility(View.VISIBLE);
			ll_pop.startAnimation(animation);
			animation = AnimationUtils.loadAnimation(getApplicationContext(),
			        R.anim.show_botoom_dialog_anim);
			ll_pop1.setVisibility(View.VISIBLE);
			ll_pop1.startAnimation(animation);
			break;
		case R.id.tv_1:
			setTextBackground(tv_1);
			// A new transaction is begun on every click, but addOrShowFragment commits it only
			// when the tab actually changes.
			addOrShowFragment(getSupportFragmentManager().beginTransaction(), detailsFragment);
			break;
		case R.id.tv_2:
			setTextBackground(tv_2);
			addOrShowFragment(getSupportFragmentManager().beginTransaction(), mainBusinessFragment);
			break;
		case R.id.tv_3:
			setTextBackground(tv_3);
			addOrShowFragment(getSupportFragmentManager().beginTransaction(), caseFragment);
			break;
		case R.id.tv_4:
			setTextBackground(tv_4);
			addOrShowFragment(getSupportFragmentManager().beginTransaction(), mapFragment);
			break;
		case R.id.rl_call:// 拨号
			// An empty phone value gives a toast instead of dialing.
			String phoneStr = getParse().isNull(company.get("linkphone"));
			if (phoneStr.equals("") || phoneStr == null) {
				utils.showToast(getApplicationContext(), "该商家未提供手机号！");
			} else {
				startPhone(phoneStr);// 拨打电话
			}
			break;
		case R.id.rl_liaotian:
			// 与服务商聊天
			if (isLogin()) {
				user = ((MyApplication) getApplication()).getUser_2();
				// Chatting is refused when the company sid equals the logged-in user's sid; the
				// break leaves the switch before any intent is built.
				if (getParse().isNull(company.get("sid")).equals(getParse().isNull(user.get("sid")))) {
					utils.showToast(getApplicationContext(), "自己不能跟自己聊天~");
					break;
				}
				Intent intent = new Intent(getApplicationContext(), MessageFragmentActivity.class);
				Bundle bundle = new Bundle();
				// 与此人对话
				bundle.putSerializable("message", (Serializable) company);
				bundle.putSerializable("messagetype", "messagetype");
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				utils.showToast(getApplicationContext(), "您还没有登录！");
				Intent intent = new Intent(getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_appointment:// 预约服务
			if (isLogin()) {
				user = ((MyApplication) getApplication()).getUser_2();
				// Booking is refused when the user's "roleStr" and "role" values match, with the
				// toast shown and no screen opened.
				if (getParse().isNull(user.get("roleStr")).equals(getParse().isNull(user.get("role")))) {
					utils.showToast(getApplicationContext(), "商户不能预约~");
					break;
				}
				Intent yy = new Intent(getApplicationContext(), YuyueFragmentActivity.class);
				Bundle bundle = new Bundle();
				// 商家信息
				bundle.putSerializable("company", (Serializable) company);
				yy.putExtras(bundle);
				// The booking screen gets the whole company map and is started for a result with
				// request code 5000.
				startActivityForResult(yy, 5000);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				utils.showToast(getApplicationContext(), "您还没有登录！");
				Intent intent = new Intent(getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.ll_pop:
			dismissPop();
			break;
		case R.id.tv_share:// 分享
			if (isLogin()) {
				String content = "联系人:" + getParse().isNull(company.get("linkman")) + "\n电话："
				        + getParse().isNull(company.get("linkphone")) + "\n地址："
				        + getParse().isNull(company.get("address"));
				// The share logo URL is the "ip" string resource plus the company's "license"
				// value; passing this as the listener routes the outcome to onComplete, onCancel
				// or onError.
				showShareDialog(getLogo(getString(R.string.ip)
				        + getParse().isNull(company.get("license"))), getParse().isNull(
				        company.get("title")), content, getString(R.string.down_address), this);
			} else {
				utils.showToast(getApplicationContext(), "您还没有登录！");
				Intent intent = new Intent(getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			// ll_pop is hidden at once, without the exit animation dismissPop plays, whether or
			// not the user is logged in.
			ll_pop.setVisibility(View.GONE);
			break;
		case R.id.tv_shoucang:// 收藏
			if (isLogin()) {
				user = ((MyApplication) getApplication()).getUser_2();
				Map<String, String> m = new HashMap<String, String>();
				// Favorite request: the user sid goes in field_5 and the company csid in field_6;
				// the reply arrives as 16385, or 39321 on timeout.
				m.put("cmd", "adit");
				m.put("rid", "0");
				m.put("field_3", "1");
				m.put("field_5", getParse().isNull(user.get("sid")));
				m.put("field_6", getParse().isNull(company.get("csid")));
				new PostDataThread("CAPool/UpdUABinder.aspx", m, handler, 16385, 39321).start();
			} else {
				Intent intent = new Intent(getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
				utils.showToast(getApplicationContext(), "您还没有登录！");
			}
			ll_pop.setVisibility(View.GONE);
			break;
		case R.id.tv_jubao:// 举报
			if (isLogin()) {
				Intent intent = new Intent(getApplicationContext(), JubaoFragmentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("company", (Serializable) company);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				Intent intent = new Intent(getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
				utils.showToast(getApplicationContext(), "您还没有登录！");
			}
			ll_pop.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {
		Map<String, Map<String, Object>> map;
		switch (msg.what) {
		case 16384:// 获取数据成功
			map = (Map<String, Map<String, Object>>) msg.obj;
			// The map passed in the intent is replaced by the first "userinf" entry. A reply
			// without one (a company no longer kept) adds no tab.
			ArrayList<Map<String, Object>> userinf = Resolve.getInstance().getList(map, "userinf");
			if (userinf == null || userinf.size() == 0) {
				utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
				break;
			}
			// The intent map is dropped here, so later actions use the fetched record. The first
			// tab is added directly because addOrShowFragment does nothing while oldFragment is
			// null.
			company = userinf.get(0);
			oldFragment = detailsFragment;
			getSupportFragmentManager().beginTransaction().add(R.id.fl_content_view, detailsFragment)
			        .commit();
			setTextBackground(tv_1);
			break;
		case 16385:// 收藏结果
			Map<String, Map<String, Object>> sc = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(sc, "result");
			if (resultList != null && resultList.size() > 0) {
				// A "200" code toasts success and any other code toasts "already favorited"; an
				// empty or missing result list shows no toast.
				if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
					utils.showToast(getApplicationContext(), "收藏成功!");
				} else {
					utils.showToast(getApplicationContext(), "已收藏!");
				}
			}
			break;
		case 39321:// 请求超时
			utils.showToast(getApplicationContext(), "请求超时!");
			break;
		default:
			break;
		}
		// Runs after every message, including unmatched ones, so the loading dialog never outlives
		// a reply.
		pd.dismiss();
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_details);
		// The intent must carry this extra, since setViewData and the history step use it straight
		// away.
		company = (Map<String, Object>) getIntent().getSerializableExtra("company");
		detailsFragment = new DetailsFragment0();
		mainBusinessFragment = new MainBusinessFragment1();
		caseFragment = new CaseFragment2();
		mapFragment = new DetailsMapFragment3();
		user = ((MyApplication) getApplication()).getUser_2();
		pd = new ProgressDialog(this);
		if (isLogin()) {
			// The history file name ends with the user sid, so each account keeps its own list.
			historyFile = utils.getCache(getApplicationContext(), "USER/user/userHistory", "userHistory"
			        + getParse().isNull(user.get("sid")), true);
			historyMap = (Map<String, Map<String, Object>>) SaveListObject.getInstance().openObject(
			        historyFile);
			if (historyMap == null) {
				historyMap = new HashMap<String, Map<String, Object>>();
			}
			// Because entries are keyed by company sid, visiting the same company twice overwrites
			// its entry with a newer time instead of adding a second one; a missing "sid" would
			// throw here.
			company.put("time", System.currentTimeMillis());
			historyMap.put(company.get("sid").toString(), company);
			SaveListObject.getInstance().saveObject(historyFile, historyMap);
		}
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		tv_1 = (TextView) findViewById(R.id.tv_1);
		tv_2 = (TextView) findViewById(R.id.tv_2);
		tv_3 = (TextView) findViewById(R.id.tv_3);
		tv_4 = (TextView) findViewById(R.id.tv_4);
		rl_call = (RelativeLayout) findViewById(R.id.rl_call);
		tv_phone_number = (TextView) findViewById(R.id.tv_phone_number);
		rl_liaotian = (RelativeLayout) findViewById(R.id.rl_liaotian);
		rl_appointment = (RelativeLayout) findViewById(R.id.rl_appointment);
		rl_more = (RelativeLayout) findViewById(R.id.rl_more);
		ll_pop = (LinearLayout) findViewById(R.id.ll_pop);
		ll_pop1 = (LinearLayout) findViewById(R.id.ll_pop1);
		tv_share = (TextView) findViewById(R.id.tv_share);
		tv_shoucang = (TextView) findViewById(R.id.tv_shoucang);
		tv_jubao = (TextView) findViewById(R.id.tv_jubao);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getParse().isNull(company.get("title")));
		mtb_title.setTopHeight(statusBarHeight);
	}

	@Override
	protected void initEvent() {
		tv_1.setOnClickListener(this);
		tv_2.setOnClickListener(this);
		tv_3.setOnClickListener(this);
		tv_4.setOnClickListener(this);
		tv_share.setOnClickListener(this);
		tv_shoucang.setOnClickListener(this);
		tv_jubao.setOnClickListener(this);
		ll_pop.setOnClickListener(this);
		rl_call.setOnClickListener(this);
		rl_liaotian.setOnClickListener(this);
		rl_appointment.setOnClickListener(this);
		rl_more.setOnClickListener(this);
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
	}

	@Override
	protected void getData() {
		// An already visible dialog is dismissed first, so calling this again just restarts the
		// loading message.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		pd.setMessage("正在加载数据，请稍后...");
		pd.show();
		getDataDetails();
	}

	private void getDataDetails() {
		// For a company id of 42 the request path is "xml/Company/42/index.xml"; the two codes
		// match the success and timeout cases in handlerMessage.
		String url = "xml/Company/" + getParse().isNull(company.get("id")) + "/index.xml";
		getDataThread = new GetDataThread(getApplicationContext(), url, handler,
		        16384, 39321, -1);
		getDataThread.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// 重写物理返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open pop-up panel and only finishes the screen when no panel is
			// shown; any other key goes to the superclass.
			if (ll_pop.getVisibility() == View.VISIBLE) {
				dismissPop();
			} else {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	// 切换添加或显示fragment
	private void addOrShowFragment(FragmentTransaction transaction, Fragment fragment) {
		// Nothing happens when no tab is shown yet or the same tab is clicked again. On a
		// fragment's first visit it is added, and later visits only hide and show, so each tab
		// keeps its state. For example, tab 1 then 3 adds caseFragment and hides detailsFragment,
		// and going back to 1 just shows detailsFragment again.
		if (oldFragment != null && oldFragment != fragment) {
			if (!fragment.isAdded()) { // 如果当前fragment未被添加，则添加到Fragment管理器中
				transaction.hide(oldFragment).add(R.id.fl_content_view, fragment).commit();
			} else {
				transaction.hide(oldFragment).show(fragment).commit();
			}
			oldFragment = fragment;
		}
	}

	// 设置按钮点击背景
	private void setTextBackground(TextView tv) {
		// All four tabs are reset before the chosen one is highlighted, so only one underline
		// shows at a time.
		tv_1.setBackgroundResource(R.drawable.bt_general);
		tv_2.setBackgroundResource(R.drawable.bt_general);
		tv_3.setBackgroundResource(R.drawable.bt_general);
		tv_4.setBackgroundResource(R.drawable.bt_general);
		tv.setBackgroundResource(R.drawable.main_color_underline_img);
	}

	/**
	 * Closes in two stages: the panel animates out first, and when that ends the overlay fades.
	 * clearAnimation comes before each GONE so the finished animation does not keep drawing the
	 * view.
	 */
	private void dismissPop() {
		animation = AnimationUtils.loadAnimation(getApplicationContext(),
		        R.anim.dismiss_bottom_dialog_anim);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ll_pop1.clearAnimation();
				ll_pop1.setVisibility(View.GONE);

				Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(),
				        R.anim.my_alpha_1_0_200);
				animation2.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						ll_pop.clearAnimation();
						ll_pop.setVisibility(View.GONE);
					}
				});
				ll_pop.startAnimation(animation2);
			}
		});
		ll_pop1.startAnimation(animation);
	}

	@Override
	public void onCancel() {
		utils.showToast(getApplicationContext(), "用户取消操作");
	}

	@Override
	public void onComplete(Object value) {
		// The SDK reply is parsed as JSON, and only a "ret" of "0" counts as success; a null reply
		// or any other ret shows the unknown-error toast.
		if (value != null) {
			Map<String, Object> map = getParse().parseMap(
			        Resolve.getInstance().json(value.toString()));
			if (getParse().isNull(map.get("ret")).equals("0")) {
				utils.showToast(getApplicationContext(), "分享成功");
				return;
			}
		}
		utils.showToast(getApplicationContext(), "未知错误");
	}

	@Override
	public void onError(UiError error) {
		// Uses the SDK's error message when there is one, otherwise the generic text.
		utils.showToast(getApplicationContext(), error != null && error.errorMessage != null ? error.errorMessage : "未知错误");
	}
}
