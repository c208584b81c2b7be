/*
 * Shows an order passed in through intent extras and starts a WeChat payment for it. init creates
 * the WeChat API object and registers it. setViewData fills in the order id, title, body and price
 * fields and sets the state text to waiting. The pay button then builds a PayReq and sends it
 * through that API object.
 */
package com.talranix.fragmentactivity;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * ClassName: PayFragmentActivity Function: 订单支付页面，显示订单并发起支付
 */
public class PayFragmentActivity extends MyBaseFragmentActivity {

	private MyTitleBar mtb_title;
	private TextView tv_order_odid, tv_order_title, tv_order_body, tv_order_price;
	protected TextView tv_pay_state;// 支付状态
	private TextView tv_pay;// 确认支付
	/**
	 * Created and registered once in init, then reused by pay for every request.
	 */
	protected IWXAPI api;

	@Override
	protected boolean isUserMapNull() {
		return true;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_pay);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		// The app is registered with the same id that each request carries, and this happens
		// before any sendReq call.
		api.registerApp("YOUR_WX_APP_ID");
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		tv_order_odid = (TextView) findViewById(R.id.tv_order_odid);
		tv_order_title = (TextView) findViewById(R.id.tv_order_title);
		tv_order_body = (TextView) findViewById(R.id.tv_order_body);
		tv_order_price = (TextView) findViewById(R.id.tv_order_price);
		tv_pay_state = (TextView) findViewById(R.id.tv_pay_state);
		tv_pay = (TextView) findViewById(R.id.tv_pay);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.pay_order_zh));
		mtb_title.setTopHeight(statusBarHeight);
		tv_order_odid.setText(getParse().isNull(getIntent().getStringExtra("odid")));
		tv_order_title.setText(getParse().isNull(getIntent().getStringExtra("title")));
		tv_order_body.setText(getParse().isNull(getIntent().getStringExtra("body")));
		// The price extra is shown as given, followed by the currency string resource.
		tv_order_price.setText(getParse().isNull(getIntent().getStringExtra("price")) + getString(R.string.RMB));
		tv_pay_state.setText(getString(R.string.pay_state_wait_zh));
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
		tv_pay.setOnClickListener(this);
	}

	@Override
	protected void getData() {}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_pay:
			pay();
			break;
		default:
			break;
		}
	}

	/**
	 * 发起支付，结果由WXPayEntryActivity接收
	 */
	private void pay() {
		PayReq req = new PayReq();
		req.appId = "YOUR_WX_APP_ID";
		// Each tap builds a new transaction string from the current time in milliseconds, so
		// requests made in different milliseconds get different values.
		req.transaction = "pay" + System.currentTimeMillis();
		// The order id from the launching intent travels in extData.
		req.extData = getIntent().getStringExtra("odid");
		api.sendReq(req);
	}

	/**
	 * 监听系统Back键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the same slide animation as the title bar's left button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
