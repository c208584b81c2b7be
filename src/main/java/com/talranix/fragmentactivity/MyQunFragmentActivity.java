/*
 * Shows the user's own chat groups in a pull-to-refresh list that is loaded page by page, where
 * each row opens the group chat or deletes the group. getData sets a URL template with a page
 * placeholder. getDataThread fills it with the next page number and starts one background fetch,
 * whose result codes come back to handlerMessage through the handler. pos, isRefresh and
 * isLoadMore are shared by the gesture callbacks, the fetch and the reply: a gesture sets its
 * flag, the reply clears it and finishes the matching header or footer, and a failure or empty
 * page steps pos back. Deletes go through PostDataThread with their own reply codes, and the row
 * index waits in deleted until the reply.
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
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的群 界面
 * @FileName:    com.talranix.fragmentactivity.MyQunFragmentActivity.java
 */
public class MyQunFragmentActivity extends MyBaseFragmentActivity implements PullToRefreshLayout.OnRefreshListener {
	private String URL;								//请求URL
	/**
	 * Last page number requested. getDataThread pre-increments it, so from 0 the request asks for
	 * page 1, and failed or empty replies decrement it so the same page is asked for again.
	 */
	private int pos = 0;
	private int deleted;							//删除的群，服务器确认后移除
	
	private int width;                              //窗口宽度
	private Map<String, Object> user; 				//存储用户信息
	private ProgressDialog pd; 						//加载progressDialog
	
	/**
	 * Rounded settings used only for the row head images; the adapter constructor is given
	 * options, not these.
	 */
	private DisplayImageOptions optionsR;			//设置图片显示相关参数

	private GetDataThread getDataThread;
	
	/**
	 * Each flag is set by its gesture callback and cleared once the header or footer has been
	 * finished, by the reply or by a refused start.
	 */
	private boolean isRefresh; //是否刷新
	private boolean isLoadMore; //是否加载更多
	
	private MyTitleBar mtb_title; //标题
	private PullToRefreshLayout mRefreshLayout; //刷新布局
	private PullableListView mListView;
	/**
	 * Every row loaded so far. The adapter is handed this same list through setData after each
	 * change.
	 */
	protected ArrayList<Map<String, Object>> mArrayList;
	private PlvDesignerAdapter mAdapter;
	
