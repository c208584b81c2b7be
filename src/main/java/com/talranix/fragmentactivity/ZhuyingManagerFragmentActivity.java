/*
 * Shows the current merchant's products in a grid and lets the user add, edit or delete them. Data
 * comes from worker threads that post results back to the handler by message code: 0x8000 for the
 * list, 0x4200 for a delete, 0x9999 and 0x9998 for errors. The user map read in init supplies the
 * sid for the list query and the token for deletes. mArrayList is the one list that is refilled in
 * place and handed to the adapter. A successful delete, or an RESULT_OK return from the publish
 * screen under request 5000, clears the grid and fetches the list again.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * 主营管理：当前商家的产品列表，可添加、编辑、删除
 */
public class ZhuyingManagerFragmentActivity extends MyBaseFragmentActivity {
	private MyTitleBar mtb_title;
	private GridView gv_content_view;
	private String URL;
	/**
	 * Taken from the application once in init, so a login change while this screen is open is not
	 * seen here.
	 */
	private Map<String, Object> user;
	protected ArrayList<Map<String, Object>> mArrayList;
	private GetDataThread getDataThread;
	private PlvDesignerAdapter mAdapter;
	/**
	 * Screen width in pixels; the adapter gets it less 50dp and sizes each image from it.
	 */
	private int width;

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_yewuguanli);
		user = ((MyApplication) getApplication()).getUser_2();
		width = getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	protected void initView() {
		mArrayList = new ArrayList<Map<String, Object>>();
		gv_content_view = (GridView) findViewById(R.id.gv_content_view);
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.zhuying_zh));
		mtb_title.setTopHeight(statusBarHeight);
		mtb_title.setRightVisibility(View.VISIBLE);
		mtb_title.setRightImage(R.drawable.bt_bianji);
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
				Intent intent = new Intent(getApplicationContext(), ZhuyingFabuFragmentActivity.class);
				// Starts the publish screen with no extras, which makes it an add. Request code
				// 5000 is the one onActivityResult reloads on, and edits use it too.
				startActivityForResult(intent, 5000);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
	}

	@Override
	protected void getData() {
		getDataThread();
	}

	/**
	 * Requests the full product list for this user's sid. The three numbers are the what values the
	 * thread posts back: 0x8000 carries the parsed response, and 0x9999 and 0x9998 lead to the
	 * network and data error toasts below. This is called again after a delete or a returning
	 * edit, so each call starts a new thread.
	 */
	private void getDataThread() {
		URL = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=product_byCompany" + getParse().isNull(user.get("sid"));
		getDataThread = new GetDataThread(getApplicationContext(), URL, handler, 0x8000, 0x9999, 0x9998);
		getDataThread.start();
	}

	@Override
	protected void handlerMessage(Message msg) {
		Map<String, Map<String, Object>> map;
		ArrayList<Map<String, Object>> mList;
		switch (msg.what) {
		case 0x8000:
			map = (Map<String, Map<String, Object>>) msg.obj;
			mList = Resolve.getInstance().getList(map, "item");
			// A missing or empty list changes nothing, so a grid cleared before a refetch stays
			// empty, as after deleting the last product.
			if (mList == null || mList.size() == 0) {

			} else {
				if (mArrayList == null)
					mArrayList = new ArrayList<Map<String, Object>>();
				// Removing entries equal to the incoming maps before appending keeps a repeated
				// fetch from doubling rows, since maps compare by content. For example, a list
				// holding A and B that receives A and C becomes B, A, C.
				mArrayList.removeAll(mList);
				mArrayList.addAll(mList);
				// The first non-empty response builds the adapter and attaches it. Later responses
				// only pass the same list to setData.
				if (gv_content_view.getAdapter() == null) {
					if (mAdapter == null)
						mAdapter = new PlvDesignerAdapter(mArrayList, getApplicationContext(), imageLoader, options, width - utils.dp2px(getApplicationContext(), 50));
					else
						mAdapter.setData(mArrayList);
					gv_content_view.setAdapter(mAdapter);
				} else {
					mAdapter.setData(mArrayList);
				}
			}
			break;
		case 0x9999:
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		case 0x9998:
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			break;
		case 0x4200:
			map = (Map<String, Map<String, Object>>) msg.obj;
			mList = Resolve.getInstance().getList(map, "result");
			if (mList != null && mList.size() > 0) {
				// The server reports its outcome in the first row of "result", and only code "200"
				// counts as success. Any other code shows that row's msg.
				if ("200".equals(mList.get(0).get("code"))) {
					utils.showToast(getApplicationContext(), "删除成功！");
					// Clearing first is needed because the merge in the 0x8000 case only adds and
					// replaces rows. Without it the deleted product would stay in the grid.
					mArrayList.clear();
					mAdapter.setData(mArrayList);
					getDataThread();
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(mList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "删除失败！");
			}
			break;
		default:
			break;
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled add or edit returns another result code and leaves the grid as it was.
		if (requestCode == 5000 && resultCode == RESULT_OK) {
			if (mArrayList == null)
				mArrayList = new ArrayList<Map<String, Object>>();
			mArrayList.clear();
			// The adapter does not exist yet if no list has ever arrived.
			if (mAdapter != null)
				mAdapter.setData(mArrayList);
			getDataThread();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key closes with the same slide animation as the title bar's left button.
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * Grid adapter for the product list. Only the five-argument constructor sets width, and the
	 * images are sized from it.
	 */
	class PlvDesignerAdapter extends MyBaseAdapter {
		private int width;

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context mContext, ImageLoader mLoader, DisplayImageOptions mLoptionsHome) {
			super(list, mContext, mLoader, mLoptionsHome);
		}

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context mContext, ImageLoader mLoader, DisplayImageOptions mLoptionsHome, int width) {
			super(list, mContext, mLoader, mLoptionsHome);
			this.width = width;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New cells are inflated once and keep their child views in a ViewHolder tag. Recycled
			// cells reuse that holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_zyyw, null);
				holder = new ViewHolder();
				holder.img_yw = (ImageView) convertView.findViewById(R.id.img_yw);
				holder.tv_zy = (TextView) convertView.findViewById(R.id.tv_zy);
				holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_delete = (ImageView) convertView.findViewById(R.id.tv_delete);
				holder.ll_anli = (LinearLayout) convertView.findViewById(R.id.ll_anli);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Every field and listener is set again on each bind, because a recycled cell still
			// carries the previous row's values.
			initView(position, holder);
			return convertView;
		}

		private void initView(final int position, ViewHolder holder) {
			ViewGroup.LayoutParams lp = holder.img_yw.getLayoutParams();

			// Integer math: with width 1030, the image is 515 wide and 515 / 5 * 4 = 412 high. The
			// division is done first, so 514 gives 102 * 4 = 408.
			lp.width = width / 2;
			lp.height = lp.width / 5 * 4;
			holder.img_yw.setLayoutParams(lp);
			// 图片
			String imgurl = getString(R.string.ip) + getParse().isNull(list.get(position).get("img"));
			imageLoader.displayImage(imgurl, holder.img_yw, options, animateFirstListener);
			holder.tv_zy.setText(getParse().isNull(list.get(position).get("title")));
			holder.tv_delete.setVisibility(View.VISIBLE);
			holder.tv_price.setVisibility(View.VISIBLE);
			// 价格去掉最后4个字符显示，与主营业务页相同
			String pricestrlow = getParse().isNull(list.get(position).get("pricemin"));
			// A value of exactly four characters becomes empty, and a shorter one is shown
			// unchanged.
			String newpricestrlow = pricestrlow.length() >= 4
					? pricestrlow.substring(0, pricestrlow.length() - 4) : pricestrlow;
			String pricestrhigh = getParse().isNull(list.get(position).get("pricemax"));
			String newpricestrhigh = pricestrhigh.length() >= 4
					? pricestrhigh.substring(0, pricestrhigh.length() - 4) : pricestrhigh;
			holder.tv_price.setText("价格：" + newpricestrlow + " - " + newpricestrhigh);
			holder.tv_content.setText(getParse().isNull(list.get(position).get("desc")));
			holder.tv_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the "是" button sends the delete. "否" just closes the dialog.
					new AlertDialog.Builder(ZhuyingManagerFragmentActivity.this.mContext).setTitle("提示").setMessage("确认删除该产品吗？").setPositiveButton("是", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> postData = new HashMap<String, String>();
							postData.put("opt", "delete");
							postData.put("token", getParse().isNull(user.get("token")));
							// The row is read from list at click time using the position captured
							// when the cell was bound.
							postData.put("ReId", getParse().isNull(list.get(position).get("id")));
							// The reply comes back to this activity's handler as 0x4200, where a
							// success clears and reloads the list.
							new PostDataThread("/AMAPI/OptProduct.aspx", postData, ZhuyingManagerFragmentActivity.this.handler, 0x4200, -1).start();
						}
					}).setNegativeButton("否", null).show();
				}
			});
			holder.img_yw.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8));
					Intent intent = new Intent(getApplicationContext(), ZhuyingFabuFragmentActivity.class);
					Bundle bundle = new Bundle();
					// The row map and the "isbianji" extra are what make the publish screen edit
					// this product instead of adding a new one.
					bundle.putSerializable("zhuying", (Serializable) list.get(position));
					bundle.putSerializable("isbianji", "isbianji");
					intent.putExtras(bundle);
					// Uses the same request code as adding, so a saved edit also reloads the grid.
					startActivityForResult(intent, 5000);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			});
		}

		class ViewHolder {
			ImageView img_yw;
			TextView tv_zy;
			TextView tv_price;
			TextView tv_content;
			ImageView tv_delete;
			LinearLayout ll_anli;
		}
	}
}
