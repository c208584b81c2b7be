/*
 * Builds a scrolling home page from four child fragments and passes the map given to setData on to
 * two of them. init creates the children once, and setViewData adds all four in a single child
 * transaction. sendData gives the map to the WaiBaoQu and FuWuQu children only once both have
 * views, and until then it retries through sendRunnable every 200 ms. getData and onResume also
 * call sendData, so a map that arrives before the handler exists is still delivered later.
 */
package com.talranix.fragment.first;

import android.os.Message;
import android.view.View;

import com.talranix.base.BaseFragment;
import com.talranix.fragment.home.BannerFragment;
import com.talranix.fragment.home.FuWuQuFragment;
import com.talranix.fragment.home.TuiGuangFragment;
import com.talranix.fragment.home.WaiBaoQuFragment;
import com.talranix.waibao.R;

import java.util.Map;

/**
 * 首页：可滚动的页面，依次放轮播图、外包区、服务区、推广商家四个子碎片。
 * setData收到的分类数据(ServiceLib)转交给外包区和服务区，子碎片未就绪时先保存，就绪后再转交。
 */
public class HomePagerFragment extends BaseFragment {
	private BannerFragment bannerFragment;
	private WaiBaoQuFragment waiBaoQuFragment;
	private FuWuQuFragment fuWuQuFragment;
	private TuiGuangFragment tuiGuangFragment;
	/**
	 * Holds the last map from setData until both receiving children can take it.
	 */
	private Map<String, Map<String, Object>> mapXML;
	/** mapXML是否已经交给子碎片 */
	private boolean isSend = true;

	private Runnable sendRunnable = new Runnable() {
		@Override
		public void run() {
			sendData();
		}
	};

	/**
	 * 分类数据，可能在本碎片或子碎片的视图创建之前到达
	 */
	public void setData(Map<String, Map<String, Object>> mapXML) {
		this.mapXML = mapXML;
		// Clearing isSend lets sendData deliver this map even after an earlier one went out.
		// sendData sets the flag again after the handoff, so each map is delivered once.
		isSend = false;
		sendData();
	}

	/**
	 * 子碎片的视图已创建(handler已有)时转交数据，否则稍后再试
	 */
	private void sendData() {
		if (isSend || mapXML == null || handler == null) {
			return;
		}
		// Dropping any pending retry first stops setData, getData, onResume and the runnable
		// itself from queuing several retries.
		handler.removeCallbacks(sendRunnable);
		if (waiBaoQuFragment.getView() != null && fuWuQuFragment.getView() != null) {
			isSend = true;
			waiBaoQuFragment.setData(mapXML);
			fuWuQuFragment.setData(mapXML);
		} else {
			handler.postDelayed(sendRunnable, 200);
		}
	}

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_home_pager);
		// A single null check covers all four children because they are always created together.
		if (bannerFragment == null) {
			bannerFragment = new BannerFragment();
			waiBaoQuFragment = new WaiBaoQuFragment();
			fuWuQuFragment = new FuWuQuFragment();
			tuiGuangFragment = new TuiGuangFragment();
		}
	}

	@Override
	protected void initView(View rootview) {
	}

	@Override
	protected void setViewData() {
		if (!bannerFragment.isAdded()) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.fl_home_banner, bannerFragment)
					.add(R.id.fl_home_waibao, waiBaoQuFragment)
					.add(R.id.fl_home_fuwu, fuWuQuFragment)
					.add(R.id.fl_home_tuiguang, tuiGuangFragment)
					.commit();
		}
	}

	@Override
	protected void initEvent() {
	}

	@Override
	protected void getData() {
		sendData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 视图创建前收到的数据在这里补发
		sendData();
	}

	@Override
	protected void handlerMessage(Message msg) {
	}

	@Override
	public void onClick(View v) {
	}
}
