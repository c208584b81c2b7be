/*
 * Receives the WeChat SDK's payment callback for the payment screen it extends and turns it into a
 * toast, a state label and, where needed, closing the screen. The launching intent goes to
 * api.handleIntent in getData and any later intent goes there in onNewIntent, so the SDK calls
 * back into onReq or onResp on this object. A successful response closes the screen. Any other
 * code marks the order unpaid and closes only a screen opened without an "odid" extra.
 */
package com.talranix.waibao.wxapi;

import android.content.Intent;

import com.talranix.fragmentactivity.PayFragmentActivity;
import com.talranix.waibao.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * ClassName: WXPayEntryActivity Function: 微信支付页面，接收微信支付结果
 */
public class WXPayEntryActivity extends PayFragmentActivity implements IWXAPIEventHandler {

	@Override
	protected void getData() {
		// 由微信返回支付结果时处理结果
		api.handleIntent(getIntent(), this);
	}

	/**
	 * When the running activity gets a new intent, that intent holds the SDK's result rather than
	 * getIntent(), so it is the one handed to the SDK.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		api.handleIntent(intent, this);
	}

	/**
	 * Requests coming from WeChat are not handled; the screen just closes.
	 */
	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	/**
	 * 支付结果：errCode为0才算支付成功，否则订单仍未支付
	 */
	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			utils.showToast(getApplicationContext(), getString(R.string.pay_success_zh));
			finish();
			return;
		}
		tv_pay_state.setText(getString(R.string.pay_state_unpaid_zh));
		// ERR_USER_CANCEL picks the cancel message; every other non-OK code shows the generic
		// failure message.
		utils.showToast(getApplicationContext(), getString(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL
				? R.string.pay_cancel_zh : R.string.pay_failed_zh));
		// 只为接收结果而打开、没有订单的页面直接关闭
		if (getIntent().getStringExtra("odid") == null) {
			finish();
		}
	}
}
