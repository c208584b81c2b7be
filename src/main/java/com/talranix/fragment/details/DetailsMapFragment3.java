/*
 * Shows the business name, address and coordinates as text. It takes the business map from the
 * host DetailsFragmentActivity during init and fills the text views once in setViewData.
 */
package com.talranix.fragment.details;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.talranix.base.BaseFragment;
import com.talranix.fragmentactivity.DetailsFragmentActivity;
import com.talranix.waibao.R;

import java.util.Map;

/**
 * 描述：商家位置。没有地图SDK，用文字显示商家名称、地址和经纬度。
 */
public class DetailsMapFragment3 extends BaseFragment {

	private Map<String, Object> company;
	private TextView tv_map_title;
	private TextView tv_map_address;
	private TextView tv_map_lnglat;
	private String lng, lat;

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_details_map3);
		// The cast means this fragment works only inside DetailsFragmentActivity.
		company = ((DetailsFragmentActivity) getActivity()).getCompany();
		lng = getParse().isNull(company.get("lng"));
		lat = getParse().isNull(company.get("lat"));
	}

	@Override
	protected void initView(View rootview) {
		tv_map_title = (TextView) rootview.findViewById(R.id.tv_map_title);
		tv_map_address = (TextView) rootview.findViewById(R.id.tv_map_address);
		tv_map_lnglat = (TextView) rootview.findViewById(R.id.tv_map_lnglat);
	}

	@Override
	protected void setViewData() {
		tv_map_title.setText(getParse().isNull(company.get("title")));
		tv_map_address.setText("地址：" + getParse().isNull(company.get("address")));
		// If either coordinate is missing or empty, the placeholder text is shown instead of both
		// values.
		if (lng.length() == 0 || lat.length() == 0) {
			tv_map_lnglat.setText("暂无位置信息");
		} else {
			tv_map_lnglat.setText("经度：" + lng + "    纬度：" + lat);
		}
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
