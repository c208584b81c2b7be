package com.talranix.fragment.details;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.talranix.base.BaseFragment;
import com.talranix.fragmentactivity.DetailsFragmentActivity;
import com.talranix.waibao.R;

import java.util.Map;

/**
 * 描述：商家位置。没有地图SDK，用文字显示商家名称、地址和经纬度，并可交给手机上的地图应用打开。
 */
public class DetailsMapFragment3 extends BaseFragment {

	private Map<String, Object> company;
	private TextView tv_map_title;
	private TextView tv_map_address;
	private TextView tv_map_lnglat;
	private TextView tv_open_map;
	private String lng, lat;

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_details_map3);
		company = ((DetailsFragmentActivity) getActivity()).getCompany();
		lng = getParse().isNull(company.get("lng"));
		lat = getParse().isNull(company.get("lat"));
	}

	@Override
	protected void initView(View rootview) {
		tv_map_title = (TextView) rootview.findViewById(R.id.tv_map_title);
		tv_map_address = (TextView) rootview.findViewById(R.id.tv_map_address);
		tv_map_lnglat = (TextView) rootview.findViewById(R.id.tv_map_lnglat);
		tv_open_map = (TextView) rootview.findViewById(R.id.tv_open_map);
	}

	@Override
	protected void setViewData() {
		tv_map_title.setText(getParse().isNull(company.get("title")));
		tv_map_address.setText("地址：" + getParse().isNull(company.get("address")));
		// 商家没有设置位置时不显示打开地图
		if (lng.length() == 0 || lat.length() == 0) {
			tv_map_lnglat.setText("暂无位置信息");
			tv_open_map.setVisibility(View.GONE);
		} else {
			tv_map_lnglat.setText("经度：" + lng + "    纬度：" + lat);
			tv_open_map.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initEvent() {
		tv_open_map.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@Override
	protected void handlerMessage(Message msg) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_open_map:
			// geo:纬度,经度?q=纬度,经度(名称)
			Uri uri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "("
					+ Uri.encode(getParse().isNull(company.get("title"))) + ")");
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				utils.showToast(getActivity().getApplicationContext(), "未找到地图应用");
			}
			break;
		default:
			break;
		}
	}
}
