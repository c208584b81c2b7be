/*
 * Base class for fragments that keeps its root view across view re-creation. Subclasses must pick
 * their layout with setLayoutRes inside init and handle background results in handlerMessage.
 * MyHandler forwards messages only while the fragment is still attached to an activity. isLogin
 * reads the login state that MyApplication keeps.
 */
package com.talranix.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.talranix.application.MyApplication;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Parse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Fragment 的父类。第一次创建视图时依次调用 init、（加载 setLayoutRes 设置的布局）initView、
 * setViewData、initEvent、getData；视图保留到 onDestroy，再次创建视图时直接用原来的视图，
 * 只在 isFrist 为 false 时再调用一次 getData。handler 在第一次创建视图时创建，onDestroy 后为 null。
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
	/**
	 * Created only when the view is first built, so a subclass must not give it to a thread before
	 * init runs.
	 */
	protected Handler handler;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options = BaseApplication.options;
	protected MyUtils utils = MyUtils.getInstance();
	protected Animation animation;
	/** 为 true 时数据只在第一次创建视图时加载 */
	protected boolean isFrist = false;
	/**
	 * Stays 0 unless init calls setLayoutRes, and the inflate call needs a real layout.
	 */
	private int layoutRes;
	private View rootview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootview == null) {
			handler = new MyHandler(this);
			init();
			// Inflation comes after init because init is where layoutRes is set.
			rootview = inflater.inflate(layoutRes, container, false);
			initView(rootview);
			setViewData();
			initEvent();
			getData();
		} else {
			// A view can have only one parent, so the kept root must be detached from its old
			// container before it is returned again.
			if (rootview.getParent() != null) {
				((ViewGroup) rootview.getParent()).removeView(rootview);
			}
			if (!isFrist) {
				getData();
			}
		}
		return rootview;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Pending messages are dropped, and handler is set to null, so a subclass posting to
			// it after onDestroy gets a NullPointerException.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

	/** 设置要加载的布局，在 init 中调用 */
	protected void setLayoutRes(int layoutRes) {
		this.layoutRes = layoutRes;
	}

	protected abstract void init();

	protected abstract void initView(View rootview);

	protected abstract void setViewData();

	protected abstract void initEvent();

	protected abstract void getData();

	protected abstract void handlerMessage(Message msg);

	/** 解析类 */
	protected Parse getParse() {
		return Parse.getInstance();
	}

	/** 判断是否已经登录，返回值 true 为已经登录 */
	protected boolean isLogin() {
		// Needs an attached activity, since getActivity is called without a null check.
		MyApplication application = (MyApplication) getActivity().getApplication();
		Map<String, Object> user_2 = application.getUser_2();
		if (user_2 == null) {
			return false;
		}
		// When isDsf parses as true, the user counts as logged in without a token or a saved
		// password.
		if (getParse().parseBool(user_2.get("isDsf"))) {
			return true;
		}
		Map<String, String> userMap = application.getUserMap();
		// Otherwise login needs a token on the user and a saved password in the account map.
		return user_2.get("token") != null && userMap != null && userMap.get("userPWD") != null;
	}

	/**
	 * 弱引用 Fragment，把消息交给 handlerMessage；Fragment 已离开页面时回复没有可填的界面，丢弃
	 */
	static class MyHandler extends Handler {
		WeakReference<BaseFragment> fragment;

		MyHandler(BaseFragment fragment) {
			this.fragment = new WeakReference<BaseFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference keeps a queued reply from holding a destroyed fragment in memory.
			BaseFragment baseFragment = fragment.get();
			if (baseFragment != null && baseFragment.getActivity() != null) {
				baseFragment.handlerMessage(msg);
			}
		}
	}
}
