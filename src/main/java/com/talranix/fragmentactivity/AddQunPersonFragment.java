/*
 * Shows a contact list for adding members to a chat group and sends the chosen members to the
 * server. getData builds a request from the user's sid and the group ID, and a GetDataThread runs
 * it, reporting back to handlerMessage by message code. handlerMessage merges the returned "item"
 * rows into mArrayList and binds them to the list through PlvDesignerAdapter. Tapping a row
 * toggles its usersid in personList and its "isadd" flag, and submit posts the joined IDs with
 * PostDataThread. A reply with code 200 returns result 6 with "isOk" set and closes the screen.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.talranix.pullableview.PullableListView;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddQunPersonFragment extends MyBaseFragmentActivity {

	private MyTitleBar mtb_title;
	private ProgressDialog pd;
	private GetDataThread getDataThread;
	protected ArrayList<Map<String, Object>> mArrayList;
	private PlvDesignerAdapter mAdapter;
	private PullableListView mListView;

	private int width;
	private String URL;
	private List<String> personList;
	private String qunID;
	private TextView tv_submit;
	private TextView tv_cancel;
	private DisplayImageOptions optionsR;
	/**
	 * The logged-in user's map from MyApplication; its "sid" goes into the list query and its
	 * "token" into the add request.
	 */
	private Map<String, Object> user;

	protected boolean isUserMapNull() {
		return true;
	}

	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {
		// The message codes match those given to GetDataThread in getDataThread and to
		// PostDataThread in onClick.
		switch (msg.what) {
		case 32768:
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> arrayList = Resolve.getInstance().getList(map,
					"item");
			if (arrayList != null && arrayList.size() != 0) {
				if (mArrayList == null) {
					mArrayList = new ArrayList<Map<String, Object>>();
				}
				// Removing equal maps before appending keeps a reloaded row from being listed
				// twice; rows that match what is already there move to the end.
				mArrayList.removeAll(arrayList);
				mArrayList.addAll(arrayList);
				// The adapter is built once and then only given new data, so later loads refresh
				// the same list instead of replacing its adapter.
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
			} else {
				// An empty or missing "item" list only produces a toast, and the rows already
				// shown stay as they are.
				utils.showToast(getApplicationContext(), "没有更多数据了");
			}
			break;
		case 39320:
			utils.showToast(getApplicationContext(),
					getString(R.string.data_exception_zh));
			break;
		case 39321:
			utils.showToast(getApplicationContext(),
					getString(R.string.network_exception));
			break;
		case 17152:
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML,
					"result");
			if (resultList != null && resultList.size() > 0) {
				// Only a first "result" entry whose "code" is the string "200" closes the screen,
				// so any other reply leaves the picker open.
				if ("200".equals(resultList.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "添加群成员成功!");
					Intent intent = new Intent();
					intent.putExtra("isOk", true);
					setResult(6, intent);
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				}
			}

			break;
		}
		// Every handled message reaches this point, so the progress dialog is closed whether the
		// request succeeded or failed.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_addqunperson);
		width = this.getWindowManager().getDefaultDisplay().getWidth();
		user = ((MyApplication) getApplication()).getUser_2();
		pd = new ProgressDialog(this);
		qunID = getParse().isNull(getIntent().getSerializableExtra("qunID"));
		// Row avatars use these rounded options, with a corner radius of 35dp converted to pixels,
		// not the options given to the adapter.
		optionsR = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.waitnet)
				.showImageForEmptyUri(R.drawable.sorry)
				.showImageOnFail(R.drawable.errorimg).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(utils.dp2px(getApplicationContext(), 35)))
				.build();

	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		mArrayList = new ArrayList<Map<String, Object>>();
		mListView = (PullableListView) findViewById(R.id.content_view);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);

	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.addqun_zh));
		mtb_title.setTopHeight(statusBarHeight);
		// Holds the usersid of each selected row; onClick and the row click listener read and
		// change it.
		personList = new ArrayList<String>();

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
		tv_submit.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		URL = "/AMAPI/SimplePlanCmd.aspx"
				+ "?cmd=getContactList&data=";
		getDataThread();
	}

	private void getDataThread() {
		// The URL ends in the user's sid and then "&data1=" plus the group ID, so a sid "a1" and
		// group "9" give "...data=a1&data1=9".
		String mUrl = URL+ getParse().isNull(user.get("sid")) + "&data1=" + qunID;
		// A new request starts only when the previous thread has finished; otherwise the user is
		// told loading is still in progress.
		if (!isAlive(getDataThread)) {
			getDataThread = new GetDataThread(getApplicationContext(), mUrl,
					handler, 32768,
					39321, 39320);
			getDataThread.start();
		} else {
			utils.showToast(getApplicationContext(),
					getString(R.string.loading_));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);

			break;
		case R.id.tv_submit:
			if (personList.size() > 0) {
				String per = "";
				// The IDs are joined with commas and no trailing comma, so ["12","7"] becomes
				// "12,7".
				for (int i = 0; i < personList.size(); i++) {
					if (i == personList.size() - 1) {
						per += personList.get(i);
					} else {
						per += personList.get(i) + ",";
					}

				}

				Map<String, String> bd = new HashMap<String, String>();
				bd.put("opt", "add");
				bd.put("token", getParse().isNull(user.get("token")));
				bd.put("usidlist", per);
				bd.put("gsid", qunID);
				// The reply comes back to handlerMessage as code 17152; the -1 is passed as the
				// thread's other message code.
				new PostDataThread("/AMAPI/OptChatGroupMember.aspx", bd,
						handler, 17152, -1).start();
			} else {
				// Submitting with nothing selected sends no request and only asks for at least one
				// member.
				utils.showToast(getApplicationContext(), "请选择至少一位成员!");
			}

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the same slide animation as the title bar and cancel button,
		// and returning true stops the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		/**
		 * Row views are reused through ViewHolder, so initView must set both the background and
		 * the click listener on every call.
		 */
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.item_myqun1, null);
				holder = new ViewHolder();
				holder.ll_qun = (LinearLayout) view.findViewById(R.id.ll_qun);
				holder.img_person = (ImageView) view
						.findViewById(R.id.img_person);
				holder.tv_person = (TextView) view.findViewById(R.id.tv_person);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			initView(position, holder);
			return view;
		}

		private void initView(final int position, final ViewHolder holder) {
			// The avatar URL is the server address resource followed by the row's "pic" value.
			String imgurl = getString(R.string.ip) + getParse().isNull(list.get(position).get("pic"));
			imageLoader.displayImage(imgurl, holder.img_person,
					optionsR, animateFirstListener);
			holder.tv_person.setText(getParse().isNull(list.get(position).get("name")));
			// The background comes from the row map's "isadd" flag rather than from the view, so a
			// recycled view shows the right selection: "ok" is selected, and anything else,
			// including empty, is unselected.
			if (!"".equals(getParse().isNull(list.get(position).get("isadd")))) {
				if (getParse().isNull(list.get(position).get("isadd"))
						.equals("ok")) {
					holder.ll_qun.setBackgroundResource(R.color.oragen_color);
				} else {
					holder.ll_qun.setBackgroundResource(R.color.qianlan_color);
				}
			} else {
				holder.ll_qun.setBackgroundResource(R.color.qianlan_color);
			}

			holder.ll_qun.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The loop looks for this row's usersid in personList; a match removes it, and
					// no match adds it, so each ID is stored at most once.
					if (personList.size() > 0) {
						boolean ishave = false;
						int index = 0;
						for (int i = 0; i < personList.size(); i++) {
							if (personList
									.get(i)
									.equals(getParse()
											.isNull(list.get(position).get(
													"usersid")))) {
								ishave = true;
								index = i;
								break;
							}
						}
						if (ishave) {
							// 已选中，取消选择
							personList.remove(index);
							holder.ll_qun
									.setBackgroundResource(R.color.qianlan_color);
							// Clearing "isadd" in the data keeps this row unselected when its view
							// is recycled.
							list.get(position).put("isadd", "");
						} else {
							// 需要加入
							holder.ll_qun
									.setBackgroundResource(R.color.oragen_color);
							personList.add(getParse().isNull(
									list.get(position).get("usersid")));
							list.get(position).put("isadd", "ok");
						}

					} else {
						// With nothing selected yet, the row is added directly without searching
						// the list.
						holder.ll_qun
								.setBackgroundResource(R.color.oragen_color);
						personList.add(getParse().isNull(
								list.get(position).get("usersid")));
						list.get(position).put("isadd", "ok");
					}
				}
			});
		}

		class ViewHolder {
			LinearLayout ll_qun;
			ImageView img_person;
			TextView tv_person;
		}
	}
}
