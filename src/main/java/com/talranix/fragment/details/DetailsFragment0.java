/*
 * Shows the profile of the company held by the host DetailsFragmentActivity: licence picture,
 * business range, description, contact, phone, a star rating and address. Every value comes from
 * that one map when setViewData runs; the fragment sends no request and leaves messages and clicks
 * unhandled.
 */
package com.talranix.fragment.details;

import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.base.BaseFragment;
import com.talranix.fragmentactivity.DetailsFragmentActivity;
import com.talranix.waibao.R;

import java.util.Map;

public class DetailsFragment0 extends BaseFragment {

	private Map<String, Object> company;
	
	private ImageView img_0;
	private TextView tv_0;
	private TextView tv_profile_1;
	private TextView tv_contacts;
	private TextView tv_phone;
	private TextView tv_cumulative_score;
	private TextView tv_address;
	/*---------------------------------------------------------*/
	
	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_details0);
		// company must be non-null by the time setViewData runs, because that method reads it
		// without a check.
		company = ((DetailsFragmentActivity)getActivity()).getCompany();
	}

	@Override
	protected void initView(View rootview) {
		img_0 = (ImageView) rootview.findViewById(R.id.img_0);
		tv_0 = (TextView) rootview.findViewById(R.id.tv_0);
		tv_profile_1 = (TextView) rootview.findViewById(R.id.tv_profile_1);
		tv_contacts = (TextView) rootview.findViewById(R.id.tv_contacts);
		tv_phone = (TextView) rootview.findViewById(R.id.tv_phone);
		tv_cumulative_score = (TextView) rootview.findViewById(R.id.tv_cumulative_score);
		tv_address = (TextView) rootview.findViewById(R.id.tv_address);
	}

	@Override
	protected void setViewData() {
		// The licence image URL is the R.string.ip prefix followed by the license value.
		String imgurl = getString(R.string.ip)+getParse().isNull(company.get("license"));
		imageLoader.displayImage(imgurl, img_0, options);
		tv_0.setText(getParse().isNull(company.get("range")));
		tv_profile_1.setText(getParse().isNull(company.get("desc")));
		// Each of the two format strings receives the looked-up value as its only argument.
		tv_contacts.setText(String.format(getString(R.string.contacts_zh_), getParse().isNull(company.get("linkman"))));
		tv_phone.setText(String.format(getString(R.string.phone_zh_), getParse().isNull(company.get("linkphone"))));
		
		// one star per level
		int lv = getParse().parseInt(company.get("level"));
		String lvStar = "";
		// Example: level 3 gives three stars; zero or a negative level leaves the rating empty.
		if (lv > 0) {
			for (int i = 0; i < lv; i++) {
				lvStar = lvStar + "★";
			}
		}
		tv_cumulative_score.setText(lvStar);
		// The address label is written in code, not taken from a string resource.
		String addressStr = "地址：" + getParse().isNull(company.get("address"));
		tv_address.setText(addressStr);
	}

	@Override
	protected void initEvent() {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void getData() {
	}

	@Override
	protected void handlerMessage(Message msg) {
	}
}
