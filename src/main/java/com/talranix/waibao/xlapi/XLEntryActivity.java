/*
 * Signs a user in with a Weibo account through a chain of callbacks. SSO authorization reaches
 * AuthListener, which fetches the Weibo profile. MyRequestListener posts that profile to the
 * server login on a PostDataThread. handlerMessage checks the login reply, then starts a
 * GetDataThread for company details. The company reply stores the user in the application and
 * starts MyService. The fields uid, user and pd are shared across these steps. Apart from the
 * successful login reply, each case in handlerMessage and each failure callback shows a toast and
 * finishes the page.
 */
package com.talranix.waibao.xlapi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.service.MyService;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XLEntryActivity extends MyBaseFragmentActivity {

	/**
	 * Kept as a field so onActivityResult can pass the SSO result back to it.
	 */
	private SsoHandler mSsoHandler;

	private AuthInfo mAuthInfo;
	private Oauth2AccessToken mAccessToken;
	private UsersAPI mUsersAPI;

	/**
	 * Filled from the server login reply, then given isDsf and, when present, companyInfo before
	 * it is stored in the application.
	 */
	private Map<String, Object> user;// 用户信息

	/**
	 * Weibo user id parsed from the access token. It is used both for the profile query and for
	 * the dsf login key.
	 */
	private long uid;

	/**
	 * Cannot be cancelled. It is shown once authorization succeeds and dismissed in handlerMessage
	 * or onDestroy.
	 */
	private ProgressDialog pd;

	@Override
	public void onClick(View v) {}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return false;
	}

	@Override
	protected void handlerMessage(Message msg) {
		// Every case falls through to dismiss the dialog and finish. The one exception is a
		// successful login with user info, which returns early so the page stays open for the
		// company lookup.
		Map<String, Map<String, Object>> mapXML;
		switch (msg.what) {
		// Login reply, on the first code given to PostDataThread. Only a first result entry with
		// code "200" together with a userinf entry counts as success.
		case 32770:
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
			if(resultList!=null&&resultList.size()>0){
				if("200".equals(getParse().isNull(resultList.get(0).get("code")))){
					ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
					if (userinfList != null && userinfList.size() > 0) {
						user = userinfList.get(0);
						user.put("isDsf", true);
						
						// Company lookup keyed by the user's sid. Its reply comes back as 12288,
						// 12289 or 12290, which are handled below.
						new GetDataThread(getApplicationContext(), "AMAPI/SimplePlanCmd.aspx?cmd=GetCompanyBI&data=" + getParse().isNull(user.get("sid")), handler, 12288, 12289, 12290, false).start();
						// 等待公司信息返回后再关闭页面
						return;
					} else {
						utils.showToast(getApplicationContext(), "登录失败");
					}
				}else{
					// The server refused the login, so its own msg text is shown.
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			}else{
				utils.showToast(getApplicationContext(), "登录失败");
			}
			break;
		// Second code given to PostDataThread, handled as a failed login.
		case 39319:
			utils.showToast(getApplicationContext(), "登录失败");
			break;
		// Company reply. The user is saved and the service started even when no userinf came back.
		// companyInfo is added only when an entry exists.
		case 12288:
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> userInfList = Resolve.getInstance().getList(mapXML, "userinf");
			Map<String, Object> companyMap = null;
			if (userInfList != null && userInfList.size() > 0) {
				companyMap = userInfList.get(0);
			}
			if (companyMap != null) {
				user.put("companyInfo", companyMap);
			}
			utils.showToast(getApplicationContext(), "登录成功");
			((MyApplication) getApplication()).setUser(user);
			startService(new Intent(getApplicationContext(), MyService.class));
			break;
		case 12289:
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		case 12290:
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			break;
		default:
			break;
		}
		if (pd.isShowing()) {
			pd.dismiss();
		}
		finish();
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// Built before authorization starts, because AuthListener and handlerMessage both use it.
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("授权中...");
		// 快速授权
		mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.sina.com",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// Must be in place before startAuthorization and before any onActivityResult call.
		mSsoHandler = new SsoHandler(XLEntryActivity.this, mAuthInfo);
	
		// 何种授权
		startAuthorization(getIntent().getIntExtra("ID", 0));
	}

	@Override
	protected void initView() {}

	@Override
	protected void setViewData() {}

	@Override
	protected void initEvent() {
	}

	@Override
	protected void getData() {}

	/**
	 * 监听系统Back键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 资料请求失败或读不出时页面关闭，对话框随之关闭
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SSO 授权回调
		// 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
		if (mSsoHandler != null) {
			// Without this forwarding, AuthListener would never hear the SSO result.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * 授权方式
	 * @param type
	 */
	private void startAuthorization(int type) {
		// Only ID 1 starts SSO. Any other value, including 0 when the extra is missing, starts
		// nothing and leaves the page open.
		switch (type) {
		case 1:
			mSsoHandler.authorize(new AuthListener());
			break;

		default:
			break;
		}
	}

	/**
	 * 微博认证授权回调类。
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onCancel() {
			utils.showToast(getApplicationContext(), "用户取消授权");
			finish();
		}

		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// An invalid token ends the flow here with a failure toast.
			if (mAccessToken.isSessionValid()) {
				if (!pd.isShowing()) {
					pd.show();
				}
				mUsersAPI = new UsersAPI(XLEntryActivity.this, "YOUR_WEIBO_APP_KEY", mAccessToken);
				// The uid comes from the token as text and is parsed to a long for UsersAPI.show.
				uid = Long.parseLong(mAccessToken.getUid());
				mUsersAPI.show(uid, new MyRequestListener());
			} else {
				utils.showToast(getApplicationContext(), "授权失败");
				finish();
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			utils.showToast(getApplicationContext(), e == null ? "未知错误" : "Auth exception : " + e.getMessage());
			finish();
		}
	}

	/**
	 * 微博 OpenAPI 回调接口。
	 */
	class MyRequestListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			// The profile JSON is parsed into a User. A null result shows the raw response, or the
			// unknown-error text, and closes.
			User user = User.parse(response);
			if (user != null) {
				// 用户昵称
				String tfn = getParse().isNull(user.screen_name);
				// 用户性别
				String sexStr;
				// Maps Weibo gender to the server code: "m" to "2", "f" to "1", anything else to
				// "0".
				if("m".equals(user.gender)){
					sexStr = "2";
				}else if("f".equals(user.gender)){
					sexStr = "1";
				}else{
					sexStr = "0";
				}
				// 用户头像
				String tx;
				// Picks the avatar in order: HD, then large, then the profile image. An empty
				// string moves on to the next choice.
				if(!"".equals(user.avatar_hd)){
					tx = user.avatar_hd;
				}else if(!"".equals(user.avatar_large)){
					tx = user.avatar_large;
				}else{
					tx = user.profile_image_url;
				}
				
				JSONObject jo = new JSONObject();
				try {
					// Login key is "xl_" followed by the uid, so uid 12345 sends "xl_12345". dwc
					// carries the device id.
					jo.put("dsf","xl_"+uid);
					jo.put("dwc",utils.getDeviceId(getApplicationContext()));
					jo.put("tx",getParse().isNull(tx));
					jo.put("sex",getParse().isNull(sexStr));
					jo.put("tfn",getParse().isNull(tfn));
					Map<String, String> params = new HashMap<String, String>();
					params.put("data", jo.toString());
					// The JSON goes as the single form field "data". The reply arrives in
					// handlerMessage as 32770 or 39319.
					new PostDataThread("CAPool/ClientLogin.aspx", params, handler, 32770, 39319).start();
				} catch (JSONException e) {
					utils.showToast(getApplicationContext(), "获取用户资料失败");
					finish();
				}
			} else {
				utils.showToast(getApplicationContext(),response == null ? "未知错误" : response);
				finish();
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			ErrorInfo info = null;
			if (e != null) {
				// Tries to read the exception message as an ErrorInfo. If that gives nothing, the
				// unknown-error text is shown instead.
				info = ErrorInfo.parse(e.getMessage());
			}
			if (info != null) {
				utils.showToast(getApplicationContext(), info.toString());
			} else {
				utils.showToast(getApplicationContext(), "未知错误");
			}
			finish();
		}
	}
}
