/*
 * Shows a two-column grid of promoted businesses for the area chosen in FirstFragmentActivity.
 * init reads the screen width and the area map, and getData starts a GetDataThread whose URL
 * carries the area id. The thread reports back through handler, and handlerMessage handles code
 * 0x8000 as success and 0x9999 or 0x9998 as failure. On success the list goes to setAdapter and
 * the grid is resized to fit every row. On an empty result or a failure, tv_refresh is shown and
 * repeats the request when tapped.
 */
package com.talranix.fragment.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.talranix.adapter.TuiGuangAdapter;
import com.talranix.base.BaseFragment;
import com.talranix.fragmentactivity.DetailsFragmentActivity;
import com.talranix.fragmentactivity.FirstFragmentActivity;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * 推广商家Fragment
 */
public class TuiGuangFragment extends BaseFragment {

	private GridView contentview;

	private int width;

	private TuiGuangAdapter adapter;

	private TextView tv_refresh;

	private Map<String, Object> area;

	/**
	 * Set to true in init and cleared after the first reply reaches handlerMessage; while it is
	 * true, onResume does not fetch.
	 */
	private boolean isFirstLoad = false;

	/**
	 * 当点击数据为空的时候点一下重新刷新一下数据。
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// tv_refresh becomes clickable again only in handlerMessage, on an empty result or a
		// failure code; after a non-empty success it stays hidden.
		case R.id.tv_refresh:
			// 第一步点击后就要设他不可点击，要等到一系列处理结束后无论成功与否再设为可点击，防止阴魂不散的快速点击。
			tv_refresh.setClickable(false);
			// 重新获取数据
			new GetDataThread(
					getActivity().getApplicationContext(),
					"AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=company_byAD_byAreaSID"
							+ getParse().isNull(area.get("id")), handler, 0x8000, 0x9999, 0x9998).start();
			break;

		default:
			break;
		}
	}

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_tuiguang);
		isFrist = true;
		isFirstLoad = true;
		// 获取屏幕宽度
		width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		// area is parsed here and again on each later onResume, so the id in the request follows
		// area changes made in the host activity.
		area = getParse().parseMap(((FirstFragmentActivity) getActivity()).getArea());
	}

	@Override
	protected void initView(View rootview) {
		contentview = (GridView) rootview.findViewById(R.id.contentview);
		tv_refresh = (TextView) rootview.findViewById(R.id.tv_refresh);
	}

	@Override
	protected void setViewData() {
	}

	@Override
	protected void initEvent() {
		tv_refresh.setOnClickListener(this);
		// GridView的点击事件
		contentview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.my_scale_10_8));
				// The row is read from the adapter attached to the grid, so position matches the
				// list last passed to setAdapter.
				Map<String, Object> map = ((TuiGuangAdapter) parent.getAdapter()).getData().get(position);
				Intent intent = new Intent(getActivity().getApplicationContext(), DetailsFragmentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("company", (Serializable) map);
				intent.putExtras(bundle);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
	}

	/**
	 * 获取数据
	 */
	@Override
	protected void getData() {
		// The area id is appended straight after the AppType value; the three codes tell
		// GetDataThread which message to send for success and for each failure.
		String url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=company_byAD_byAreaSID"
				+ getParse().isNull(area.get("id"));
		new GetDataThread(getActivity().getApplicationContext(), url, handler, 0x8000, 0x9999, 0x9998).start();
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 0x8000:// 成功
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(mapXML, "item");
			// An empty list still reaches setAdapter, so stale rows are replaced even though the
			// grid is then hidden.
			if (itemList != null) {
				setAdapter(itemList);
			}
			if (itemList == null || itemList.size() == 0) {
				tv_refresh.setVisibility(View.VISIBLE);
				contentview.setVisibility(View.GONE);
				tv_refresh.setClickable(true);
			} else {
				tv_refresh.setVisibility(View.GONE);
				contentview.setVisibility(View.VISIBLE);
				// Row count is size divided by two, rounded up: 5 items give 2 + 1 = 3 rows.
				int gridViewLine = itemList.size() % 2 == 0 ? itemList.size() / 2 : itemList.size() / 2 + 1;// 总共排几行
				// 每列宽度的4/5，再加上商铺名高度50dp = 每个gridviewitem的高度
				float gridViewItem_height = (float) ((width - utils.dp2px(getActivity().getApplicationContext(), 25)) / 2)
						/ 5 * 4
						+ utils.dp2px(getActivity().getApplicationContext(), 50);
				ViewGroup.LayoutParams params = contentview.getLayoutParams();
				// Three rows of 554 give 1662 px, a fixed height that shows every item without the
				// grid scrolling on its own.
				params.height = (int) (gridViewLine * gridViewItem_height);// 设置高度
				contentview.setLayoutParams(params);
			}
			break;
		case 0x9998:
			// 如果是没数据那么蒙版显示
			tv_refresh.setVisibility(View.VISIBLE);
			contentview.setVisibility(View.GONE);
			tv_refresh.setClickable(true);
			break;
		case 0x9999:
			tv_refresh.setVisibility(View.VISIBLE);
			contentview.setVisibility(View.GONE);
			tv_refresh.setClickable(true);
			break;
		}
		// Cleared on every outcome, so later onResume calls always refetch.
		isFirstLoad = false;
	}

	/**
	 * 为GridView添加适配器
	 */
	private void setAdapter(ArrayList<Map<String, Object>> itemList) {
		// An adapter is attached only when the grid has none; the kept adapter is reused with the
		// new list if one already exists.
		if (contentview.getAdapter() == null) {
			if (adapter == null) {
				adapter = new TuiGuangAdapter(itemList, getActivity().getApplicationContext(), imageLoader, options, width
						- utils.dp2px(getActivity().getApplicationContext(), 25));
			} else {
				adapter.setData(itemList);
			}
			contentview.setAdapter(adapter);
		} else {
			// If the attached adapter cannot take the list, the kept adapter receives it instead.
			try {
				((TuiGuangAdapter) contentview.getAdapter()).setData(itemList);
			} catch (Exception e) {
				adapter.setData(itemList);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isFirstLoad) {
			area = getParse().parseMap(((FirstFragmentActivity) getActivity()).getArea());
			getData();
		}
	}
}
