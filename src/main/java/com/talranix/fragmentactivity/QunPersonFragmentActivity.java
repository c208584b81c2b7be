/*
 * Shows the members of one chat group in a grid, using the group ID and owner sid passed in the
 * intent extras. Only when the logged-in user's sid equals the owner sid does the title's right
 * button open AddQunPersonFragment, and only then does a long press on a member offer removal.
 * Removal takes the row out of the grid at once and then posts a delete request; the 17152 reply
 * reports the outcome and refetches the members when it fails. Returning from the add screen with
 * result 6 and isOk true closes this screen too, and a 5000 result of RESULT_OK clears the grid
 * and refetches it.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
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
import java.util.Map;

/**
 * @Description: 群成员列表
 */
public class QunPersonFragmentActivity extends MyBaseFragmentActivity {
	private MyTitleBar mtb_title;
	protected ArrayList<Map<String, Object>> mArrayList;
	private PlvDesignerAdapter mAdapter;
	private GetDataThread getDataThread;
	/**
	 * qunID is appended to the member list URL and sent as gsid when a member is removed.
	 */
	private String URL, qunID;
	private GridView gv_content_view;
	private int width;
	private Map<String, Object> user;
	private String qunzhu;// 群主
	private DisplayImageOptions myOptions;
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_qunperson);
		width = getWindowManager().getDefaultDisplay().getWidth();
		// Both extras are read as Serializable and turned into strings through isNull; qunzhu is
		// later compared with the user's sid.
		qunID = getParse().isNull(getIntent().getSerializableExtra("qunID"));
		qunzhu = getParse().isNull(getIntent().getSerializableExtra("qunzhu"));
		user = ((MyApplication) getApplication()).getUser_2();
		// Loading, empty and failed avatars all show the same placeholder; bitmaps decode as
		// RGB_565 with 30dp rounded corners.
		myOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_head_loading_img)
				.showImageForEmptyUri(R.drawable.user_head_loading_img)
				.showImageOnFail(R.drawable.user_head_loading_img)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(utils.dp2px(getApplicationContext(), 30.0F))).build();
	}

	@Override
	protected void initView() {
		mArrayList = new ArrayList<Map<String, Object>>();
		gv_content_view = (GridView) findViewById(R.id.gv_content_view);
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.qun_zh));
		mtb_title.setTopHeight(statusBarHeight);
		// 判断是否为群主
		if (qunzhu.equals(getParse().isNull(user.get("sid")))) {
			mtb_title.setRightVisibility(View.VISIBLE);
			mtb_title.setRightImage(R.drawable.bt_qunperson1);
		} else {
			mtb_title.setRightVisibility(View.GONE);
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
		mtb_title.setRightImageOnClickListener(new View.OnClickListener() {//添加群成员
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						AddQunPersonFragment.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("qunID", qunID);
				intent.putExtras(bundle);
				// Request code 6000 is matched in onActivityResult, where only result code 6 with
				// isOk true closes this screen.
				startActivityForResult(intent, 6000);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
	}

	@Override
	protected void getData() {
		getDataThread();
	}

	private void getDataThread() {
		// qunID follows the AppType value with no separator, e.g. qunID "12" gives
		// "...AppType=chtgmeber_byGID12".
		URL = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=chtgmeber_byGID"+ qunID;
		// Each call starts a new thread; there is no check for a fetch still running.
		getDataThread = new GetDataThread(getApplicationContext(), URL, handler,
				32768,
				39321,
				39320);
		getDataThread.start();
	}

	@Override
	public void onClick(View v) {
	}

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
		switch (msg.what) {
		// The row was already removed from the grid before this request was sent. A failed reply
		// says so and fetches the members again, which brings the row back.
		case 17152://从群里移除
			Map<String, Map<String, Object>> memberXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> memberResultList = Resolve.getInstance()
					.getList(memberXML, "result");
			if (memberResultList != null && memberResultList.size() > 0) {
				// Success only shows a toast, because the row was already removed locally.
				if ("200".equals(memberResultList.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "删除群成员成功!");
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(memberResultList.get(0).get("msg")));
					getDataThread();
				}
			} else {
				utils.showToast(getApplicationContext(), "删除群成员失败!");
				getDataThread();
			}
			break;
		case 32768:
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance()
					.getList(map, "item");
			// A null or empty reply leaves the grid unchanged and shows nothing.
			if (itemList != null && itemList.size() != 0) {
				if (mArrayList == null) {
					mArrayList = new ArrayList<Map<String, Object>>();
				}
				// Equal maps are dropped and re-appended, which also restores a removed member.
				// Example: rows A, B, C; B removed locally leaves A, C; a refetch returning A, B,
				// C removes A and C, then appends all three, giving A, B, C.
				mArrayList.removeAll(itemList);
				//添加新获取的数据
				mArrayList.addAll(itemList);
				if (gv_content_view.getAdapter() == null) {
					if (mAdapter == null) {
						mAdapter = new PlvDesignerAdapter(mArrayList,
								getApplicationContext(), imageLoader, options);
					} else {
						mAdapter.setData(mArrayList);
					}
					gv_content_view.setAdapter(mAdapter);
				} else {
					mAdapter.setData(mArrayList);
				}
			}
			break;
		case 39320:
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			break;
		case 39321:
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list is cleared and the cleared list handed to the adapter before refetching, so
		// members no longer in the group do not stay on screen.
		if (requestCode == 5000) {
			if (resultCode == RESULT_OK) {
				if (mArrayList == null) {
					mArrayList = new ArrayList<Map<String, Object>>();
				}
				mArrayList.clear();
				if (mAdapter != null) {
					mAdapter.setData(mArrayList);
				}
				getDataThread();
			}
		}
		if (requestCode == 6000 && resultCode == 6) {
			boolean isOk = data.getBooleanExtra("isOk", false);
			if (isOk) {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK/* 点击返回按钮 */) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class PlvDesignerAdapter extends MyBaseAdapter {
		/**
		 * Set only by the five-argument constructor.
		 */
		private int width;

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader,
				DisplayImageOptions options, int width) {
			super(list, context, imageLoader, options);
			this.width = width;
		}

		@Override
		public View getView(int position, View layout, ViewGroup parent) {
			ViewHolder holder;
			// Recycled cells reuse the holder kept in the tag.
			if (layout == null) {
				layout = inflater.inflate(R.layout.item_qunperson, null);
				holder = new ViewHolder();
				holder.ll_person = (LinearLayout) layout.findViewById(R.id.ll_person);
				holder.img_person = (ImageView) layout.findViewById(R.id.img_person);
				holder.tv_person = (TextView) layout.findViewById(R.id.tv_person);
				layout.setTag(holder);
			} else {
				holder = (ViewHolder) layout.getTag();
			}
			// 初始化数据
			initView(position, holder);
			return layout;
		}

		class ViewHolder {
			LinearLayout ll_person;
			ImageView img_person;// 头像
			TextView tv_person;// 性名
		}

		private void initView(final int position, ViewHolder holder) {
			// 动态获取控件的宽高
			ViewGroup.LayoutParams lp = holder.img_person.getLayoutParams();
			holder.img_person.setLayoutParams(lp);
			// ************加载图片***************
			String imgurl = getString(R.string.ip)+ getParse()
					.isNull(list.get(position).get("img"));
			imageLoader.displayImage(imgurl, holder.img_person, myOptions,
					animateFirstListener);
			// Only the owner gets the long-press listener; both branches set the name, so recycled
			// cells always show the current member.
			if (qunzhu.equals(getParse().isNull(user.get("sid")))) {// 判断当前登录的用户是群主
				holder.tv_person.setText(getParse().isNull(
						list.get(position).get("uname")));
				holder.ll_person.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						new AlertDialog.Builder(QunPersonFragmentActivity.this.mContext)
								.setTitle("提示")
								.setMessage("确认移除该群成员吗？")
								.setPositiveButton("移除",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The owner's own sid matches their row's "sid", so
												// removing oneself only shows a toast.
												if (getParse()
														.isNull(user.get("sid"))
														.equals(getParse()
																.isNull(list
																		.get(position)
																		.get("sid")))) {
													utils.showToast(
															getApplicationContext(),
															"怎么能踢自己呢~");
												} else {
													// The delete form holds opt "delete", the user's
													// token, the single member sid as usidlist and qunID
													// as gsid.
													Map<String, String> bd = new HashMap<String, String>();
													bd.put("opt", "delete");
													bd.put("token", getParse()
															.isNull(user.get("token")));
													bd.put("usidlist", getParse()
															.isNull(list.get(position)
																	.get("sid")));
													bd.put("gsid", qunID);
													// 将该人从列表中移除
													mArrayList.remove(position);
													mAdapter.setData(mArrayList);
													new PostDataThread(
															"/AMAPI/OptChatGroupMember.aspx",
															bd, handler, 17152, 17152).start();
												}
											}
										}).setNegativeButton("取消", null).show();
						// Returning true consumes the long press so no click follows it.
						return true;
					}
				});
			}else{
				holder.tv_person.setText(getParse().isNull(
						list.get(position).get("uname")));
			}

		}

	}
}
