/*
 * Base activity for fragment screens: onCreate runs a fixed chain of subclass hooks, sets up
 * shared image options and the executor, and may show a login-expired dialog. When a subclass sets
 * isToken and a user is stored, the private handler sends the stored token to the server every 30
 * seconds while the activity is between onResume and onStop. A 200 result starts a second request
 * for company data, which is merged into the user map, stored in the application and announced
 * through UpdateUserInfo. Any other result code stops the polling and shows a signed-in-elsewhere
 * dialog. Subclass messages go through MyHandler to handlerMessage.
 */
package com.talranix.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;

import com.talranix.application.MyApplication;
import com.talranix.contants.UpdateUserInfo;
import com.talranix.fragmentactivity.FirstFragmentActivity;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.CrashHandler;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public abstract class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener {
	/** 服务器返回的 token 校验结果 */
	private static final int GET_TOKEN_SUCCESS = 65536;
	/** 定时向服务器校验 token */
	private static final int GET_TOKEN = 65537;
	/** 服务器返回的公司信息 */
	private static final int GET_USER_INFO_SUCCESSFUL = 65538;

	protected String TAG;
	protected FragmentTransaction ft;
	protected MyUtils utils;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;
	protected DisplayImageOptions pagerOptions;
	protected MyHandler handler;
	protected DisplayMetrics dm = new DisplayMetrics();
	protected Context mContext;
	protected Animation animation;
	/**
	 * Subclasses set this to true to turn on token polling; it must be set before onResume, for
	 * example in childInit or init.
	 */
	protected boolean isToken = false;
	/**
	 * Shared between two handler steps: GET_TOKEN_SUCCESS fills it and starts the company request,
	 * and GET_USER_INFO_SUCCESSFUL later reads it, so the second step relies on the first having
	 * run.
	 */
	private Map<String, Object> user;
	/**
	 * Only when a subclass sets this to true does onCreate check for missing user data and show
	 * TokenDialog.
	 */
	protected boolean isUserMapNull = false;
	protected ExecutorService executorService;
	protected int statusBarHeight;
	@Override
	@SuppressLint("NewApi")
	@TargetApi(21)
	protected void onCreate(Bundle savedInstanceState) {
		CrashHandler.add(this);
		mContext = this;
		super.onCreate(savedInstanceState);
		executorService=BaseApplication.executorService;

		statusBarHeight=0;
		// Must run before any content view is set; subclasses set content later in init or
		// initView, so this order has to stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TAG = getLocalClassName();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		ft = this.getSupportFragmentManager().beginTransaction();
		// Runs before utils, handler and the image options are assigned, so childInit must not use
		// them.
		childInit();
		utils = MyUtils.getInstance();
		// The null check lets childInit install its own handler without it being overwritten.
		if (handler == null) {
			handler = new MyHandler(this);
		}
		Map<String, Object> u = ((MyApplication) getApplication()).getUser_2();
		// The dialog shows only if isUserMapNull is true and some user data is missing, unless a
		// stored user has isDsf true. For example, with no stored user it shows; with a stored
		// user whose isDsf is false and no user map it shows; with isDsf true it does not.
		if ((u == null || ((MyApplication) getApplication()).getUserMap() == null)&& isUserMapNull&&(u == null || !getParse().parseBool(u.get("isDsf")))) {
			new TokenDialog(mContext).init();
			((MyApplication) getApplication()).setUser(new HashMap<String, Object>());
		}
		options =BaseApplication.options;
		pagerOptions =BaseApplication.pagerOptions; 
		// Subclass hooks run in this fixed order: init, initView, setViewData, showFragment,
		// initEvent, getData.
		init(savedInstanceState);
		initView();
		setViewData();
		showFragment();
		initEvent();
		getData();
	}

	private void loge(String string) {
	}

	/**
	 * 子类初始化时需要优先操作的对象
	 */
	protected void childInit() {
	}

	protected abstract void init(Bundle savedInstanceState);

	protected abstract void initView();

	protected abstract void initEvent();

	protected abstract void setViewData();

	protected abstract void handlerMessage(Message msg);

	protected abstract void getData();

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 替换Activity需要显示的Fragment
	 */
	protected void showFragment() {

	}

	/**
	 * 打开指定的Activity
	 * 
	 * @param cls
	 */
	public void showItemActivity(Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		startActivity(intent);
		overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * 打开指定的Activity并带有数据包
	 * 
	 * @param bundle
	 * @param cls
	 */
	public void showItemActivity(Bundle bundle, Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * 打开指定的Activity
	 * 
	 * @param cls
	 * @param requestCode
	 */
	public void showItemActivityForResult(Class<?> cls, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		startActivityForResult(intent, requestCode);
		overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * 打开指定的Activity
	 * 
	 * @param cls
	 */
	public void showItemActivityForResult(Bundle bundle, Class<?> cls, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, cls);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
		overridePendingTransition(enterAnim, exitAnim);
	}

	/**
	 * Returns true when the process whose name matches this package has foreground importance. It
	 * returns false when that process has any other importance or has no entry.
	 */
	protected boolean isBackground() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(this.getPackageName())) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isToken) {
			if (((MyApplication) getApplication()).getUser_2() != null) {
				// Starts the polling loop. Each GET_TOKEN message sends one request and schedules
				// the next one; a pause without a stop left one pending, which this replaces.
				baseHan.removeMessages(GET_TOKEN);
				baseHan.sendEmptyMessage(GET_TOKEN);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isToken) {
			if (((MyApplication) getApplication()).getUser_2() != null) {
				baseHan.removeMessages(GET_TOKEN);
			}
		}
	}

	/**
	 * Created when the activity is constructed, so its messages are handled on the thread that
	 * built the activity.
	 */
	private Handler baseHan = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case GET_TOKEN_SUCCESS: {
				// The reply is a map of lists. The first row of "result" carries the code, and
				// "200" means the token was accepted.
				Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
				ArrayList<Map<String, Object>> list = Resolve.getInstance().getList(mapXML, "result");
				if (list != null && list.size() > 0) {
					if (getParse().isNull(list.get(0).get("code")).equals("200")) {
						ArrayList<Map<String, Object>> userinf = Resolve.getInstance().getList(mapXML, "userinf");
						if (userinf != null && userinf.size() > 0) {
							// Takes the server's first userinf row and copies isDsf and roleStr
							// from the stored user, then asks for company data using the row's
							// sid.
							user = userinf.get(0);
							user.put("isDsf", Parse.getInstance().parseBool(
									((MyApplication) getApplication()).getUser_2().get("isDsf")));
							user.put("roleStr", Parse.getInstance().isNull(
									((MyApplication) getApplication()).getUser_2().get("roleStr")));
							new GetDataThread(getApplicationContext(), "AMAPI/SimplePlanCmd.aspx?cmd=GetCompanyBI&data=" + getParse().isNull(user.get("sid")), baseHan,
									GET_USER_INFO_SUCCESSFUL, -1, -1, false).start();
						}
					} else {
						// Any code other than 200 cancels the next poll and tells the user the
						// account was used elsewhere.
						if (baseHan != null) {
							// 删除通知服务器更新用户判断token的请求
							baseHan.removeMessages(GET_TOKEN);
							// 提示用户更改密码
							new GetTokenDialog(mContext).init();
						}
					}
				}
			}
			break;
			case GET_TOKEN:
				// Also stops the loop if the stored user was cleared or the handler was released
				// in onDestroy.
				if (baseHan != null && ((MyApplication) getApplication()).getUser_2() != null) {
					GetDataThread.startThread(getApplicationContext(), "CAPool/UpdClienter.aspx?token="
							+ getParse().isNull(((MyApplication) getApplication()).getUser_2().get("token")), baseHan,
							GET_TOKEN_SUCCESS, -1, -1, false);
					// Schedules the next poll 30 × 1000 = 30000 ms later, whether or not the reply
					// has arrived. This gives one request every 30 seconds until onStop or
					// onDestroy removes it.
					baseHan.sendEmptyMessageDelayed(GET_TOKEN, 30 * 1000);
				}
				break;
			// The company row is attached as companyInfo only when present. The user is stored and
			// listeners are notified either way.
			case GET_USER_INFO_SUCCESSFUL: {
				Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
				ArrayList<Map<String, Object>> map_userInf = Resolve.getInstance().getList(mapXML, "userinf");
				Map<String, Object> companyMap=null;
				if (map_userInf != null && map_userInf.size() > 0) {
					companyMap=map_userInf.get(0);
				}
				
				if(companyMap!=null){				
					user.put("companyInfo", companyMap);
				}
				((MyApplication) getApplication()).setUser(user);
				UpdateUserInfo.getInstance().notifyUserInfo();
				
			}
			break;
			default:
				break;
			}
		}
	};
	/**
	 * Used by every showItemActivity overload: the new screen slides in from the left and the old
	 * one slides out to the right.
	 */
	private final int enterAnim = android.R.anim.slide_in_left;
	private final int exitAnim = android.R.anim.slide_out_right;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		// Undoes the CrashHandler.add made in onCreate.
		CrashHandler.remove(this);
	}

	@Override
	protected void onDestroy() {
		// Clears the pending token messages before dropping baseHan, so no poll fires after
		// destruction; the image memory cache is also emptied.
		super.onDestroy();
		handler = null;
		baseHan.removeMessages(GET_TOKEN_SUCCESS);
		baseHan.removeMessages(GET_TOKEN);
		baseHan = null;
		imageLoader.clearMemoryCache();
		System.gc();
	}

	/**
	 * 替换Fragment
	 * 
	 * @param fragment
	 */
	protected void replaceFragment(Fragment fragment) {
		replaceFragment(fragment, false);
	}

	/**
	 * Passes resid 0, which adds no replace step; only the three-argument form with a non-zero
	 * container id swaps fragments.
	 */
	protected void replaceFragment(Fragment fragment, boolean isBack) {
		replaceFragment(fragment, 0, isBack);
	}

	/**
	 * 替换Fragment
	 * 
	 * @param fragment
	 */
	protected void replaceFragment(Fragment fragment, int resid, boolean isBack) {
		ft = getSupportFragmentManager().beginTransaction();
		if (resid != 0) {
			ft.replace(resid, fragment);
		}
		if (isBack) {
			ft.addToBackStack(null);
		}
		// Commits even after the activity's state has been saved, accepting that this change may
		// be lost on restore.
		ft.commitAllowingStateLoss();
	}

	/**
	 * 解析类
	 */
	protected Parse getParse() {
		return Parse.getInstance();
	}

	/**
	 * 定义图片下载样式
	 */
	private void setOptions() {
		// Pager images reset the view before loading, cache only on disk, scale exactly, decode as
		// RGB_565 and fade in over 300 ms.
		pagerOptions = new DisplayImageOptions.Builder()
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageForEmptyUri(R.drawable.sorry)
				// 设置图片加载或解码过程中发生错误显示的图片
				.showImageOnFail(R.drawable.errorimg)
				// 设置图片以如何缩放方式显示
				.resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				// 设置图片的解码类型
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)) // 是否图片加载好后渐入的动画时间
				.build();

		// List images show a placeholder while loading and cache both in memory and on disk.
		options = new DisplayImageOptions.Builder()
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnLoading(R.drawable.waitnet).showImageForEmptyUri(R.drawable.sorry)
				// 设置图片显示为失败的图片
				.showImageOnFail(R.drawable.errorimg).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				// 设置图片的解码类型
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * 判断线程是否正在运行
	 * 
	 * @param thread
	 */
	protected boolean isAlive(Thread thread) {
		if (thread != null && thread.isAlive()) {
			return true;
		}
		return false;
	}

	/**
	 * Holds the activity weakly, so a queued message does not keep a destroyed activity alive;
	 * messages are dropped once it has been collected.
	 */
	public class MyHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public MyHandler(BaseFragmentActivity fragmentActivity) {
			this.fragmentActivity = new WeakReference<BaseFragmentActivity>(
					fragmentActivity);
		}

		WeakReference<BaseFragmentActivity> fragmentActivity;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BaseFragmentActivity baseFragmentActivity = fragmentActivity.get();
			if (baseFragmentActivity != null) {
				baseFragmentActivity.handlerMessage(msg);
			}
		}
	}
	/**
	 * 账号异地登录提示
	 * 
	 */
	class GetTokenDialog extends AlertDialog.Builder {

		public GetTokenDialog(Context context) {
			super(context);
		}

		public GetTokenDialog(Context context, int theme) {
			super(context, theme);
		}

		/**
		 * Shows a dialog that cannot be cancelled. Its button clears the stored user and returns
		 * to FirstFragmentActivity, and CLEAR_TOP closes the activities stacked above it.
		 */
		public void init() {
			setTitle(getString(R.string.app_name)).setIcon(getResources().getDrawable(R.drawable.ic_launcher))
					.setMessage("您的账号在其他设备登录，若不是本人操作请尽快更改密码！")
					.setNegativeButton(getString(R.string.determine), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((MyApplication) getApplication()).setUser(null);
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), FirstFragmentActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							overridePendingTransition(R.anim.top_in_600, R.anim.bottom_out_600);
						}
					}).setCancelable(false).show();
		}
	}
	
	/**
	 * 账号验证过期提示
	 * 
	 */
	class TokenDialog extends AlertDialog.Builder {

		public TokenDialog(Context context) {
			super(context);
		}

		public TokenDialog(Context context, int theme) {
			super(context, theme);
		}

		/**
		 * Same flow as GetTokenDialog, but with a message that the login has expired.
		 */
		public void init() {
			setTitle(getString(R.string.app_name)).setIcon(getResources().getDrawable(R.drawable.ic_launcher))
					.setMessage("您的账号验证已过期，请重新登录！")
					.setNegativeButton(getString(R.string.determine), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((MyApplication) getApplication()).setUser(null);
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(), FirstFragmentActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							overridePendingTransition(R.anim.top_in_600, R.anim.bottom_out_600);
						}
					}).setCancelable(false).show();
		}
	}
}
