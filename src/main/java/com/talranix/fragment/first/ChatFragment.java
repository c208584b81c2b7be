/*
 * Shows the logged-in user's contacts followed by the groups they belong to in a pull-to-refresh
 * list. Loading chains two requests: the contact reply (32768) stores contactList and starts the
 * group request (32769), and the group reply merges both lists into the adapter. Both requests
 * report failure with 39321 or 39320. isRefresh marks a user pull, so the pull indicator is ended
 * only for pulls. getData runs when the view is built or rebuilt, when the page is shown again and
 * on every pull.
 */
package com.talranix.fragment.first;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragment;
import com.talranix.base.MyBaseAdapter;
import com.talranix.fragmentactivity.MessageFragmentActivity;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * 消息：当前用户的会话和联系人列表，点一行打开对应的聊天界面。
 */
public class ChatFragment extends BaseFragment implements PullToRefreshLayout.OnRefreshListener {
	private PullToRefreshLayout mRefreshLayout;
	private PullableListView mListView;
	private PlvDesignerAdapter mAdapter;
	private ArrayList<Map<String, Object>> userRoleList;
	/** 联系人，取到后再取我所在的群，一起显示 */
	private ArrayList<Map<String, Object>> contactList;
	/**
	 * Holds the last request thread started, so the alive check in getData also covers the group
	 * request started from handlerMessage.
	 */
	private GetDataThread getDataThread;
	private DisplayImageOptions optionsR;
	/**
	 * True only between a pull and the end of its request, and it decides whether finishRefresh
	 * has any effect.
	 */
	private boolean isRefresh = false;

