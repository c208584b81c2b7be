/*
 * Shows the user's saved businesses as a paged list with pull-to-refresh and load-more, where each
 * row opens a detail screen or, after a confirm dialog, drops the bookmark on the server. getData
 * sets a URL template, and getDataThread fills in the next page number and the user's sid, then
 * starts a background GetDataThread whose reply comes back through handlerMessage. That handler
 * shares state with the pull callbacks: pos counts the pages asked for, isRefresh and isLoadMore
 * say which indicator to close, and deleted holds the row index awaiting the server's removal
 * reply.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CollectionFragmentActivity extends MyBaseFragmentActivity
		implements PullToRefreshLayout.OnRefreshListener {
	private PullableListView mListView;
	private PullToRefreshLayout mRefreshLayout;
	private PlvDesignerAdapter mAdapter;
	private MyTitleBar mtb_title;
	private int width;
	private String URL;
	private Map<String, Object> user;
	private ProgressDialog pd;
	/**
	 * Number of the last page asked for; getDataThread raises it before each request, and a
	 * refused request, an empty page or an error reply lowers it back, so after a reply it counts
	 * only the pages that delivered rows since the last refresh.
	 */
	private int pos = 0;
	private int deleted;// 取消收藏的行，服务器确认后移除
	/**
	 * Set by onRefresh or onLoadMore and cleared once the matching indicator is closed, whatever
	 * the outcome; onRefresh also reads isRefresh after the request to learn whether it was
	 * refused.
	 */
	private boolean isRefresh;
	private boolean isLoadMore;
	private GetDataThread getDataThread;
	protected ArrayList<Map<String, Object>> mArrayList;

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_collection);
		width = getWindowManager().getDefaultDisplay().getWidth();
		// This map must be non-null, since every list request reads its "sid" entry.
		user = ((MyApplication) getApplication()).getUser_2();
		pd = new ProgressDialog(this);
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
		mtb_title.setText(getString(R.string.collection_zh));
		mtb_title.setTopHeight(statusBarHeight);
	}

	@Override
	protected void initEvent() {
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CollectionFragmentActivity.this.finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
		mRefreshLayout.setOnRefreshListener(this);
	}

	@Override
	protected void getData() {
		// %d takes the page number and psize asks for 16 rows a page; getDataThread formats this
		// field, so it must be set before any pull callback starts a request.
		URL = "AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=bdlb_byUseType";
		getDataThread();
	}

	private void getDataThread() {
		// Pre-increments pos, so from pos 0 the request asks for page 1; the sid, passed through
		// isNull, is appended straight after the template.
		String url = String.format(URL, ++pos)
				+ getParse().isNull(user.get("sid"));
		// Only one list request runs at a time; a pull made while one is running just ends the
		// pull indicator with the failure state and gives the page number back.
		if (!isAlive(getDataThread)) {
			getDataThread = new GetDataThread(getApplicationContext(), url,
					handler, 32768, 39321, 39320);
			getDataThread.start();
		} else {
			// Undoes the ++pos above, leaving the page count as it was before the call.
			pos--;
			utils.showToast(getApplicationContext(),
					getString(R.string.loading_));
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
		switch (msg.what) {
		case 32768:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			// The reply's "item" list holds the rows of the page; null or empty means the page
			// lies past the end.
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance()
					.getList(map, "item");
			if (itemList == null || itemList.size() == 0) {
				utils.showToast(getApplicationContext(), "没有更多数据了");
				// Takes back the page number that gave nothing, so the next load-more asks for the
				// same page again.
				pos--;
				// On a refresh an empty first page means no bookmarks remain, so the shown rows
				// are cleared rather than kept.
				if (isRefresh) {
					if (mArrayList == null)
						mArrayList = new ArrayList<Map<String, Object>>();
					mArrayList.clear();
					if (mAdapter != null)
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
			if (mArrayList == null)
				mArrayList = new ArrayList<Map<String, Object>>();
			if (isRefresh)
				mArrayList.clear();
			// Map equality compares entries, so a row already shown that comes again is moved to
			// the end instead of appearing twice; on a refresh the clear above leaves only the new
			// page.
			mArrayList.removeAll(itemList);
			mArrayList.addAll(itemList);
			// The adapter is attached only the first time rows arrive; later replies just hand it
			// the list again.
			if (mListView.getAdapter() == null) {
				if (mAdapter == null)
					mAdapter = new PlvDesignerAdapter(mArrayList,
							getApplicationContext(), imageLoader, options);
				else
					mAdapter.setData(mArrayList);
				mListView.setAdapter(mAdapter);
			} else
				mAdapter.setData(mArrayList);
			if (isRefresh) {
				mRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				isRefresh = false;
			}
			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				isLoadMore = false;
			}
			break;
		// 39320 and 39321 are the data-error and network-error codes passed to the list thread;
		// both give back the page number and end the pull indicators with the failure state.
		case 39320:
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
		case 39321:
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
		case 20481:// the uncollect post failed; no list page was asked for
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			break;
		case 20480:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> nobind = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance()
					.getList(nobind, "result");
			// The server message is shown both when the code is 200 and when it is not; only a 200
			// removes the row.
			if (resultList != null && resultList.size() > 0) {
				if ("200".equals(getParse().isNull(
						resultList.get(0).get("code")))) {
					utils.showToast(getApplicationContext(), getParse()
							.isNull(resultList.get(0).get("msg")));
					// deleted is an int, so this removes by index the row whose button was
					// confirmed, not a matching object.
					mArrayList.remove(deleted);
					mAdapter.setData(mArrayList);
				} else {
					utils.showToast(getApplicationContext(), getParse()
							.isNull(resultList.get(0).get("msg")));
				}
			}
			break;
		}
		// Runs after every message code, including codes the switch does not handle.
		if (pd.isShowing())
			pd.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back leaves with the same slide-out animation as the title bar's left button; other keys
		// keep the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isRefresh = true;
		// Saves the page count, because a refused request moves pos from 0 to 1 and back to 0.
		// Example: with 3 pages shown, pos is set to 0, the request asks for page 1 and pos
		// becomes 1; if refused it drops to 0 and is then set back to 3.
		int shown = pos;
		pos = 0;
		getDataThread();
		// a pull refused while another request runs keeps the count of the pages shown
		if (!isRefresh)
			pos = shown;
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		isLoadMore = true;
		// Asks for page pos plus one, whose rows are appended to those already shown.
		getDataThread();
	}

	/**
	 * Binds each row map it was given to an item_collection view, where a tap on the row opens the
	 * detail screen and the remove button asks before it posts.
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {
		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(final int position, View layout, ViewGroup parent) {
			final ViewHolder holder;
			// A recycled row view carries its holder in the tag, so the findViewById lookups run
			// only when a row is first inflated.
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_collection, null);
				holder = new ViewHolder();
				holder.my_background = (ImageView) layout
						.findViewById(R.id.my_background);
				holder.tv_name = (TextView) layout.findViewById(R.id.tv_name);
				holder.tv_range = (TextView) layout.findViewById(R.id.tv_range);
				holder.tv_address = (TextView) layout
						.findViewById(R.id.tv_address);
				holder.tv_zan = (TextView) layout.findViewById(R.id.tv_zan);
				holder.renzheng_ll = (LinearLayout) layout
						.findViewById(R.id.renzheng_ll);
				holder.rl_classlist = (RelativeLayout) layout
						.findViewById(R.id.rl_classlist);
				holder.zan_ll = (LinearLayout) layout.findViewById(R.id.zan_ll);
				holder.qxshoucang_ll = (LinearLayout) layout
						.findViewById(R.id.qxshoucang_ll);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			// Rebinds every field and listener on each call, since a recycled view still shows the
			// row it last held.
			initView(position, holder);
			return layout;
		}

		private void initView(final int position, final ViewHolder holder) {
			// The image address is the ip string resource followed by the row's "license" value.
			String imgurl = getString(R.string.ip)
					+ getParse().isNull(list.get(position).get("license"));
			imageLoader.displayImage(imgurl, holder.my_background, options,
					animateFirstListener);
			holder.tv_name.setText(getParse().isNull(list.get(position).get(
					"title")));
			holder.tv_range.setText("经营范围："
					+ getParse().isNull(list.get(position).get("range")));
			holder.tv_address.setText("地址："
					+ getParse().isNull(list.get(position).get("address")));
			// Every row hides the like and verification blocks and shows the remove-bookmark
			// button, whatever its data holds.
			holder.zan_ll.setVisibility(View.GONE);
			holder.renzheng_ll.setVisibility(View.GONE);
			holder.qxshoucang_ll.setVisibility(View.VISIBLE);
			holder.rl_classlist.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CollectionFragmentActivity.this.getApplicationContext(),
							DetailsFragmentActivity.class);
					Bundle bundle = new Bundle();
					// Passes the whole row map under "company"; the cast needs the map object to
					// implement Serializable.
					bundle.putSerializable("company", (Serializable) list
							.get(position));
					intent.putExtras(bundle);
					CollectionFragmentActivity.this.startActivity(intent);
					CollectionFragmentActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			});
			holder.qxshoucang_ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(CollectionFragmentActivity.this.mContext).setTitle("提示")
							.setMessage("确认取消收藏该商家吗？")
							.setPositiveButton("是", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Sends cmd "delt" with the row's "bdsid" as sid; the reply
									// reaches handlerMessage as 20480 on success or 20481 on
									// failure.
									Map<String, String> m = new HashMap<String, String>();
									m.put("cmd", "delt");
									m.put("sid",
													getParse()
															.isNull(list
																	.get(position)
																	.get("bdsid")));
									// The row is removed once the server's reply (20480) says
									// 200.
									deleted = position;
									new PostDataThread(
											"CAPool/UpdUABinder.aspx", m,
											CollectionFragmentActivity.this.handler, 20480,
											20481).start();
								}
							}).setNegativeButton("否", null).show();
				}
			});
		}

		class ViewHolder {
			ImageView my_background;
			TextView tv_name;
			TextView tv_range;
			TextView tv_address;
			TextView tv_zan;
			LinearLayout zan_ll;
			LinearLayout renzheng_ll;
			LinearLayout qxshoucang_ll;
			RelativeLayout rl_classlist;
		}

	}
}
