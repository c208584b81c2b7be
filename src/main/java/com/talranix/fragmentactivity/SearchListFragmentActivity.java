/*
 * Shows a paged list of search results fetched from a server by keyword and area, with
 * pull-to-refresh and load-more. init reads the search string and area map from the launching
 * intent, getData sets the URL template and starts the first request, and getDataThread formats
 * the page number into it and runs one GetDataThread at a time. Results come back through
 * handlerMessage, keyed by the codes passed to that thread. pos, isRefresh and isLoadMore are
 * shared by the gesture callbacks, the request starter and the handler. The inner adapter binds
 * each result map to a row and opens a details screen on tap.
 */
package com.talranix.fragmentactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Description : 搜索到的公司列表
 */
public class SearchListFragmentActivity extends MyBaseFragmentActivity
        implements PullToRefreshLayout.OnRefreshListener {
	
	private MyTitleBar mtb_title;
	/**
	 * Rows gathered across every loaded page; cleared on refresh, appended to on load-more.
	 */
	protected ArrayList<Map<String, Object>> mArrayList;

	private PullableListView mListView;

	private PullToRefreshLayout mRefreshLayout;

	private String searStr = "";
	private Map<String, Object> user;
	private Map<String, Object> area;
	private int width;

	/**
	 * Last page number requested. getDataThread pre-increments it, so from 0 the first request
	 * asks for page 1; every path where a request fails, returns nothing or cannot start
	 * decrements it again.
	 */
	private int pos = 0;
	private PlvDesignerAdapter mAdapter;

	private String URL;
	private GetDataThread getDataThread;
	/**
	 * Set by the matching gesture callback and reset once that gesture's indicator is finished, so
	 * each pull gets exactly one finish call here.
	 */
	private boolean isRefresh;
	private boolean isLoadMore;
	
	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {
		// The three codes are the ones handed to GetDataThread in getDataThread, so the constants
		// must stay in step with that call.
		switch (msg.what) {
		case 32768:    //获取数据
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(
					map, "item");
			// An empty page rolls pos back, so the next load-more asks for the same page again. On
			// a refresh, an empty result also clears the shown list so stale rows from an earlier
			// search do not remain.
			if (itemList == null || itemList.size() == 0) {
				utils.showToast(getApplicationContext(), "没有更多数据了");
				pos--;
				if (isRefresh) {
					if(mArrayList == null)
						mArrayList = new ArrayList<Map<String, Object>>();
					mArrayList.clear();
					if(mAdapter != null) 
					mAdapter.setData(mArrayList);
				}
				if (isRefresh) {
					mRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					isRefresh = false;
				}
				if (isLoadMore) {
					mRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					isLoadMore = false;
				}
				break;
			}

			if (mArrayList == null) {
				mArrayList = new ArrayList<Map<String, Object>>();
			}
			if (isRefresh) {
				mArrayList.clear();
			}
			// Removing before adding moves rows equal (by Map.equals) to incoming ones to the end
			// instead of duplicating them: list [A, B] plus page [B, C] becomes [A] and then [A,
			// B, C].
			mArrayList.removeAll(itemList);
			mArrayList.addAll(itemList);
			// The adapter is created and attached on the first non-empty page only; later pages
			// just swap its data.
			if (mListView.getAdapter() == null) {
				if (mAdapter == null) {
					mAdapter = new PlvDesignerAdapter(mArrayList,
							getApplicationContext(), imageLoader, options);
				} else {
					mAdapter.setData(mArrayList);
				}
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.setData(mArrayList);
			}
			if (isRefresh) {
				mRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				isRefresh = false;
			}
			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				isLoadMore = false;
			}
			break;
		case 39320: // 数据解析错误
			// Rolling pos back lets the next gesture retry the same page; the indicator is
			// finished with FAIL so it stops spinning.
			pos--;
			utils.showToast(getApplicationContext(),
					getString(R.string.data_exception_zh));
			if (isRefresh) {
				mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				isRefresh = false;
			}
			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				isLoadMore = false;
			}
			break;
		case 39321: // 网络异常处理
			pos--;
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			if (isRefresh) {
				mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				isRefresh = false;
			}
			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				isLoadMore = false;
			}
			break;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_search_list);
		// The "area" extra must be present, because getDataThread calls area.get without a null
		// check.
		Intent intent = getIntent();
		searStr = getParse().isNull(getIntent().getSerializableExtra("searStr"));
		width = getWindowManager().getDefaultDisplay().getWidth();
		user = ((MyApplication) getApplication()).getUser_2();
		area = (Map<String, Object>) intent.getSerializableExtra("area");
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		mArrayList = new ArrayList<Map<String, Object>>();
		mListView = (PullableListView) findViewById(R.id.content_view);
		mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.sousuo_zh));
		mtb_title.setTopHeight(statusBarHeight);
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
		mRefreshLayout.setOnRefreshListener(this);
	}

	@Override
	protected void getData() {
		// %d takes the page number and psize fixes 16 rows per page.
		URL = "AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=company_byCate";
		getDataThread();
	}
	
	private void getDataThread() {
		String areaSID = getParse().isNull(area.get("id"));
		
		// With pos 0 this requests page 1, and the keyword and area id are appended directly after
		// the AppType value, e.g. "...pos=1&psize=16&AppType=company_byCate_byKWords" + searStr +
		// "_byAreaSID" + areaSID.
		String url = String.format(URL, ++pos) + "_byKWords" + searStr + "_byAreaSID" + areaSID;
		// Only one request runs at a time. When a request is already running, the pull gesture is
		// finished with the failure code so the indicator does not stay spinning, and the page
		// number is given back.
		if (!isAlive(getDataThread)) {
			// The thread posts its result to handler with what set to 32768 on success, 39321 or
			// 39320 on the two error paths handled in handlerMessage.
			getDataThread = new GetDataThread(getApplicationContext(),
					url, handler, 32768,
					39321,
					39320);
			getDataThread.start();
		} else {
			pos--;
			utils.showToast(getApplicationContext(), getString(R.string.loading_));
			if (isRefresh) {
				mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				isRefresh = false;
			}
			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				isLoadMore = false;
			}
		}

	}
	
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isRefresh = true;
		// Resetting to 0 makes the pre-increment in getDataThread request page 1 again.
		pos = 0;
		getDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		isLoadMore = true;
		// pos is left as is, so the request asks for the page after the last one loaded.
		getDataThread();
	}
	
	/**
	 * Description : 搜索结果公司列表Adapter
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {
		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Child views are looked up only when a new row is inflated; recycled rows reuse the
			// holder stored in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_collection, null);
				viewHolder = new ViewHolder();
				viewHolder.my_background = (ImageView) convertView.findViewById(R.id.my_background);
				viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);	
				viewHolder.tv_range = (TextView) convertView.findViewById(R.id.tv_range);	
				viewHolder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
				viewHolder.tv_zan = (TextView) convertView.findViewById(R.id.tv_zan);	
				viewHolder.renzheng_ll = (LinearLayout) convertView.findViewById(R.id.renzheng_ll);	
				viewHolder.rl_classlist = (RelativeLayout) convertView.findViewById(R.id.rl_classlist);	
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Binding runs for recycled rows too, so each row shows the data for its current
			// position.
			initView(position, viewHolder);
			return convertView;
		}

		private void initView(final int position, ViewHolder viewHolder) {
			// Each missing field is passed through getParse().isNull before display, the same as
			// the other lookups in this file.
			String imgurl = getString(R.string.ip) + getParse().isNull(list.get(position).get("license"));
			// The image path comes from the row's "license" value, appended to the server address (R.string.ip).
			imageLoader.displayImage(imgurl, viewHolder.my_background,
					options, animateFirstListener);
			viewHolder.tv_name.setText(getParse().isNull(list.get(position).get("title")));
			viewHolder.tv_range.setText("简介：" + getParse().isNull(list.get(position).get("desc")));
			viewHolder.tv_address.setText("地址："+getParse().isNull(list.get(position).get("address")));
			viewHolder.tv_zan.setText(getParse().isNull(list.get(position).get("stars")));
			// The listener is set again on every bind so the captured position matches the row now
			// shown. The whole row map goes to the details screen as the "company" extra, which
			// needs the map instance to be Serializable for the cast to succeed.
			viewHolder.rl_classlist.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), DetailsFragmentActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("company", (Serializable) list.get(position));
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			});
		}
		
		class ViewHolder {  
			ImageView my_background;
			TextView tv_name;
			TextView tv_range;
			TextView tv_address;
			TextView tv_zan;
			LinearLayout renzheng_ll;
			RelativeLayout rl_classlist;
		}  	
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按返回键时关闭当前页面并播放退出动画
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		// Keys other than back keep the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