	/**
	 * Covers the deprecated getDefaultDisplay().getWidth() call below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_myqun);
		width = getWindowManager().getDefaultDisplay().getWidth();
		user = ((MyApplication)getApplication()).getUser_2();
		pd = new ProgressDialog(this);
		// The corner radius is 35dp converted to pixels for this screen.
		optionsR = new DisplayImageOptions.Builder() //
				.showImageOnLoading(R.drawable.user_head_loading_img) //
				.showImageForEmptyUri(R.drawable.user_head_loading_img) //
				.showImageOnFail(R.drawable.user_head_loading_img) //
				.cacheInMemory(true) //
				.cacheOnDisk(true) //
				.considerExifParams(true) //
				.displayer(new RoundedBitmapDisplayer(utils.dp2px(getApplicationContext(), 35.0F))) // 设置成圆角图片
				.build();
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar)findViewById(R.id.mtb_title);
		
		// Created empty here; handlerMessage still re-creates it if it is found null.
		mArrayList = new ArrayList<Map<String,Object>>();
		mListView = (PullableListView)findViewById(R.id.content_view);
		mRefreshLayout = (PullToRefreshLayout)findViewById(R.id.refresh_view);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.my_qun_zh));
		mtb_title.setTopHeight(statusBarHeight);
		mtb_title.setRightVisibility(View.VISIBLE);
		mtb_title.setRightImage(R.drawable.bt_bianji);
	}
	
	@Override
	protected void initEvent() {
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//利用系统调用物理键back的功能关闭程序
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
		
		mtb_title.setRightImageOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), QunFoundFragmentActivity.class);
				// Request code 5000 is matched in onActivityResult, which reloads the list from
				// page 1 whatever result comes back.
				startActivityForResult(intent, 5000);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		
		mRefreshLayout.setOnRefreshListener(this);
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
	protected void getData() {
		// %d is replaced by the page number and the page size is fixed at 16. The user's sid is
		// appended straight after the formatted string.
		URL = "/AMAPI/DataListCenter.aspx?pos=%d&psize="+16+"&AppType=chatgroup_byOwnerID";
		getDataThread();
	}
	
	private void getDataThread() {
		// Example: after onRefresh sets pos to 0, this asks for pos=1; a following load-more asks
		// for pos=2.
		String url = String.format(URL, ++pos) + getParse().isNull(user.get("sid"));
		// Only one fetch runs at a time. A gesture that arrives while one is running is ended at
		// once with status 1, so the pull header does not stay spinning, and gives the page number
		// back.
		if (!isAlive(getDataThread)) {
			// The three codes are the msg.what values handlerMessage receives for data, network
			// failure and bad data.
			getDataThread = new GetDataThread(getApplicationContext(), url, handler, 32768, 39321, 39320);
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
	protected void handlerMessage(Message msg) {
		ArrayList<Map<String, Object>> list;
		Map<String, Map<String, Object>> map;
		switch (msg.what) {
		case 32768: //返回的数据正常
			map = (Map<String, Map<String, Object>>)msg.obj;
			list = Resolve.getInstance().getList(map, "item");
			// An empty page means the pre-incremented page does not exist, so pos steps back. On a
			// refresh it also empties the list, since the first page has no groups.
			if (null==list || list.size()==0) {
				utils.showToast(getApplicationContext(), "没有更多数据了");
				pos--;
				if (isRefresh) {
					if (mArrayList == null) {
						mArrayList = new ArrayList<Map<String,Object>>();
					}
					mArrayList.clear();
					if (mAdapter != null) {
						mAdapter.setData(mArrayList);
					}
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
				mArrayList = new ArrayList<Map<String,Object>>();
			}
			if (isRefresh) {
				mArrayList.clear();
			}
			// Removing before adding drops rows equal to incoming ones, so re-fetching a page
			// moves its rows to the end instead of doubling them. Example: page 2 fetched twice
			// leaves its 16 rows once.
			mArrayList.removeAll(list);
			mArrayList.addAll(list);
			// The adapter is attached on the first non-empty reply only; before that the list view
			// has none.
			if (mListView.getAdapter() == null) {
				if (mAdapter == null) {
					mAdapter = new PlvDesignerAdapter(mArrayList, getApplicationContext(), imageLoader, options);
				} else {
					mAdapter.setData(mArrayList);
				}
				mListView.setAdapter(mAdapter);
			} else {
				// Later replies refresh the attached adapter with the grown list.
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
		case 39321: //网络或其他异常
			// Undoes the pre-increment so a retry asks for the same page.
			pos--;
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			if (isRefresh) {
				mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				isRefresh = false;
			}
			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				isLoadMore = false;
			}
			break;
		case 39320: //返回的数据异常
			pos--;
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			if (isRefresh) {
				mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				isRefresh = false;
			}
			if (isLoadMore) {
				mRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				isLoadMore = false;
			}
			break;
		// Reply to a delete request. The row is removed here, once the server has deleted it, so a
		// refused delete keeps it. Success is the code "200", compared as a string.
		case 20480:
			map = (Map<String, Map<String, Object>>)msg.obj;
			list = Resolve.getInstance().getList(map, "result");
			if (null==list || list.size()==0) {
				break;
			}
			if ("200".equals(getParse().isNull(list.get(0).get("code")))) {
				//成功后需要做的事情
				utils.showToast(getApplicationContext(), "删除群成功！");
				// Removes by the index saved when the user confirmed, then rebinds the adapter.
				mArrayList.remove(deleted);
				mAdapter.setData(mArrayList);
			} else {
				utils.showToast(getApplicationContext(), getParse().isNull(list.get(0).get("msg")));
			}
			break;
		case 20481: //删除群时网络异常，页码不变
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		default:
			break;
		}
		// Runs after every code, unknown ones included, so the progress dialog never stays up
		// after a reply.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			//利用系统调用物理键back的功能关闭程序
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isRefresh = true;
		// Restarts paging so the request asks for page 1. Old rows are cleared only when the reply
		// arrives, so a failed refresh keeps them.
		pos = 0;
		getDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		isLoadMore = true;
		// Keeps pos, so the request asks for the page after the last one loaded.
		getDataThread();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the 5000 request clears the list and fetches page 1. isRefresh is not
		// set, so the reply just fills the emptied list.
		if (requestCode == 5000) {
			pos = 0;
			mArrayList.clear();
			if (mAdapter != null) {
				mAdapter.setData(mArrayList);
			}
			getDataThread();
		}
	}
	
	/**
	 * Binds each group map to an item_myqun row, reusing inflated rows through a ViewHolder kept
	 * in the view tag.
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(final int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_myqun, null);
				holder = new ViewHolder();
				holder.ll_qun = (LinearLayout)layout.findViewById(R.id.ll_qun);
				holder.img_person = (ImageView)layout.findViewById(R.id.img_person);
				holder.tv_person = (TextView)layout.findViewById(R.id.tv_person);
				holder.ll_delete = (LinearLayout)layout.findViewById(R.id.ll_delete);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder)layout.getTag();
			}
			initView(position, holder);
			return layout;
		}
		
		/**
		 * Listeners are recreated on every bind, so a recycled row acts on its current position,
		 * not the one it was first made for.
		 */
		private void initView(final int position, ViewHolder holder) {
			// The "pic" value is a path joined to the server address (R.string.ip). Row images use the rounded
			// optionsR settings.
			String imgurl = getString(R.string.ip) + getParse().isNull(list.get(position).get("pic"));
			imageLoader.displayImage(imgurl, holder.img_person, optionsR, animateFirstListener);
			holder.tv_person.setText(getParse().isNull(list.get(position).get("name")));
			holder.ll_qun.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), MessageFragmentActivity.class);
					Bundle bundle = new Bundle();  
					// The whole row map goes as a Serializable under "message", with "messagetype"
					// set to "qunMessage" and "ismyqun" set to "ok".
					bundle.putSerializable("message", (Serializable) list.get(position));
					bundle.putSerializable("messagetype", "qunMessage");
					bundle.putSerializable("ismyqun", "ok");
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			});
			holder.ll_delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only the positive button sends the delete; the negative button just closes
					// the dialog.
					new AlertDialog.Builder(MyQunFragmentActivity.this.mContext).setTitle("提示").setMessage("确认删除这个群吗？")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Post fields: opt=delete, the user's token, and the group's sid as
							// field_4.
							Map<String, String> m = new HashMap<String, String>();
							m.put("opt", "delete");
							m.put("token", getParse().isNull(user.get("token")));
							m.put("field_4", getParse().isNull(list.get(position).get("sid")));
							// The row is removed once the 20480 reply says 200.
							deleted = position;
							// The reply arrives on the activity handler as 20480, or as 20481 on
							// network failure.
							new PostDataThread("/AMAPI/OptChatGroup.aspx", m, MyQunFragmentActivity.this.handler, 20480, 20481).start();
						}
					}).setNegativeButton("否", null).show();
				}
			});
		}
		
		/**
		 * Holds the four row views looked up once at inflation.
		 */
		class ViewHolder {
			LinearLayout ll_qun;
			ImageView img_person;
			TextView tv_person;
			LinearLayout ll_delete;
			
		}
		
	}

}
