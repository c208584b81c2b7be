/*
 * Lists the areas of the city passed in the starting Intent and returns the chosen one to the
 * caller. The city map's text entry holds ListObjs, and each of its entries is shown by its tag
 * field. Tapping a row sets RESULT_OK with the area map and the cityArea string, and then closes
 * the screen.
 */
package com.talranix.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class ChooseAreaFragmentActivity extends MyBaseFragmentActivity {

	private MyTitleBar mtb_title; // 标题

	private ListView lv_area; // 区域集合

	/**
	 * Read from the city extra in init; a null map leaves the list empty and shows a no-data
	 * toast.
	 */
	private Map<String, Object> city; // 城市，用于得到区域的集合

	/**
	 * Label passed in by the caller; when it is null, it comes back as null with no area name
	 * appended.
	 */
	private String cityArea;

	@Override
	public void onClick(View v) {

	}

	@Override
	protected boolean isUserMapNull() {
		return true;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {

	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_choose_area);

		// The caller must put a Map under the city extra for this cast to hold.
		city = (Map<String, Object>) getIntent().getSerializableExtra("city");

		cityArea = getIntent().getStringExtra("cityArea");

	}

	@Override
	protected void initView() {

		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);

		lv_area = (ListView) findViewById(R.id.lv_area);

	}

	@Override
	protected void setViewData() {

		mtb_title.setText("选择区域");
		mtb_title.setTopHeight(statusBarHeight);

		lv_area.setSelector(getResources().getDrawable(R.drawable.bg_cccccc));

		if (city != null) {

			ArrayList<Map<String, Object>> areaList = getParse()
					.parseList(getParse().parseMap(city.get("text")).get("ListObjs"));

			lv_area.setAdapter(new MyAdapter(areaList, getApplicationContext()));

		} else {
			utils.showToast(getApplicationContext(), "暂无数据");
		}

	}

	@Override
	protected void initEvent() {

		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});

		lv_area.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Map<String, Object> area = ((MyAdapter) parent.getAdapter()).getData().get(position);

				Intent in = new Intent();

				// Cast to Serializable so that the whole area map travels in the result Intent.
				in.putExtra("area", (Serializable) area);

				if (cityArea != null) {

					// For example, a cityArea of "A B" and an area tag of "C" becomes "A B C".
					cityArea += (" " + getParse().isNull(area.get("tag")));

				}

				in.putExtra("cityArea", cityArea);

				setResult(Activity.RESULT_OK, in);
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});

	}

	@Override
	protected void getData() {

	}

	/**
	 * The back key finishes with the slide-out animation and consumes the event, so no result is
	 * set and the caller gets no area.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean b;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}

	/**
	 * Area list adapter; every row shows the tag field of its entry.
	 */
	class MyAdapter extends MyBaseAdapter {

		private final String[] KEY = { "tag" };

		public MyAdapter(ArrayList<Map<String, Object>> list, Context context) {
			super(list, context);
		}

		public MyAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView textView;

			// New rows are 16sp TextViews with 8dp side and 13dp vertical padding; recycled rows
			// only get new text.
			if (convertView == null) {
				textView = new TextView(getApplicationContext());
				textView.setTextSize(16.0f);

				textView.setPadding(utils.dp2px(getApplicationContext(), 8), utils.dp2px(getApplicationContext(), 13),
						utils.dp2px(getApplicationContext(), 8), utils.dp2px(getApplicationContext(), 13));

				textView.setTextColor(0xff262626);

			} else {
				textView = (TextView) convertView;
			}

			displayText(KEY, position, textView);

			return textView;
		}

	}
}
