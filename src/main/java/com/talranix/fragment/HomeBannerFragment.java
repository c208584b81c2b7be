/*
 * One banner page: reads the image URI and the width from its arguments in init, sizes the image
 * in setViewData, and loads it with the shared default options. It makes no requests and handles
 * no clicks.
 */
package com.talranix.fragment;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talranix.base.BaseFragment;
import com.talranix.waibao.R;

/**
 * 首页轮播图的一页：按参数"uri"加载图片，宽为参数"width"，高按625:100的比例。
 */
public class HomeBannerFragment extends BaseFragment {
	private ImageView iv_banner;
	private String uri;
	private int width;

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_home_banner_item);
		// Reads getArguments without a null check, so the page must be created with arguments set.
		uri = getArguments().getString("uri");
		width = getArguments().getInt("width");
	}

	@Override
	protected void initView(View rootview) {
		iv_banner = (ImageView) rootview.findViewById(R.id.iv_banner);
	}

	@Override
	protected void setViewData() {
		// 与BannerFragment中fl_banner的高度一致
		ViewGroup.LayoutParams lp = iv_banner.getLayoutParams();
		lp.width = width;
		// Integer math: width 1250 gives height 1250 * 100 / 625 = 200.
		lp.height = width * 100 / 625;
		iv_banner.setLayoutParams(lp);
		imageLoader.displayImage(uri, iv_banner, options);
	}

	@Override
	protected void initEvent() {
	}

	@Override
	protected void getData() {
	}

	@Override
	protected void handlerMessage(Message msg) {
	}

	@Override
	public void onClick(View v) {
	}
}
