/*
 * Runs the app's main screen, where three bottom tabs switch a home, a chat and a user fragment
 * inside one container and animate the header widgets to match. On every resume, configuration is
 * requested from MyApplication and arrives in onGetConfigure. That method reads the cached service
 * list or starts a download on a background thread, then posts the results through the handler.
 * handlerMessage caches the data, hands it to the fragments and closes the progress dialogs. The
 * chosen area is loaded from cache, replaced by ChooseCityFragmentActivity results and sent along
 * with searches. A finished share, or a pending flag in SingleCaseInterface, sends an AddPoint
 * request whose reply is shown in a dialog that can retry.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseShareFragmentActivity;
import com.talranix.contants.OnClickListenerDialog;
import com.talranix.contants.OnGetConfigure;
import com.talranix.contants.SingleCaseInterface;
import com.talranix.dialog.ShowBuilderDialog;
import com.talranix.fragment.first.ChatFragment;
import com.talranix.fragment.first.HomePagerFragment;
import com.talranix.fragment.first.UserFragment;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.CrashHandler;
import com.talranix.utils.Resolve;
import com.talranix.utils.SaveListObject;
import com.talranix.utils.TwoQuit;
import com.talranix.waibao.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FirstFragmentActivity extends BaseShareFragmentActivity implements OnGetConfigure, OnClickListenerDialog, IUiListener{
					
	/**
	 * The fragments are created once in init and then reused; addOrShowFragment hides and shows
	 * them instead of recreating them.
	 */
	private HomePagerFragment homePagerFragment;
	private ChatFragment chatFragment;
	private UserFragment userFragment;
	/**
	 * Holds the fragment now showing in framelayout0. setViewData sets it to homePagerFragment,
	 * and addOrShowFragment does nothing while it is null.
	 */
	private Fragment currentFragment;
	private RelativeLayout rl_home_left,rl_home_right,rl_home,rl_liaotian,rl_yonghu;
	private TextView tv_home,tv_liaotian,tv_yonghu,tv_title;
	private ImageView iv_home,iv_liaotian,iv_yonghu;
	/**
	 * Retry dialog for configuration and download failures; its determine callback loads the
	 * configuration again.
	 */
	private ShowBuilderDialog dialog;
	/**
	 * Shown from init until a handler message or a configuration error callback dismisses it.
	 */
	private ProgressDialog pd;
	/**
	 * Cache file name for the service list, taken from the ServiceLib item's date in
	 * onGetConfigure; handlerMessage uses it again when it saves downloaded data.
	 */
	private String fileName;
	/**
	 * Shared flag holder whose sendOK flag tells onResume to send one AddPoint request; init
	 * clears the flag.
	 */
	private SingleCaseInterface singleCaseInterface;
	private View view_top;
	private TextView tv_area;
	/**
	 * The selected area map. Its title fills tv_area, and the whole map is put into search
	 * intents.
	 */
	private Map<String, Object> area; 
	private EditText et_search;
	private RelativeLayout rl_search;
	/**
	 * Overlay views shown while the keyboard is open; a tap on any of them hides them and the
	 * keyboard.
	 */
	private View view2,view3,view4;
	
	private View view5;
	/**
	 * ll_pop is the share panel's backdrop, and ll_zhuanfa_pop is the content that animates in and
	 * out.
	 */
	private LinearLayout ll_pop,ll_zhuanfa_pop,ll_pyq,ll_wx_hy,ll_qq_hy;
	private TwoQuit twoQuit;
	/**
	 * Logo file used by all three share buttons; it is set each time the right header button opens
	 * the panel.
	 */
	private File logoFile;
	/**
	 * Non-cancelable progress dialog shown while an AddPoint request is running.
	 */
	private ProgressDialog getJFProgressDialog;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view2:
		case R.id.view3:
		case R.id.view4:
			view2.setVisibility(View.GONE);
			view3.setVisibility(View.GONE);
			view4.setVisibility(View.GONE);
			utils.setKeyBoardGone(getApplicationContext(), et_search);
			break;
		case R.id.rl_yonghu:
		case R.id.iv_yonghu:
			setTextColor(tv_yonghu);
			setImage(iv_yonghu);
			addOrShowFragment(getSupportFragmentManager().beginTransaction(),
					userFragment);
			break;
			case R.id.rl_liaotian:
			case R.id.iv_liaotian:
				// The chat tab needs a login. Without one, LoginFragmentActivity starts with
				// request code 1, the same code the city chooser uses in onActivityResult.
				if(isLogin()){
					setTextColor(tv_liaotian);
					setImage(iv_liaotian);
					addOrShowFragment(getSupportFragmentManager().beginTransaction(),
							chatFragment);
				}else{
					utils.showToast(getApplicationContext(), "请登录！");
					startActivityForResult(new Intent(getApplicationContext(), LoginFragmentActivity.class), 1);
				}
			break;
			case R.id.ll_pop:
				dismissPop();
				break;
		case R.id.rl_home_left:
			Intent intent = new Intent(getApplicationContext(),
					ChooseCityFragmentActivity.class);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.rl_home_right:
			// The panel opens only when getLogo returns a file, so the share buttons can only be
			// reached with logoFile set.
			logoFile = getLogo(null);
			if (logoFile != null) {
				ll_pop.setVisibility(View.VISIBLE);
				ll_zhuanfa_pop.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
						R.anim.popshow_anim));
			}else {
				utils.showToast(getApplicationContext(), "获取LOGO图片失败！");
			}
			break;
		case R.id.rl_home:
		case R.id.iv_home:
			setTextColor(tv_home);
			setImage(iv_home);
			addOrShowFragment(getSupportFragmentManager().beginTransaction(),
					homePagerFragment);
			break;
		case R.id.ll_pyq:
			// The last argument is the only difference between this button and the next one.
			sendWXPathImage(logoFile, getString(R.string.app_name), "一个帮企业工商户做实事的网站", getString(R.string.down_address), getIWXAPI(), true);
			dismissPop();
			break;
		case R.id.ll_wx_hy:
			sendWXPathImage(logoFile, getString(R.string.app_name), "一个帮企业工商户做实事的网站", getString(R.string.down_address), getIWXAPI(), false);
			dismissPop();
			break;
		case R.id.ll_qq_hy:
			// This activity is passed as the listener, so the share result comes back through
			// onComplete, onError or onCancel.
			sendQQShare(getString(R.string.app_name), "一个帮企业工商户做实事的网站", getString(R.string.down_address), logoFile.getPath() , this);
			dismissPop();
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

	/**
	 * Handles results that the worker threads and onGetConfigure post. Whatever the message, both
	 * progress dialogs are then closed, so every message ends the loading state.
	 */
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		// Reply to AddPoint. Codes 200 and 400 each get a fixed message and only a confirm button.
		// Any other code goes to showGetJFDialog with the server's msg, which adds a retry button.
		case 16385:
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
					showGetJFDialog(200, "恭喜！积分领取成功");
				}else if ("400".equals(getParse().isNull(resultList.get(0).get("code")))) {
					showGetJFDialog(400, "您今天已经领取过积分了");
				}else {
					showGetJFDialog(getParse().parseInt(resultList.get(0).get("code")), getParse().isNull(resultList.get(0).get("msg")));
				}
			}
			break;
		// A user role list goes to both the user and the chat fragment. obj is null when
		// onGetConfigure found no UserRole item.
		case 16384:
			userFragment.setUserRole((ArrayList<Map<String, Object>>) msg.obj);
			chatFragment.setUserRole((ArrayList<Map<String, Object>>) msg.obj);
			break;
		// Service list, from the cache or a download; it is written back under fileName and given
		// to the home fragment if one exists.
		case 32768:
			SaveListObject.getInstance().saveObject(utils.getCache(getApplicationContext(),
					"configure/ServiceLib", fileName, true), msg.obj);
			if (homePagerFragment != null) {
				homePagerFragment.setData((Map<String, Map<String, Object>>) msg.obj);
			}
			break;
		// 39320 and 39321 are the two failure codes passed to GetDataThread in onGetConfigure.
		// Confirming the dialog calls determine, which reloads the configuration.
		case 39320:
			dialog.showDialog(this, getString(R.string.data_exception_isretry_zh));
			break;
		case 39321:
			dialog.showDialog(this, getString(R.string.network_exception_isretry_zh));
			break;
		// Failure code of the AddPoint request; code 0 makes the dialog offer a retry.
		case 16387:
			showGetJFDialog(0, "领取积分失败，是否重试？");
			break;
		case 16386:
			showGetJFDialog(0, getString(R.string.data_exception_isretry_zh));
			break;
		}
		if (pd.isShowing()) {
			pd.dismiss();
		}
		if (getJFProgressDialog.isShowing()) {
			getJFProgressDialog.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_first);
		
		homePagerFragment = new HomePagerFragment();
		chatFragment = new ChatFragment();
		userFragment = new UserFragment();
		
		dialog = new ShowBuilderDialog();
		dialog.setOnClickLisetener(this);
		
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.initialization_zh));
		pd.show();
		
		getJFProgressDialog = new ProgressDialog(this);
		getJFProgressDialog.setCancelable(false);
		getJFProgressDialog.setMessage("领取积分中...");
		
		area = (Map<String, Object>) SaveListObject.getInstance().openObject(utils.getCache(getApplicationContext(), "USER/user", "area", true));
		
		singleCaseInterface = SingleCaseInterface.getInstance();
		singleCaseInterface.setSendOK(false);
	}

	@Override
	protected void initView() {
		view_top = findViewById(R.id.view_top);
		rl_home_left = (RelativeLayout) findViewById(R.id.rl_home_left);
		tv_area = (TextView) findViewById(R.id.tv_area);
		rl_search = (RelativeLayout) findViewById(R.id.rl_search);
		et_search = (EditText) findViewById(R.id.et_search);
		tv_title = (TextView) findViewById(R.id.tv_title);
		rl_home_right = (RelativeLayout) findViewById(R.id.rl_home_right);
		rl_home = (RelativeLayout) findViewById(R.id.rl_home);
		iv_home = (ImageView) findViewById(R.id.iv_home);
		tv_home = (TextView) findViewById(R.id.tv_home);
		rl_liaotian = (RelativeLayout) findViewById(R.id.rl_liaotian);
		iv_liaotian = (ImageView) findViewById(R.id.iv_liaotian);
		tv_liaotian = (TextView) findViewById(R.id.tv_liaotian);
		rl_yonghu = (RelativeLayout) findViewById(R.id.rl_yonghu);
		iv_yonghu = (ImageView) findViewById(R.id.iv_yonghu);
		tv_yonghu = (TextView) findViewById(R.id.tv_yonghu);
		view2 = findViewById(R.id.view2);
		view3 = findViewById(R.id.view3);
		view4 = findViewById(R.id.view4);
		ll_pop = (LinearLayout) findViewById(R.id.ll_pop);
		view5 = findViewById(R.id.view5);
		ll_zhuanfa_pop = (LinearLayout) findViewById(R.id.ll_zhuanfa_pop);
		ll_pyq = (LinearLayout) findViewById(R.id.ll_pyq);
		ll_wx_hy = (LinearLayout) findViewById(R.id.ll_wx_hy);
		ll_qq_hy = (LinearLayout) findViewById(R.id.ll_qq_hy);
	}

	@Override
	protected void setViewData() {
		// The top spacer takes the status bar height so the header sits below the bar. view5 is
		// set to dp2px of 50 plus that same height.
		ViewGroup.LayoutParams lp = view_top.getLayoutParams();
		lp.height = statusBarHeight;
		view_top.setLayoutParams(lp);
		
		ViewGroup.LayoutParams view5Params = view5.getLayoutParams();
		view5Params.height = utils.dp2px(getApplicationContext(), 50f) + statusBarHeight;
		view5.setLayoutParams(view5Params);
		
		setTextColor(tv_home);
		setImage(iv_home);
		// The home fragment is added directly, because addOrShowFragment returns early while
		// currentFragment is null.
		currentFragment = homePagerFragment;
		getSupportFragmentManager().beginTransaction().add(
				R.id.framelayout0, homePagerFragment).commit();
		
		// With no cached area the city chooser opens at once. If it returns with no area,
		// onActivityResult calls CrashHandler.finish.
		if (area!=null) {
			tv_area.setText(getParse().isNull(area.get("title")));
			setAreaLayoutParms();
		}else {
			Intent intent = new Intent(getApplicationContext(),
					ChooseCityFragmentActivity.class);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}

	@Override
	protected void initEvent() {
		rl_home_left.setOnClickListener(this);
		rl_home_right.setOnClickListener(this);
		rl_home.setOnClickListener(this);					
		iv_home.setOnClickListener(this);
		rl_liaotian.setOnClickListener(this);
		iv_liaotian.setOnClickListener(this);
		rl_yonghu.setOnClickListener(this);
		iv_yonghu.setOnClickListener(this);
		view2.setOnClickListener(this);
		view3.setOnClickListener(this);
		view4.setOnClickListener(this);
		
		ll_pop.setOnClickListener(this);
		ll_pyq.setOnClickListener(this);
		ll_wx_hy.setOnClickListener(this);
		ll_qq_hy.setOnClickListener(this);
		
		
		// Makes the search box focusable again when touched. Returning false leaves the normal
		// EditText touch handling in place.
		et_search.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				et_search.setFocusable(true);
                et_search.setFocusableInTouchMode(true);
				return false;
			}
		});
		
		//监听键盘显示与隐藏
		ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
		// Runs on every layout pass of the window, so the overlay views follow the keyboard's
		// state and not any click.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
		    @Override
		    public void onGlobalLayout() {
		        Rect r = new Rect();
		        //r will be populated with the coordinates of the part of the window that is still visible.
		        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		        
		        final int screenHeight = getWindow().getDecorView().getRootView().getHeight();
		        // The part of the root view below the visible frame, e.g. root 1920 minus visible
		        // bottom 1200 gives 720. More than a quarter of the root is taken as the keyboard
		        // being open and shows the overlay views; a navigation bar alone takes far less.
		        final int heightDifference = screenHeight - r.bottom;
		        
		        Log.d("Keyboard Size", "Size: " + heightDifference);
		        if (heightDifference > screenHeight / 4) {
		        	//显示
		        	view2.setVisibility(View.VISIBLE);
		        	view3.setVisibility(View.VISIBLE);
		        	view4.setVisibility(View.VISIBLE);
		        }else {
		        	//隐藏
		        	view2.setVisibility(View.GONE);
		        	view3.setVisibility(View.GONE);
		        	view4.setVisibility(View.GONE);
				}
		    }
		});
		
		// Only the search action or the hardware search key starts a search. Every action hides
		// the keyboard, and returning true consumes it.
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
						(actionId == EditorInfo.IME_NULL && event != null && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH))
				{
					String searStr = getParse().isNull(et_search.getText());
					if (searStr != "" && searStr.length() > 0) {
						try {
							// If encoding fails, the text is sent unencoded.
							searStr = URLEncoder.encode(searStr, "utf-8");   //将中文转换为UTF-8格式
						} catch (UnsupportedEncodingException e) {}
					}else {
						searStr = "";
					}
						
						Intent intent = new Intent(getApplicationContext(),
								SearchListFragmentActivity.class);
						intent.putExtra("searStr", searStr);
						// area may still be null here if no city has been chosen.
						intent.putExtra("area", (Serializable) area);
						startActivity(intent);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
				utils.setKeyBoardGone(getApplicationContext(), et_search);
				return true;
			}
		});
	}

	@Override
	protected void getData() {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication) getApplication()).getConfigure(this);
		if (singleCaseInterface.isSendOK() && isLogin()) {
			getJFProgressDialog.show();
			Map<String, String> params = new HashMap<String,String>();
			// The token goes into the URL through String.format, and the params map stays empty.
			String url = String.format("AMAPI/SimplePlanCmd.aspx?cmd=AddPoint&data=%s", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("token")));
			new PostDataThread(url, params, handler, 16385, 16387).start();
			singleCaseInterface.setSendOK(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data.getBooleanExtra("isSelect", false)) {
				area=(Map<String, Object>) data.getSerializableExtra("area");
				tv_area.setText(getParse().isNull(area.get("title")));
				setAreaLayoutParms();
				SaveListObject.getInstance().saveObject(utils.getCache(getApplicationContext(),
						"USER/user", "area", true), area);
			} else {
				if (area == null) {
					area = (Map<String, Object>) SaveListObject.getInstance().openObject(utils.getCache(getApplicationContext(), "USER/user", "area", true));
				}
				if (area == null) {
					CrashHandler.finish();
				}else {
					tv_area.setText(getParse().isNull(area.get("title")));
					setAreaLayoutParms();
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ll_pop.getVisibility() == View.VISIBLE) {
				dismissPop();
			}else {
				if(twoQuit == null) twoQuit = new TwoQuit();
				twoQuit.finish(getApplicationContext());
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * 添加或显示碎片
	 * 
	 * @param transaction
	 *            用于对碎片进行操作的事务
	 * @param fragment
	 *            所要显示的碎片
	 */
	private void addOrShowFragment(FragmentTransaction transaction,
			Fragment fragment) {
		// Tapping the current tab, or tapping before setViewData, leaves the transaction
		// uncommitted.
		if (currentFragment == null || currentFragment == fragment) {
			return;
		}
		
		// Going home slides the content to the right and brings the header buttons and the search
		// bar back.
		if (fragment == homePagerFragment) {
			transaction.setCustomAnimations(R.anim.left_in_100, R.anim.right_out);
			rl_home_left.setVisibility(View.VISIBLE);
			rl_home_left.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_0_1_alpha_0_1));
			rl_home_right.setVisibility(View.VISIBLE);
			rl_home_right.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_0_1_alpha_0_1));
			tv_title.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out));
			tv_title.setVisibility(View.GONE);
			
			rl_search.setVisibility(View.VISIBLE);
			rl_search.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in_100));
			
		}else if (fragment == userFragment) {
			transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out_100);
			tv_title.setText(R.string.user_center_zh);
			// The header only swaps when the home buttons are visible, which is when coming from
			// home. Coming from chat just changes the title.
			if (rl_home_left.getVisibility() == View.VISIBLE) {
				rl_home_left.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_1_0_alpha_1_0));
				rl_home_left.setVisibility(View.INVISIBLE);
				rl_home_right.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_1_0_alpha_1_0));
				rl_home_right.setVisibility(View.INVISIBLE);
				tv_title.setVisibility(View.VISIBLE);
				tv_title.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in));
				
				rl_search.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out_100));
				rl_search.setVisibility(View.GONE);
			}
		}else if (fragment == chatFragment) {
			// Chat slides in from the right when coming from home. Coming from the user tab it
			// slides back from the left and only the title changes.
			if (currentFragment == homePagerFragment) {
				transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out_100);
				tv_title.setText(R.string.msg_zh);
				if (rl_home_left.getVisibility() == View.VISIBLE) {
					rl_home_left.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_1_0_alpha_1_0));
					rl_home_left.setVisibility(View.INVISIBLE);
					rl_home_right.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_1_0_alpha_1_0));
					rl_home_right.setVisibility(View.INVISIBLE);
					tv_title.setVisibility(View.VISIBLE);
					tv_title.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in));
					
					rl_search.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out_100));
					rl_search.setVisibility(View.GONE);
				}
			}else {
				tv_title.setText(getString(R.string.msg_zh));
				transaction.setCustomAnimations(R.anim.left_in_100, R.anim.right_out);
			}
			
		} else {
			tv_title.setText(getString(R.string.msg_zh));
			transaction.setCustomAnimations(R.anim.left_in_100, R.anim.right_out);
		}
		
		// The first visit adds the fragment to framelayout0. Later visits show the hidden
		// instance, so its state survives tab switches.
		if (!fragment.isAdded()) {
			transaction.hide(currentFragment)
			.add(R.id.framelayout0, fragment)
			.commit();
		} else {
			transaction.hide(currentFragment).show(fragment).commit();
		}
		currentFragment = fragment;
	}
	
	/**
	 * 设置底部标文字的颜色
	 * @param tv 被点击的标文字控件
	 */
	private void setTextColor(TextView tv){
		// All labels go back to grey first, so only the tapped one keeps the main color.
		tv_home.setTextColor(0xFF595758);
		tv_liaotian.setTextColor(0xFF595758);
		tv_yonghu.setTextColor(0xFF595758);
		tv.setTextColor(this.getResources().getColor(R.color.main_color));
	}
	
	/**
	 * 设置图片
	 * @param iv 点击的控件
	 */
	private void setImage(ImageView iv){
		// Icons use the same reset. Any view other than the home or chat icon gets the user icon.
		iv_home.setImageResource(R.drawable.home_bt);
		iv_liaotian.setImageResource(R.drawable.liaotian_bt);
		iv_yonghu.setImageResource(R.drawable.yonghu_bt);
		if (iv == iv_home) {
			iv.setImageResource(R.drawable.home_true);
		}else if (iv == iv_liaotian) {
			iv.setImageResource(R.drawable.liaotian_true);
		}else {
			iv.setImageResource(R.drawable.yonghu_true);
		}
		iv.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.doudong01));
	}
	
	@Override
	public void onGetConfigure(final Map<String, Map<String, Object>> configure) {
		new Thread(){
			public void run() {
				super.run();
				ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(configure, "item");
				boolean isSend = true;
				for (int i = 0; i < itemList.size(); i++) {
					if (getParse().isNull(itemList.get(i).get("title")).equals("ServiceLib")) {
						// The date value names the cache file, so a new date means the cache
						// misses and the list is downloaded.
						fileName = getParse().isNull(itemList.get(i).get("date"));
						Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) SaveListObject.
								getInstance().openObject(utils.getCache(getApplicationContext(), 
										"configure/ServiceLib",
										fileName, true));

						if(mapXML != null) {
							if (handler != null) {
								Message msg = handler.obtainMessage();
								msg.what = 32768;
								msg.obj = mapXML;
								handler.sendMessage(msg);
							}
						} else {
							new GetDataThread(getApplicationContext(),
									getParse().isNull(itemList.get(i).get("text")),
									handler, 32768, 39321, 
									39320, false).start();
						}
					}
					
					if (getParse().isNull(itemList.get(i).get("title")).equals("UserRole")) {
						ArrayList<Map<String, Object>> userRoleList = getParse().parseList(itemList.get(i).get("text"));
						if (handler != null) {
							Message msg = handler.obtainMessage();
							msg.what = 16384;
							msg.obj = userRoleList;
							handler.sendMessage(msg);
							// Clearing isSend stops the null-list message at the end of the
							// method.
							isSend = false;
						}
					}
				}
				
				if (isSend) {
					if (handler != null) {
						Message msg = handler.obtainMessage();
						msg.what = 16384;
						handler.sendMessage(msg);
					}
				}
			};
		}.start();
	}
	
	@Override
	public void onDataException() {
		dialog.showDialog(this, getString(R.string.data_exception_isretry_zh));
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	public void onNetworkExecption() {
		dialog.showDialog(this, getString(R.string.network_exception_isretry_zh));
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	public void determine() {
		pd.setMessage(getString(R.string.loading_));
		if (!pd.isShowing())
			pd.show();
		((MyApplication) getApplication()).getConfigure(this);
	}

	@Override
	public void cancel() {
		
	}
	
	/**
	 * Width is 12dp per character, capped at four. A two-character title gets 2 × dp2px(12); a
	 * six-character title gets the same width as a four-character one.
	 */
	private void setAreaLayoutParms(){
		if (tv_area.getText()!=null) {
			ViewGroup.LayoutParams lp = tv_area.getLayoutParams();
			int length = tv_area.getText().length();
			if (length > 4) {
				length = 4;
			}
			lp.width = utils.dp2px(getApplicationContext(),12f)*length;
			tv_area.setLayoutParams(lp);
		}
	}
	
	/**
	 * Returns the current area, which is null until a city has been chosen or loaded from the
	 * cache.
	 */
	public Map<String, Object> getArea (){
		return area;
	}
	
	/**
	 * Reuses the inherited animation field. The panel is set to gone only when the hide animation
	 * ends, so the animation plays on visible content; clearing it first stops it from being
	 * applied again.
	 */
	private void dismissPop(){
		animation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.pophidden_anim);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ll_zhuanfa_pop.clearAnimation();
				ll_pop.setVisibility(View.GONE);
			}
		});
		
		ll_zhuanfa_pop.startAnimation(animation);
	}
	
	/**
	 * The dialog can't be cancelled, so the user must press a button. Codes 200 and 400 get only a
	 * confirm button. Any other code gets a retry that sends the same AddPoint request again when
	 * logged in, or shows a toast about an expired login.
	 */
	private void showGetJFDialog(int code, String msg){
		AlertDialog.Builder ab = new  AlertDialog.Builder(this);
		ab.setTitle("提示");
		ab.setMessage(msg);
		ab.setCancelable(false);
		if (code != 200 && code != 400) {
			ab.setNegativeButton("重  试", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (isLogin()) {
						getJFProgressDialog.show();
						Map<String, String> params = new HashMap<String,String>();
						String url = String.format("AMAPI/SimplePlanCmd.aspx?cmd=AddPoint&data=%s", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("token")));
						new PostDataThread(url, params, handler, 16385, 16387).start();
					}else {
						utils.showToast(getApplicationContext(), "您的账号验证已过期，请重新登录！");
					}
				}
			});
			ab.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}else {
			ab.setNegativeButton(getString(R.string.determine), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		ab.show();
	}

	@Override
	public void onCancel() {
		utils.showToast(getApplicationContext(), "用户取消");
	}

	@Override
	public void onComplete(Object result) {
		if (result != null) {
			Map<String, Object> map = getParse().parseMap(Resolve.getInstance().json(result.toString()));
			if (getParse().isNull(map.get("ret")).equals("0")) {
				if (isLogin()) {
					getJFProgressDialog.show();
					Map<String, String> params = new HashMap<String,String>();
					String url = String.format("AMAPI/SimplePlanCmd.aspx?cmd=AddPoint&data=%s", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("token")));
					new PostDataThread(url, params, handler, 16385, 16387).start();
					singleCaseInterface.setSendOK(false);
				}
				return;
			}
		}
		utils.showToast(getApplicationContext(), "未知错误");
	}

	@Override
	public void onError(UiError error) {
		utils.showToast(getApplicationContext(), error!=null && error.errorMessage!=null ? error.errorMessage:"未知错误");
	}
}
