/*
 * Stand-in for the Weibo SDK's WeiboShareSDK and the IWeiboShareAPI it makes: the real SDK and
 * the Weibo app can't be had here. sendRequest reports the share as sent: later, on the main
 * looper, it starts the sending activity again (single top, so it arrives in onNewIntent) with
 * ERR_OK in the intent, and handleWeiboResponse reads it back. No sign-in is needed, so the auth
 * listener is not called.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;

public class WeiboShareSDK {

	private static final String ERR_CODE = "_weibo_resp_errcode";

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {

			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
				if (intent == null || !intent.hasExtra(ERR_CODE)) {
					return false;
				}
				BaseResponse baseResponse = new BaseResponse();
				baseResponse.errCode = intent.getIntExtra(ERR_CODE, WBConstants.ErrorCode.ERR_FAIL);
				baseResponse.transaction = intent.getStringExtra("_weibo_resp_transaction");
				response.onResponse(baseResponse);
				return true;
			}

			@Override
			public boolean sendRequest(final Activity activity, SendMultiMessageToWeiboRequest request,
					AuthInfo authInfo, String token, WeiboAuthListener listener) {
				final Intent in = new Intent(activity, activity.getClass());
				in.putExtra(ERR_CODE, WBConstants.ErrorCode.ERR_OK);
				in.putExtra("_weibo_resp_transaction", request.transaction);
				in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						activity.startActivity(in);
					}
				});
				return true;
			}
		};
	}
}