	/**
	 * 保存用户角色列表(可能为null)，可能在碎片添加之前调用
	 */
	public void setUserRole(ArrayList<Map<String, Object>> userRoleList) {
		this.userRoleList = userRoleList;
	}

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_chat);
		// The round avatar's corner radius is 25 dp, turned into pixels.
		optionsR = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_head_loading_img)
				.showImageForEmptyUri(R.drawable.user_head_loading_img)
				.showImageOnFail(R.drawable.user_head_loading_img)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(utils.dp2px(getActivity().getApplicationContext(), 25.0F))).build();
	}

	@Override
	protected void initView(View rootview) {
		mRefreshLayout = (PullToRefreshLayout) rootview.findViewById(R.id.refresh_view);
		mListView = (PullableListView) rootview.findViewById(R.id.content_view);
		// 联系人一次取全，没有分页
		mListView.isLoadMore = false;
	}

	@Override
	protected void setViewData() {
	}

	@Override
	protected void initEvent() {
		mRefreshLayout.setOnRefreshListener(this);
	}

	@Override
	protected void getData() {
		// When logged out, the list is not cleared; only a pending pull is closed as failed.
		if (!isLogin()) {
			finishRefresh(PullToRefreshLayout.FAIL);
			return;
		}
		// isLogin just returned true, so the user is not null here.
		Map<String, Object> user = ((MyApplication) getActivity().getApplication()).getUser_2();
		// 同一时间只发一个请求
		if (getDataThread == null || !getDataThread.isAlive()) {
			// 32768 成功, 39321 网络异常, 39320 数据异常
			getDataThread = new GetDataThread(getActivity().getApplicationContext(),
					"/AMAPI/SimplePlanCmd.aspx?cmd=getContactList&data=" + getParse().isNull(user.get("sid")),
					handler, 32768, 39321, 39320);
			// Started only when no earlier request is still running. A call made while one runs,
			// and not from a pull, is dropped.
			getDataThread.start();
		} else if (isRefresh) {
			// A pull made while a request runs ends right away as failed instead of waiting for
			// that request.
			isRefresh = false;
			mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32768:
			contactList = Resolve.getInstance().getList((Map<String, Map<String, Object>>) msg.obj, "item");
			// MyHandler calls this method only while the activity is attached, so getActivity is
			// not null here.
			Map<String, Object> user = ((MyApplication) getActivity().getApplication()).getUser_2();
			// 32769 我所在的群(包括自己建的)
			getDataThread = new GetDataThread(getActivity().getApplicationContext(),
					"AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=chatgroup_byMemberID"
							+ getParse().isNull(user.get("sid")), handler, 32769, 39321, 39320);
			// Replacing getDataThread here keeps getData from starting another chain while the
			// group request runs.
			getDataThread.start();
			break;
		case 32769:
			// A new list is built each time, contacts first and then groups, so rows from an
			// earlier load never pile up.
			ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
			if (contactList != null) {
				itemList.addAll(contactList);
			}
			ArrayList<Map<String, Object>> groupList = Resolve.getInstance()
					.getList((Map<String, Map<String, Object>>) msg.obj, "item");
			if (groupList != null) {
				itemList.addAll(groupList);
			}
			// The adapter is created on the first successful load and reused after that.
			if (mAdapter == null) {
				mAdapter = new PlvDesignerAdapter(itemList, getActivity().getApplicationContext(), imageLoader, optionsR);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.setData(itemList);
			}
			if (itemList.size() == 0) {
				utils.showToast(getActivity().getApplicationContext(), "暂无联系人");
			}
			finishRefresh(PullToRefreshLayout.SUCCEED);
			break;
		case 39321:
			utils.showToast(getActivity().getApplicationContext(), getString(R.string.network_exception));
			finishRefresh(PullToRefreshLayout.FAIL);
			break;
		case 39320:
			utils.showToast(getActivity().getApplicationContext(), getString(R.string.data_exception_zh));
			finishRefresh(PullToRefreshLayout.FAIL);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the flag before ending the pull, so a reply that arrives later cannot end a pull
	 * twice.
	 */
	private void finishRefresh(int result) {
		if (isRefresh) {
			isRefresh = false;
			mRefreshLayout.refreshFinish(result);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// 每次切换到消息页时重新获取，登录用户可能已经变了
		if (!hidden) {
			// Reloading on show picks up a user who logged in or changed while the page was
			// hidden.
			getData();
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Set before getData so that the request it starts, or its refusal, ends this pull.
		isRefresh = true;
		getData();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The list has no paging, so a load-more gesture ends at once as successful.
		pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 打开聊天：有usersid的行是联系人(普通聊天)，其余是群(群聊，自己建的群带ismyqun=ok)
	 */
	private void startChat(Map<String, Object> row) {
		// A row with no usersid is treated as a group. For example, a group whose Member equals
		// the user's sid also gets ismyqun set to "ok".
		Map<String, Object> user = ((MyApplication) getActivity().getApplication()).getUser_2();
		Intent intent = new Intent(getActivity().getApplicationContext(), MessageFragmentActivity.class);
		Bundle bundle = new Bundle();
		// The row map must be Serializable, or this cast throws ClassCastException.
		bundle.putSerializable("message", (Serializable) row);
		if (getParse().isNull(row.get("usersid")).length() == 0) {
			bundle.putSerializable("messagetype", "qunMessage");
			if (user != null && getParse().isNull(row.get("Member")).equals(getParse().isNull(user.get("sid")))) {
				bundle.putSerializable("ismyqun", "ok");
			}
		}
		intent.putExtras(bundle);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_chat, null);
				holder = new ViewHolder();
				holder.ll_chat = (LinearLayout) convertView.findViewById(R.id.ll_chat);
				holder.img_person = (ImageView) convertView.findViewById(R.id.img_person);
				holder.tv_person = (TextView) convertView.findViewById(R.id.tv_person);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The avatar URL is the ip string resource followed by the row's "pic" path, shown
			// through optionsR with the fade-in listener.
			imageLoader.displayImage(getString(R.string.ip) + getParse().isNull(list.get(position).get("pic")),
					holder.img_person, options, animateFirstListener);
			holder.tv_person.setText(getParse().isNull(list.get(position).get("name")));
			// The click handler is set again on every bind and holds this call's position, so a
			// recycled row opens the chat for its current data.
			holder.ll_chat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startChat(list.get(position));
				}
			});
			return convertView;
		}

		class ViewHolder {
			LinearLayout ll_chat;
			ImageView img_person;
			TextView tv_person;
		}
	}
}
