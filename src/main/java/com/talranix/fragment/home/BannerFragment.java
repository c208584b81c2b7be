/*
 * Shows a paged banner of images fetched from a remote list, with one dot indicator per page and
 * automatic page advancing. getData starts a background request whose result comes back as
 * messages in handlerMessage. There, the item maps build the dots and a pager adapter that creates
 * one image fragment per item. When more than one item arrives, PlayThread posts page indexes back
 * through the same handler. The volatile isPlay flag is set by lifecycle callbacks and scroll
 * events and read by that thread, which advances, idles or ends according to it.
 */
package com.talranix.fragment.home;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talranix.base.BaseFragment;
import com.talranix.fragment.HomeBannerFragment;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.BannerViewpager;

import java.util.ArrayList;
import java.util.Map;

public class BannerFragment extends BaseFragment {

	private BannerViewpager vp_banner;
	private FrameLayout fl_banner;
	private LinearLayout ll_banner;
	/**
	 * Screen width in pixels, read once in init. It sets the banner height and is passed to every
	 * page fragment.
	 */
	private int width;
	/**
	 * 播放标记 1.播放 2.暂停 0.回收
	 */
	private volatile int isPlay;

	/**
	 * The dot currently drawn as selected, kept so that the next page change can switch it back
	 * off.
	 */
	private ImageView oldImageView;
	private ArrayList<ImageView> dianList;

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_home_banner);
		width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		isFrist = true;
	}

	@Override
	protected void initView(View rootview) {
		fl_banner = (FrameLayout) rootview.findViewById(R.id.fl_banner);
		vp_banner = (BannerViewpager) rootview.findViewById(R.id.vp_banner);
		ll_banner = (LinearLayout) rootview.findViewById(R.id.ll_banner);
	}

	@Override
	protected void setViewData() {
		// Keeps a 625:100 ratio using integer division, e.g. a 1080-pixel width gives 108000 / 625
		// = 172 pixels of height.
		int h = width * 100 / 625;
		ViewGroup.LayoutParams lp = fl_banner.getLayoutParams();
		lp.height = h;
		fl_banner.setLayoutParams(lp);
	}

	@Override
	protected void initEvent() {

		vp_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			/** 当某一页被选中 */
			@Override
			public void onPageSelected(int position) {
				if (oldImageView != null) {
					oldImageView.setImageResource(R.drawable.diandian_false);
				}
				if (dianList != null && dianList.size() > position) {
					dianList.get(position).setImageResource(
							R.drawable.diandian_true);
					oldImageView = dianList.get(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// autoplay only while the pager rests on a page, and only while the fragment is
				// resumed (a scroll that ends after onPause leaves it paused)
				if (positionOffset == 0 && isResumed()) {
					isPlay = 1;
				} else if (isResumed()) {
					isPlay = 2;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	@Override
	protected void getData() {
		// The three numbers are message codes handled in handlerMessage: 32768 carries the parsed
		// result, and 39321 and 39320 each lead to one retry.
		new GetDataThread(
				getActivity().getApplicationContext(),
				"AMAPI/DataListCenter.aspx?pos=1&psize=8&AppType=adi_",
				handler, 32768, 39321,
				39320).start();

	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32768: {
			ArrayList<Map<String, Object>> itemList;
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			// Pulls the "item" entries out of the parsed map; each entry's "imgCN" value later
			// becomes one page's image path.
			itemList = Resolve.getInstance()
					.getList(mapXML, "item");

			if (itemList != null) {
				addDianDian(itemList);
				vp_banner.setAdapter(new MyPagerAdapter(
						getChildFragmentManager(), itemList));
				vp_banner.setCurrentItem(0);
			}
			// A single item needs no rotation, so the thread starts only for two or more items.
			if (itemList != null && itemList.size() > 1) {
				new PlayThread(itemList.size()).start();
			}
		}
			break;
		case 16384: {
			// Page index posted by PlayThread; handling it here runs setCurrentItem on the
			// handler's thread instead of the worker thread.
			int p = getParse().parseInt(msg.obj);
			vp_banner.setCurrentItem(p);
		}
			break;
		// Both failure codes issue the same request once more. That request reports no failure, so
		// a failure never leads back here twice.
		case 39320:
		case 39321: {
			new GetDataThread(
					getActivity().getApplicationContext(),
					"AMAPI/DataListCenter.aspx?pos=1&psize=8&AppType=adi_",
					handler, 32768, -1,
					-1).start();
		}
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resuming restarts rotation. onPause parks the thread in its one-second poll, and
		// onDestroy sets 0 so the loop returns and the thread ends.
		isPlay = 1;
	}

	@Override
	public void onPause() {
		super.onPause();
		isPlay = 2;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isPlay = 0;
	}

	class MyPagerAdapter extends FragmentStatePagerAdapter {

		private ArrayList<Map<String, Object>> list;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public MyPagerAdapter(FragmentManager fm,
				ArrayList<Map<String, Object>> list) {
			super(fm);
			this.list = list;
		}

		@Override
		public Fragment getItem(int position) {
			HomeBannerFragment fragment = new HomeBannerFragment();
			Bundle bundle = new Bundle();
			// The image address is the R.string.ip resource followed by the result for the item's
			// "imgCN" value.
			bundle.putString("uri", getString(R.string.ip)
					+ getParse().isNull(list.get(position).get("imgCN")));
			bundle.putInt("width", width);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getCount() {
			return list.size();
		}
	}

	class PlayThread extends Thread {

		private int size;

		public PlayThread(int size) {
			this.size = size;
		}

		@Override
		public void run() {
			super.run();
			int count = 0;
			// Loops until isPlay holds a value other than 1 or 2.
			while (true) {
				switch (isPlay) {
				case 1:
					try {
						if (null != handler) {
							Message msg = handler.obtainMessage();
							msg.what = 16384;
							// Cycles through the pages: with size 3 the posted indexes are 0, 1,
							// 2, 0 and so on, and the first one re-selects the page already shown.
							msg.obj = count++ % size;
							handler.sendMessage(msg);
						}
						sleep(2500);
					} catch (InterruptedException e) {

					}
					break;
				case 2:
					try {
						// While paused, checks the flag once a second without posting anything.
						sleep(1000);
					} catch (InterruptedException e) {

					}
					break;
				default:
					return;
				}
			}
		}
	}

	private void addDianDian(ArrayList<Map<String, Object>> list) {
		if (dianList == null) {
			dianList = new ArrayList<ImageView>();
		}
		// Rebuilt on every successful load. The first dot starts selected to match page 0, which
		// is set after the adapter.
		dianList.clear();
		for (int i = 0; i < list.size(); i++) {
			ImageView iv = new ImageView(getActivity());
			if (i == 0) {
				iv.setImageResource(R.drawable.diandian_true);
				oldImageView = iv;
			} else {
				iv.setImageResource(R.drawable.diandian_false);
			}
			ll_banner.addView(iv);
			dianList.add(iv);
		}
	}
}
