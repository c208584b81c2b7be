/*
 * Stand-in for the WeChat SDK's WXAPIFactory and the IWXAPI it makes: the real SDK and the WeChat
 * app can't be had here. The stand-in plays the installed app: sendReq answers later, on the main
 * looper, by starting the app's <package>.wxapi.WXEntryActivity (sign-in, share) or
 * <package>.wxapi.WXPayEntryActivity (pay) with the answer in the intent, and handleIntent reads
 * it back. Sign-in signs in one local account per device (an openid made once and kept in
 * SharedPreferences); a share is answered as sent; a payment is always answered as not paid.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.UUID;

public class WXAPIFactory {

	private static final String TYPE = "_wxapi_resp_type";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new StandInAPI(context);
	}

	static class StandInAPI implements IWXAPI {

		private Context context;

		StandInAPI(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			String pkg = context.getPackageName();
			final Intent in = new Intent();
			in.putExtra("_wxapi_transaction", req.transaction);
			if (req instanceof PayReq) {
				in.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
				in.putExtra(TYPE, "pay");
				in.putExtra("_wxapi_errCode", BaseResp.ErrCode.ERR_COMM);
				in.putExtra("_wxapi_extData", ((PayReq) req).extData);
			} else {
				in.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
				in.putExtra("_wxapi_errCode", BaseResp.ErrCode.ERR_OK);
				if (req instanceof SendAuth.Req) {
					SharedPreferences sp = context.getSharedPreferences("wx_stand_in", Context.MODE_PRIVATE);
					String openId = sp.getString("openid", null);
					if (openId == null) {
						openId = "o" + UUID.randomUUID().toString().replace("-", "").substring(0, 27);
						sp.edit().putString("openid", openId).commit();
					}
					in.putExtra(TYPE, "auth");
					in.putExtra("_wxapi_openId", openId);
					in.putExtra("_wxapi_code", UUID.randomUUID().toString().replace("-", ""));
					in.putExtra("_wxapi_state", ((SendAuth.Req) req).state);
					in.putExtra("_wxapi_nickname", "微信用户" + openId.substring(openId.length() - 6));
				} else {
					in.putExtra(TYPE, "share");
				}
			}
			in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (!(context instanceof Activity)) {
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					context.startActivity(in);
				}
			});
			return true;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			String type = intent == null ? null : intent.getStringExtra(TYPE);
			if (type == null) {
				return false;
			}
			BaseResp resp;
			if ("pay".equals(type)) {
				PayResp payResp = new PayResp();
				payResp.extData = intent.getStringExtra("_wxapi_extData");
				resp = payResp;
			} else if ("auth".equals(type)) {
				SendAuth.Resp authResp = new SendAuth.Resp();
				authResp.code = intent.getStringExtra("_wxapi_code");
				authResp.state = intent.getStringExtra("_wxapi_state");
				authResp.nickname = intent.getStringExtra("_wxapi_nickname");
				authResp.headimgurl = "";
				resp = authResp;
			} else {
				resp = new SendMessageToWX.Resp();
			}
			// a pay answer is never paid, whatever the intent holds
			resp.errCode = resp instanceof PayResp ? BaseResp.ErrCode.ERR_COMM
					: intent.getIntExtra("_wxapi_errCode", BaseResp.ErrCode.ERR_COMM);
			resp.transaction = intent.getStringExtra("_wxapi_transaction");
			resp.openId = intent.getStringExtra("_wxapi_openId");
			handler.onResp(resp);
			return true;
		}
	}
}
