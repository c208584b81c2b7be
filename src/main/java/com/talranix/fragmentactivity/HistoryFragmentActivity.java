/*
 * Shows the signed-in user's browsing history as a list of company entries, newest visit first,
 * and lets the user wipe it. getData reads a cached per-user file on a worker thread, fills
 * mArrayList from the stored map's values, sorts them and posts message 16384. handlerMessage, on
 * the UI thread, then wraps the list in PlvDesignerAdapter or shows a no-data toast. The title
 * bar's right icon deletes the file and empties the list, and tapping a row opens
 * DetailsFragmentActivity with that entry.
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
import com.talranix.utils.SaveListObject;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class HistoryFragmentActivity extends MyBaseFragmentActivity implements
		PullToRefreshLayout.OnRefreshListener {
	private boolean isLoadMore, isRefresh;
	private Map<String, Object> user;
	private ProgressDialog pd;
	private GetDataThread getDataThread;
	private PullToRefreshLayout mRefreshLayout;
	private MyTitleBar mtb_title;
	private PullableListView mListView;
	private PlvDesignerAdapter mAdapter;
	private ArrayList<Map<String, Object>> mArrayList;
	private String URL;
	Context mContext;
	/**
	 * Visit records read from historyFile, keyed by a string; only the values are shown, and they
	 * are re-sorted, so the map's key order does not matter.
	 */
	private Map<String, Map<String, Object>> historyMap;
	private File historyFile;
	/**
	 * Screen width in pixels, read once in init.
	 */
	private int width;

	private int pos = 0;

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
		// Message 16384 is the one getData posts after filling mArrayList; the worker thread
		// finishes writing the list before sending it, so the list is complete when it is read
		// here.
		switch (msg.what) {
		case 16384:

			if (mArrayList != null && mArrayList.size() > 0) {
				mAdapter = new PlvDesignerAdapter(mArrayList, mContext,
						imageLoader, options);
				mListView.setAdapter(mAdapter);
			} else {
				utils.showToast(getApplicationContext(), "暂无数据！");
			}
			break;
		}
		// Runs after every message, not only 16384, so the progress dialog is dismissed whatever
		// the outcome.
		pd.cancel();
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_history);
		width = getWindowManager().getDefaultDisplay().getWidth();
		user = ((MyApplication) getApplication()).getUser_2();
		pd = new ProgressDialog(this);
		mContext = this;

	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		mListView = (PullableListView) findViewById(R.id.content_view);

	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.history_zh));
		mtb_title.setTopHeight(statusBarHeight);
		mArrayList = new ArrayList<Map<String, Object>>();
		mtb_title.setRightVisibility(View.VISIBLE);
		mtb_title.setRightImage(R.drawable.lajitong_img);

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
		mtb_title.setRightImageOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(mContext)
						.setTitle("提示")
						.setMessage("确认清除足迹吗？")
						.setPositiveButton("清除",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										utils.showToast(
												getApplicationContext(), "清除成功");
										// The file is deleted before the list is emptied, so the
										// next load finds nothing to read; the adapter, if one was
										// built, gets the emptied list so its rows disappear.
										historyFile.delete();
										if (mArrayList == null) {
											mArrayList = new ArrayList<Map<String, Object>>();
										}
										mArrayList.clear();
										if (mAdapter != null) {
											mAdapter.setData(mArrayList);
										}
									}
								}).setNegativeButton("取消", null).show();
			}
		});
		if (mAdapter != null) {
			mListView.setAdapter(mAdapter);
		}

	}

	@Override
	protected void getData() {
		Runnable dataRunnable = new Runnable() {

			@Override
			public void run() {
				// Browsing history is cached per user, keyed by the user's sid
				historyFile = utils.getCache(
						getApplicationContext(),
						"USER/user/userHistory",
						"userHistory"
								+ getParse().isNull(user.get("sid")), true);

				// A null result leaves the list empty, which handlerMessage then reports with the
				// no-data toast.
				historyMap = (Map<String, Map<String, Object>>) SaveListObject
						.getInstance().openObject(historyFile);
				if (historyMap != null) {
					for (String key : historyMap.keySet()) {
						mArrayList.add(historyMap.get(key));
					}
					// the latest visit first, by the time Details keeps with each entry
					Collections.sort(mArrayList, new Comparator<Map<String, Object>>() {
						@Override
						public int compare(Map<String, Object> a, Map<String, Object> b) {
							// Comparing b to a reverses the natural order: entries with times 500
							// and 900 end up as 900 then 500. Each entry must hold a Long under
							// time for these casts to succeed.
							return ((Long) b.get("time")).compareTo((Long) a.get("time"));
						}
					});
				}

				// Without a handler the list is still filled, but no message tells the UI to show
				// it.
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 16384;
					handler.sendMessage(msg);
				}
			}
		};
		new Thread(dataRunnable).start();
	}

	/**
	 * Binds each history entry map to an item_collection row, reusing rows through a ViewHolder.
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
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

		@Override
		public View getView(final int position, View layout, ViewGroup parent) {
			ViewHolder holder = null;
			// A null layout means there is no row to reuse, so one is inflated and its child views
			// are looked up once and stored in its tag; recycled rows skip these lookups.
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_collection, null);
				holder = new ViewHolder();

				holder.my_background = (ImageView) layout
						.findViewById(R.id.my_background);

				holder.tv_name = (TextView) layout.findViewById(R.id.tv_name);
				holder.tv_range = (TextView) layout
						.findViewById(R.id.tv_range);
				holder.tv_address = (TextView) layout
						.findViewById(R.id.tv_address);
				holder.tv_zan = (TextView) layout.findViewById(R.id.tv_zan);

				holder.renzheng_ll = (LinearLayout) layout
						.findViewById(R.id.renzheng_ll);

				holder.rl_classlist = (RelativeLayout) layout
						.findViewById(R.id.rl_classlist);

				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			initView(position, holder);
			return layout;
		}

		private void initView(final int position, ViewHolder holder) {
			// The image URL is the server base from R.string.ip followed by the entry's license
			// value.
			String imgurl = getString(R.string.ip)
					+ getParse().isNull(list.get(position).get("license"));

			imageLoader.displayImage(imgurl, holder.my_background, options,
					animateFirstListener);

			holder.tv_name.setText(getParse().isNull(
					list.get(position).get("title")));
			holder.tv_range.setText("经营范围：" + getParse().isNull(
					list.get(position).get("range")));
			holder.tv_address.setText("地址：" + getParse().isNull(
					list.get(position).get("address")));
			holder.tv_zan.setText(getParse().isNull(list.get(position)
					.get("stars")));
			// A new listener is set on each bind, so a recycled row always opens the entry at its
			// current position.
			holder.rl_classlist.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							DetailsFragmentActivity.class);
					Bundle bundle = new Bundle();
					// The cast requires the entry map to be Serializable at runtime;
					// DetailsFragmentActivity receives it under the key company.
					bundle.putSerializable("company", (Serializable) list.get(position));
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed here so the activity closes with the same slide animation as the title
		// bar's back icon; other keys go to the default handling.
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

	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

	}
}
