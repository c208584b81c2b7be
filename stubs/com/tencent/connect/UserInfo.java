/*
 * Stand-in for the QQ Connect SDK's UserInfo (get_user_info): the real SDK can't be had here.
 * Answers with the profile of the local account that the stand-in Tencent signed in: ret 0, a
 * nickname made from the openid, no gender and no avatar (figureurl fields empty).
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private String openId;

	public UserInfo(Context context, QQToken token) {
		openId = token.getOpenId();
	}

	public void getUserInfo(final IUiListener listener) {
		final JSONObject jo = new JSONObject();
		try {
			jo.put("ret", 0);
			jo.put("nickname", "QQ用户" + openId.substring(openId.length() - 6));
			jo.put("gender", "");
			jo.put("figureurl_qq_1", "");
			jo.put("figureurl_qq_2", "");
		} catch (JSONException e) {
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(jo);
			}
		});
	}
}
