/*
 * Lets the user pick contacts from a list and then creates a chat group from the attribute map
 * handed over by the previous screen. getData fetches the contact list for the user's sid, and
 * each reply is merged in handlerMessage into mArrayList and shown through PlvDesignerAdapter.
 * Tapping a row adds its usersid to personList and sets its "isadd" flag, or undoes both if they
 * are already set. Submit posts qunObject; a 200 reply stores gid and then either posts the picked
 * members, whose own 200 reply leads on, or goes straight on when nobody is picked. That next step
 * posts a welcome message, returns result code 6 with isOk true and closes the screen.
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

import org.json.JSONException;
import org.json.JSONObject;

public class QunFoundSecondFragmentActivity extends MyBaseFragmentActivity {
	private MyTitleBar mtb_title;
	protected ArrayList<Map<String, Object>> mArrayList;
	private PlvDesignerAdapter mAdapter;
	private GetDataThread getDataThread;
	private PullableListView mListView;
	private Map<String, Object> user;
	private TextView tv_submit, tv_cancel;// 确认、取消
	/**
	 * Posted as the create-group form body when submit is tapped.
	 */
	private Map<String, String> qunObject; // 群属性对象
	/**
	 * Holds the usersid strings of the selected contacts in tap order. A second tap on a row
	 * removes its id, so an id appears at most once; the ids are later joined with commas into
	 * usidlist.
	 */
	private List<String> personList;// 选中群成员
	/**
	 * Row avatars use these options rather than the adapter's own options.
	 */
	private DisplayImageOptions optionsR;
	private String gid;//群ID
	private String URL;
	private int width;
	/**
	 * Dismissed at the end of handlerMessage whenever it is showing.
	 */
	private ProgressDialog pd;
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_foundqunsecond);
		width = getWindowManager().getDefaultDisplay().getWidth();
		user = ((MyApplication) getApplication()).getUser_2();
		pd = new ProgressDialog(this);
		// The previous screen must put the group attributes under "qunObject"; the cast assumes a
		// Map of strings.
		qunObject = (Map<String, String>) getIntent().getSerializableExtra(
				"qunObject");
		// Avatars get rounded corners with a radius of 35dp, converted to pixels by utils.dp2px.
		optionsR = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.waitnet)
				.showImageForEmptyUri(R.drawable.sorry)
				.showImageOnFail(R.drawable.errorimg).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(utils.dp2px(getApplicationContext(), 35.0F))).build();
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
		mtb_title.setText(getString(R.string.chuangjianqun_zh));
		mtb_title.setTopHeight(statusBarHeight);
		// Both the row tap listener and the 16896 branch of handlerMessage read personList.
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
		tv_submit.setOnClickListener(this);// 确定
		tv_cancel.setOnClickListener(this);// 取消
	}

	@Override
	protected void getData() {
		// Only the prefix is set here; getDataThread appends the sid as the data parameter.
		URL = "/AMAPI/SimplePlanCmd.aspx?cmd=getContactList&data=";
		getDataThread();
	}

	private void getDataThread() {
		String url = URL + getParse().isNull(user.get("sid"));
		// While an earlier fetch thread is still alive, no second one is started and a loading
		// toast is shown instead.
		if (!isAlive(getDataThread)) {
			// handlerMessage treats 32768 as the list reply, 39321 as a network error toast and
			// 39320 as a data error toast.
			getDataThread = new GetDataThread(getApplicationContext(), url,
					handler, 32768,
					39321,
					39320);
			getDataThread.start();
		} else {
			utils.showToast(getApplicationContext(), getString(R.string.loading_));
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
			//向服务器发送消息，创建群
			new PostDataThread("/AMAPI/OptChatGroup.aspx",qunObject,  handler,16896,16896).start();
			break;
		default:
			break;
		}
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
		case 16896://创建群
			// Resolve pulls the "result" entries out of the parsed reply, and only the first
			// entry's code, gid or msg is read.
			Map<String, Map<String, Object>> createXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> createResultList = Resolve.getInstance()
					.getList(createXML, "result");
			if (createResultList != null && createResultList.size() > 0) {
				if ("200".equals(createResultList.get(0).get("code"))) {
					//群创建成功
					// gid is kept in a field because addMessage reads it, here or when the 17152
					// reply arrives.
					gid = getParse().isNull(createResultList.get(0).get("gid"));
					//添加群成员
					if(personList.size()>0){
						// Joins the selected ids with commas and no trailing comma, e.g.
						// ["4","9","12"] becomes "4,9,12".
						String personStr = "";
						for(int i=0;i<personList.size();i++){
							if(i==personList.size()-1){
								personStr=personStr+personList.get(i);
							}else{
								personStr=personStr+personList.get(i)+",";
							}
						}
						
						Map<String, String> bd = new HashMap<String, String>();
						bd.put("opt", "add");
						bd.put("token", getParse().isNull(user.get("token")));
						bd.put("usidlist", personStr);
						// Same gid the reply just returned, the value also stored in the gid
						// field.
						bd.put("gsid", getParse().isNull(createResultList.get(0).get("gid")));
						new PostDataThread(
								"/AMAPI/OptChatGroupMember.aspx", bd, handler,
								17152, 17152).start();
					}else{
						//发一条消息
						addMessage();
						utils.showToast(getApplicationContext(), "创建群成功!");
						Intent intent = new Intent();
						intent.putExtra("isOk", true);
						// The caller receives result code 6 with isOk true.
						setResult(6, intent);
						finish();
						overridePendingTransition(R.anim.left_in, R.anim.right_out);
					}
				} else {
					// A non-200 code shows the server's msg and keeps the screen open, so the user
					// can submit again.
					utils.showToast(getApplicationContext(), getParse()
							.isNull(createResultList.get(0).get("msg")));
				}
			} else {
				// Reached when the reply has no "result" entries at all.
				utils.showToast(getApplicationContext(), "发布失败！");
			}
			break;
		case 17152://添加群成员
			Map<String, Map<String, Object>> memberXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> memberResultList = Resolve.getInstance()
					.getList(memberXML, "result");
			if (memberResultList != null && memberResultList.size() > 0) {
				// Only a "200" reply is acted on; an empty or failed member-add reply says so and
				// leaves the screen open.
				if ("200".equals(memberResultList.get(0).get("code"))) {
					//群创建成功
					//发一条消息
					addMessage();
					utils.showToast(getApplicationContext(), "创建群成功!");
					Intent intent = new Intent();
					intent.putExtra("isOk", true);
					setResult(6, intent);
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(memberResultList.get(0).get("msg")));
				}
			} else {
				// The group already exists at this point; only the member add reported no result.
				utils.showToast(getApplicationContext(), "添加群成员失败！");
			}
			break;
		case 32768:
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			// Contact list reply: each "item" entry is one contact map with keys such as pic, name
			// and usersid.
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance()
					.getList(map, "item");
			// An empty or missing list only shows a toast and leaves the current rows as they are.
			if (itemList == null || itemList.size() == 0) {
				utils.showToast(getApplicationContext(), "没有更多数据了");
			}else{
				if (mArrayList == null) {
					mArrayList = new ArrayList<Map<String, Object>>();
				}
				// Map equality compares every key and value, so entries equal to incoming ones are
				// dropped and re-added at the end, and the same fetch repeated does not duplicate
				// rows.
				mArrayList.removeAll(itemList);
				// 添加新获取的数据
				mArrayList.addAll(itemList);
				// The adapter is built and attached on the first non-empty reply; later replies
				// only hand it the list through setData.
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
		}
		// Runs after every message code, including ones no case handles.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen with the same reverse slide as the title back button and
		// cancel, and returns true to consume the event.
		if (keyCode == KeyEvent.KEYCODE_BACK/* 点击返回按钮 */) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Renders each contact with a rounded avatar and name; the row background shows whether the
	 * contact is selected, and a tap toggles it.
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
			// Recycled rows reuse the holder kept in the view's tag, so the child views are looked
			// up only once per inflated layout.
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_myqun1, null);
				holder = new ViewHolder();
				holder.ll_qun = (LinearLayout) layout.findViewById(R.id.ll_qun);
				holder.img_person = (ImageView) layout
						.findViewById(R.id.img_person);
				holder.tv_person = (TextView) layout
						.findViewById(R.id.tv_person);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			// 初始化数据
			initView(position, holder);
			return layout;
		}

		class ViewHolder {
			LinearLayout ll_qun;
			ImageView img_person;
			TextView tv_person;
		}

		private void initView(final int position, final ViewHolder holder) {
			// The image URL is the R.string.ip prefix followed by the contact's "pic" value.
			final String imgurl = getString(R.string.ip)
					+ getParse().isNull(list.get(position).get("pic"));
			imageLoader.displayImage(imgurl, holder.img_person, optionsR,
					animateFirstListener);
			holder.tv_person.setText(getParse().isNull(
					list.get(position).get("name")));
			// Only "isadd" equal to "ok" paints the selected orange; an empty or other value
			// paints light blue. Every branch sets the background because recycled rows keep the
			// previous row's colour.
			if (!"".equals(getParse().isNull(list.get(position).get("isadd")))) {// 不等于空
				if (getParse().isNull(list.get(position).get("isadd"))
						.equals("ok")) {// 选中状态
					holder.ll_qun
							.setBackgroundResource(R.color.oragen_color);
				} else {// 未选中
					holder.ll_qun
							.setBackgroundResource(R.color.qianlan_color);
				}
			} else {// 未选中
				holder.ll_qun.setBackgroundResource(R.color.qianlan_color);
			}
			// Set again on every bind so the listener uses the current position and holder.
			holder.ll_qun.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean ishave = false;
					int foundIndex = 0;
					// Searches personList for this row's usersid; if found it is removed and the
					// row deselected, otherwise it is added. Example: personList ["7"] and a tap
					// on usersid "7" empties the list and clears "isadd".
					if (personList.size() > 0) {
						for (int i = 0; i < personList.size(); i++) {
							if (personList.get(i).equals(
									getParse().isNull(
											list.get(position).get("usersid")))) {
								ishave = true;
								foundIndex = i;
								break;
							}
						}
						if (ishave == true) {// 已经包含了，取消选中
							personList.remove(foundIndex);
							holder.ll_qun
									.setBackgroundResource(R.color.qianlan_color);
							// Writing the state back into the row map lets later binds of this
							// position draw the right colour.
							list.get(position).put("isadd", "");
						} else {
							//没有包含就添加
							holder.ll_qun
									.setBackgroundResource(R.color.oragen_color);
							personList.add(getParse().isNull(
									list.get(position).get("usersid")));
							list.get(position).put("isadd", "ok");
						}
					} else {//默认长度为0
						holder.ll_qun
								.setBackgroundResource(R.color.oragen_color);
						personList.add(getParse().isNull(
								list.get(position).get("usersid")));
						list.get(position).put("isadd", "ok");
					}
				}
			});
		}
	}
	
	//添加群发送消息
	public void addMessage(){
		// Posts a fixed welcome text as a JSON object under field_2 to group gid, using the user's
		// token. gid must already be set by the 16896 branch. Codes -1 match no case in
		// handlerMessage.
		Map<String, String> bd = new HashMap<String, String>();
		bd.put("token", getParse().isNull(user.get("token")));
		JSONObject js = new JSONObject();
			try {
				js.put("text", "我新创建了一个群，大家来聊天吧！");
			} catch (JSONException e) {
			}
			
		bd.put("gsid", gid);
		bd.put("field_2", js.toString());
		new PostDataThread("/AMAPI/PostGroupChatMsg.aspx",
				bd, handler, -1, -1).start();
	}
}
