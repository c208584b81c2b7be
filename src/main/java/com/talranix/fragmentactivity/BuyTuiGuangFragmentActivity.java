/*
 * Lets the user buy a promotion slot by picking a duration from a configured list, picking one of
 * two payment views, and then submitting an order to the server. getData asks MyApplication for
 * configuration, and onGetConfigure scans it on a worker thread and posts the ADRange entries to
 * the handler, which stores them in timeList. Picking a duration stores the chosen map as the tag
 * of tv_time_limit and derives a price, which is kept as the tag of tv_price. The payment choice
 * lives in the Boolean tags of the two payment views. Submitting posts the order through
 * PostDataThread, and a successful reply opens PayFragmentActivity or WXPayEntryActivity with the
 * order number, title and price.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnGetConfigure;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.waibao.wxapi.WXPayEntryActivity;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyTuiGuangFragmentActivity extends MyBaseFragmentActivity implements OnGetConfigure {

	private MyTitleBar mtb_title; // 标题

	private TextView tv_price; // 价格

	private RelativeLayout rl_time_limit; // 推广时限

	private TextView tv_time_limit; // 推广时限

	private TextView tv_zhifubao_pay; // 支付宝支付

	private TextView tv_weixin_pay; // 微信支付

	private TextView tv_determine; // 提交订单

	/**
	 * Modal progress dialog for order submission; handlerMessage hides it after any message, and
	 * submitOrder hides it itself if the JSON cannot be built.
	 */
	private ProgressDialog pd;

	// 商品时间集合
	private ArrayList<Map<String, Object>> timeList;

	@Override
	protected boolean isUserMapNull() {
		return true;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	public void setDataTimeList(ArrayList<Map<String, Object>> list) {
		timeList = list;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rl_time_limit: // 推广时限
			// The list is filled only after the configuration thread has posted message 16384, so
			// a tap before that, or when no duration entry was found, shows a toast instead of the
			// picker.
			if (timeList != null && timeList.size() != 0) {

				// Each row of the duration picker shows only the field_1 value of its entry.
				String[] KEY = { "field_1" };
				showDialog(timeList, KEY, tv_time_limit);
			} else {
				utils.showToast(getApplicationContext(), "暂无数据");
			}

			break;
		case R.id.tv_zhifubao_pay: // 支付宝支付

			setTvColor(tv_zhifubao_pay);

			break;
		case R.id.tv_weixin_pay: // 微信支付

			setTvColor(tv_weixin_pay);

			break;

		case R.id.tv_determine: // 提交订单

			// isPay rejects the tap with a toast unless a duration is chosen and one payment view
			// carries a true tag.
			if (isPay()) {

				// The code sent as field_7 is 2 when the tv_zhifubao_pay tag is true and 6
				// otherwise; because isPay passed, "otherwise" means tv_weixin_pay is the selected
				// view.
				if (getParse().parseBool(tv_zhifubao_pay.getTag())) {
					submitOrder(2);
				} else {
					submitOrder(6);
				}

			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void handlerMessage(Message msg) {

		switch (msg.what) {

		case 16384:

			// The configuration thread delivered the non-empty duration list found under the
			// ADRange entry.
			timeList = (ArrayList<Map<String, Object>>) msg.obj;

			break;
		// Posted when the configuration holds no usable ADRange entry.
		case 16393:

			utils.showToast(getApplicationContext(), "暂无数据");

			break;
		// Reply to the order POST: a result list whose first entry has code "200", plus an inf
		// list whose first entry holds the order number odid.
		case 32770:

			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;

			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");

			if (resultList != null && resultList.size() > 0) {

				// A code other than "200" shows the msg text from the same result entry.
				if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {

					ArrayList<Map<String, Object>> infList = Resolve.getInstance().getList(mapXML, "inf");

					if (infList != null && infList.size() > 0) {

						// 订单号
						String odid = getParse().isNull(infList.get(0).get("odid"));

						// An empty odid ends here with no toast and no navigation.
						if (odid != null && odid.length() > 0) {

							Intent in = new Intent();

							in.putExtra("odid", odid);

							// The chosen duration label serves as both the title and the body for
							// the payment screen.
							in.putExtra("title",
									getParse().isNull(getParse().parseMap(tv_time_limit.getTag()).get("field_1")));
							in.putExtra("body",
									getParse().isNull(getParse().parseMap(tv_time_limit.getTag()).get("field_1")));

							// The price is the string tag that setPrice wrote to tv_price.
							in.putExtra("price", getParse().isNull(tv_price.getTag()));

							if (getParse().parseBool(tv_zhifubao_pay.getTag())) {
								in.setClass(getApplicationContext(), PayFragmentActivity.class);
								startActivity(in);
							} else {

								// Only this target receives the extra ID of 4, in addition to the
								// shared extras.
								in.putExtra("ID", 4);
								in.setClass(getApplicationContext(), WXPayEntryActivity.class);
								startActivity(in);
							}

						}

					} else {
						utils.showToast(getApplicationContext(), getString(R.string.order_submit_failed_zh));
					}

				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(resultList.get(0).get("msg")));
				}

			} else {
				utils.showToast(getApplicationContext(), getString(R.string.order_submit_failed_zh));
			}

			break;

		// Failure code that submitOrder gives to PostDataThread alongside 32770.
		case 39319:

			utils.showToast(getApplicationContext(), getString(R.string.order_submit_failed_zh));

			break;
		default:
			break;
		}

		// This runs after every message, not only the order replies, so the progress dialog closes
		// whatever the outcome.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_buytuiguang);

		// Built once here and reused for each submission; it is not cancelable, so the user cannot
		// dismiss it while the POST runs.
		pd = new ProgressDialog(this);
		pd.setMessage("提交订单中...");
		pd.setCancelable(false);

	}

	@Override
	protected void initView() {

		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);

		tv_price = (TextView) findViewById(R.id.tv_price);

		rl_time_limit = (RelativeLayout) findViewById(R.id.rl_time_limit);

		tv_time_limit = (TextView) findViewById(R.id.tv_time_limit);

		tv_zhifubao_pay = (TextView) findViewById(R.id.tv_zhifubao_pay);

		tv_weixin_pay = (TextView) findViewById(R.id.tv_weixin_pay);

		tv_determine = (TextView) findViewById(R.id.tv_determine);

	}

	@Override
	protected void setViewData() {

		// The price shows 0 until a duration is picked in the dialog.
		tv_price.setText("0" + getString(R.string.RMB));

		mtb_title.setText(getString(R.string.buytuiguang_zh));
		mtb_title.setTopHeight(statusBarHeight);

	}

	@Override
	protected void initEvent() {

		rl_time_limit.setOnClickListener(this); // 推广时限
		tv_zhifubao_pay.setOnClickListener(this); // 支付宝支付
		tv_weixin_pay.setOnClickListener(this); // 微信支付
		tv_determine.setOnClickListener(this); // 提交订单

		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});

	}

	/**
	 * Requests configuration with this activity as the callback; the result arrives in
	 * onGetConfigure, onDataException or onNetworkExecption.
	 */
	@Override
	protected void getData() {

		((MyApplication) getApplication()).getConfigure(this);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Marks tv as the selected payment view. Both views are first reset to their unselected
	 * backgrounds, colours and a false tag, and then tv gets a true tag, white text and a filled
	 * background. isPay and submitOrder read the tag, and this reset keeps at most one tag true.
	 */
	private void setTvColor(TextView tv) {
		tv_zhifubao_pay.setBackgroundResource(R.drawable.bt_zhifubao_pay);
		tv_weixin_pay.setBackgroundResource(R.drawable.bt_weixin_pay);
		tv_zhifubao_pay.setTextColor(0xff8a8102);
		tv_weixin_pay.setTextColor(0xff2ca139);

		tv_zhifubao_pay.setTag(false);
		tv_weixin_pay.setTag(false);

		tv.setTag(true);
		tv.setTextColor(0xffffffff);
		if (tv == tv_zhifubao_pay) {
			tv.setBackgroundResource(R.drawable.bg_8a8102_r5);
		} else {
			tv.setBackgroundResource(R.drawable.bg_2ca139_r5);
		}
	}

	/**
	 * Adapter for the duration picker. KEY names the map fields that displayText writes into each
	 * row, and only the three-argument constructor sets it.
	 */
	class MyAdapter extends MyBaseAdapter {

		private String[] KEY;

		public MyAdapter(ArrayList<Map<String, Object>> list, Context context) {
			super(list, context);
		}

		public MyAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		public MyAdapter(ArrayList<Map<String, Object>> list, Context context, String[] KEY) {
			super(list, context);
			this.KEY = KEY;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView textView;

			// Rows are single-line TextViews with 8dp horizontal and 13dp vertical padding; a
			// recycled row is reused as it is, and only its text changes.
			if (convertView == null) {
				textView = new TextView(context);

				textView.setSingleLine(true);
				textView.setTextSize(14.0f);
				textView.setPadding(utils.dp2px(getApplicationContext(), 8), utils.dp2px(getApplicationContext(), 13),
						utils.dp2px(getApplicationContext(), 8), utils.dp2px(getApplicationContext(), 13));
				textView.setTextColor(0xff27262b);

				convertView = textView;
			} else {
				textView = (TextView) convertView;
			}

			displayText(KEY, position, textView);

			return convertView;
		}

		public void setData(ArrayList<Map<String, Object>> list, String[] KEY) {

			this.KEY = KEY;

			setData(list);
		}
	}

	/**
	 * Shows list in an AlertDialog whose content is a ListView. The dialog returned by ab.show()
	 * is handed to the item listener, so that picking a row can write into tv and then close the
	 * dialog.
	 */
	private void showDialog(ArrayList<Map<String, Object>> list, String[] KEY, TextView tv) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);

		ListView listView = new ListView(getApplicationContext());
		listView.setDivider(getResources().getDrawable(R.drawable.bg_cccccc));
		listView.setDividerHeight(utils.dp2px(getApplicationContext(), 0.5f));
		listView.setSelector(R.drawable.bg_cccccc);
		listView.setAdapter(new MyAdapter(list, getApplicationContext(), KEY));

		ab.setView(listView);

		ab.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		listView.setOnItemClickListener(new MyOnItemClickListener(ab.show(), tv));

	}

	class MyOnItemClickListener implements AdapterView.OnItemClickListener {

		private AlertDialog dialog;

		private TextView tv;

		public MyOnItemClickListener(AlertDialog dialog, TextView tv) {
			this.dialog = dialog;
			this.tv = tv;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The map comes from the adapter's own data, so position indexes the same list that
			// the dialog shows.
			Map<String, Object> map = ((MyAdapter) parent.getAdapter()).getData().get(position);
			// The whole map becomes the tag: isPay tests it for null, and setPrice and submitOrder
			// read fields back from it.
			tv.setTag(map);
			tv.setText(getParse().isNull(map.get("field_1")));

			setPrice();

			dialog.dismiss();
		}

		/**
		 * Derives the duration and price from field_7 of the chosen map. For "30,99.5", time is 30
		 * and price is 99.5 rounded with the pattern #.##; for a value with no comma, the whole
		 * value is the time and the price is 1. Both are written back into the map as time and
		 * price, which submitOrder sends as m and d.
		 */
		private void setPrice() {

			Map<String, Object> map = getParse().parseMap(tv_time_limit.getTag());

			String field_7 = getParse().isNull(map.get("field_7"));

			int time;

			double price;

			if (field_7.contains(",")) {
				String[] field_7s = field_7.split(",");
				time = getParse().parseInt(field_7s[0]);
				price = getParse().parseDouble(field_7s[1], "#.##");

			} else {
				time = getParse().parseInt(getParse().isNull(map.get("field_7")));
				price = 1;
			}

			map.put("price", price);
			map.put("time", time);

			tv_time_limit.setTag(map);

			// The total is the single price; it is shown with the currency suffix and kept as a
			// string tag, which submitOrder sends as field_6 and handlerMessage passes on as
			// price.
			double total = getParse().parseDouble(price, "#.##");

			tv_price.setText(getParse().isNull(total) + getString(R.string.RMB));

			tv_price.setTag(getParse().isNull(total));
		}
	}

	/**
	 * Returns true only when a duration map is set and at least one payment tag parses as true;
	 * each failed check shows its own toast.
	 */
	private boolean isPay() {

		boolean b = false;

		if (tv_time_limit.getTag() == null) {

			utils.showToast(getApplicationContext(), "请选择推广位时间");

		} else if (getParse().parseBool(tv_zhifubao_pay.getTag())
				|| getParse().parseBool(tv_weixin_pay.getTag())) {

			b = true;
		} else {
			utils.showToast(getApplicationContext(), "请选择支付方式");
		}

		return b;
	}

	/**
	 * id is the payment code chosen in onClick. Builds a one-element JSON array describing the
	 * item (n name, d price, i company level, m time, p fixed "AD") and posts it with the price,
	 * payment code, name and user token. The progress dialog is shown first and stays up until
	 * handlerMessage runs.
	 */
	private void submitOrder(int id) {
		pd.show();

		JSONObject jo = new JSONObject();
		try {

			jo.put("n", getParse().isNull(getParse().parseMap(tv_time_limit.getTag()).get("field_1")));
			jo.put("d", getParse().isNull(getParse().parseMap(tv_time_limit.getTag()).get("price")));
			Map<String, Object> companyInfo = getParse()
					.parseMap(((MyApplication) getApplication()).getUser_2().get("companyInfo"));
			jo.put("i", getParse().isNull(companyInfo.get("level")));

			jo.put("m", getParse().isNull(getParse().parseMap(tv_time_limit.getTag()).get("time")));
			jo.put("p", "AD");

			JSONArray ja = new JSONArray();

			ja.put(jo);

			Map<String, String> map = new HashMap<String, String>();
			map.put("field_6", getParse().isNull(tv_price.getTag()));
			map.put("field_9", ja.toString());
			map.put("field_7", getParse().isNull(id));

			map.put("field_16", getParse().isNull(getParse().parseMap(tv_time_limit.getTag()).get("field_1")));

			map.put("token", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("token")));

			// Runs the POST off the main thread; the two codes are the success and failure
			// messages that handlerMessage receives.
			new PostDataThread("AMAPI/UpdRecharge.aspx", map, handler, 32770, 39319).start();

		} catch (JSONException e) {

			// A JSON error means no request was sent, so the dialog has to be closed here.
			pd.dismiss();

			utils.showToast(getApplicationContext(), getString(R.string.order_submit_failed_zh));

		}

	}

	/**
	 * Called with the configuration. Scans the item list off the main thread and sends each
	 * ADRange item with a non-empty text list as message 16384. If none was sent and a handler
	 * exists, it sends 16393, and the user sees a no-data toast.
	 */
	@Override
	public void onGetConfigure(final Map<String, Map<String, Object>> configure) {

		new Thread() {
			@Override
			public void run() {
				super.run();

				ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(configure, "item");

				boolean isSend = true;

				for (int i = 0; i < itemList.size(); i++) {

					// 推广位时间配置
					if ("ADRange".equals(getParse().isNull(itemList.get(i).get("title")))) {

						ArrayList<Map<String, Object>> list = getParse().parseList(itemList.get(i).get("text"));

						if (list != null && list.size() > 0) {

							if (handler != null) {

								isSend = false;

								Message msg = handler.obtainMessage();

								msg.obj = list;

								msg.what = 16384;

								handler.sendMessage(msg);
							}
						}
					}
				}

				if (handler != null && isSend) {
					handler.sendEmptyMessage(16393);
				}

			}
		}.start();

	}

	@Override
	public void onDataException() {
		if (handler != null) {
			handler.sendEmptyMessage(16642);
		}
	}

	@Override
	public void onNetworkExecption() {
		if (handler != null) {
			handler.sendEmptyMessage(16641);
		}
	}

	/**
	 * The back key closes the screen with the same slide-out animation as the title bar's back
	 * image and consumes the event; other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}

}
