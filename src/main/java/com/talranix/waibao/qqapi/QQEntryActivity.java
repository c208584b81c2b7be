/*
 * Runs a QQ sign-in and turns it into a session for this app. init clears any valid Tencent
 * session and, when the intent's "ID" extra is 1, starts the SDK login. onActivityResult hands the
 * result back to the SDK, which reports to BaseUiListener; that listener keeps the openid and asks
 * for the QQ profile through MyListener. MyListener posts the profile to the client login
 * endpoint, and handlerMessage then fetches company data, stores the user in MyApplication and
 * starts MyService. Failures along the way show a toast and finish the activity.
 */
package com.talranix.waibao.qqapi;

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
import com.tencent.connect.UserInfo;
import com.tencent.open.utils.HttpUtils;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName: QQEntryActivity Function: QQ登录
 */
public class QQEntryActivity extends MyBaseFragmentActivity {

	private Tencent mTencent;
	private BaseUiListener uiListener;
	/**
	 * Starts as the first "userinf" entry of the login reply, is flagged isDsf, may gain
	 * companyInfo, and is then handed to MyApplication.
	 */
	private Map<String, Object> user;//登录完成后保存的用户信息
	/**
	 * Shown once authorization succeeds and kept up across both server requests; handlerMessage
	 * dismisses it before it finishes the activity, and onDestroy dismisses it as a fallback.
	 */
	private ProgressDialog pd;//刷新
	/**
	 * Set by BaseUiListener before the profile request; MyListener reads it to build the "qq_"
	 * login key and refuses an empty value.
	 */
	private String openID;//QQ服务器的用户ID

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
		// Receives replies from the two network threads below; each case matches a message code
		// handed to PostDataThread or GetDataThread.
		switch (msg.what) {
		case 32770:
			//登录请求
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(
					mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				// The code field goes through isNull so that a missing value compares as a string
				// instead of failing; only the exact "200" counts as success.
				if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {//登录成功
					ArrayList<Map<String, Object>> userinfList = Resolve.getInstance()
							.getList(mapXML, "userinf");
					if (userinfList != null && userinfList.size() > 0) {
						user = userinfList.get(0);
						user.put("isDsf", true);
						// The second request looks up company data by the user's sid, and its
						// three codes return here as 12288, 12289 and 12290; the dialog stays up
						// until one arrives.
						new GetDataThread(getApplicationContext(),
								"AMAPI/SimplePlanCmd.aspx?cmd=GetCompanyBI&data="
								+ getParse().isNull(user.get("sid")), handler,
								12288,
								12289,
								12290, false).start();
					} else {
						utils.showToast(getApplicationContext(), "登录失败");
						if (pd.isShowing()) {
							pd.dismiss();
						}
						finish();
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
					if (pd.isShowing()) {
						pd.dismiss();
					}
					finish();
				}
			} else {
				utils.showToast(getApplicationContext(), "登录失败");
				if (pd.isShowing()) {
					pd.dismiss();
				}
				finish();
			}
			break;

		// Company data is optional: login still succeeds when "userinf" is empty, and the user
		// simply has no companyInfo entry.
		case 12288:
			//保存商户
			Map<String, Map<String, Object>> companyMapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> userInfList = Resolve.getInstance().getList(
					companyMapXML, "userinf");
			if (userInfList != null && userInfList.size() > 0 && userInfList.get(0) != null) {
				user.put("companyInfo", userInfList.get(0));
			}
			utils.showToast(getApplicationContext(), "登录成功");
			((MyApplication) getApplication()).setUser(user);
			startService(new Intent(getApplicationContext(), MyService.class));
			if (pd.isShowing()) {
				pd.dismiss();
			}
			finish();
			break;

		case 12289:
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			if (pd.isShowing()) {
				pd.dismiss();
			}
			finish();
			break;

		case 12290:
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			if (pd.isShowing()) {
				pd.dismiss();
			}
			finish();
			break;

		case 39319:
			utils.showToast(getApplicationContext(), "登录失败");
			if (pd.isShowing()) {
				pd.dismiss();
			}
			finish();
			break;

		// Any unexpected code still closes the dialog and the activity, so the screen is never
		// left waiting.
		default:
			if (pd.isShowing()) {
				pd.dismiss();
			}
			finish();
			break;
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// Not cancelable, so only code can close it.
		pd = new ProgressDialog(QQEntryActivity.this);
		pd.setCancelable(false);
		pd.setMessage("授权中...");
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		// Logging out an existing session forces a fresh authorization on every visit.
		if (mTencent.isSessionValid()) {
			mTencent.logout(QQEntryActivity.this);
		}
		// A missing "ID" extra defaults to 0, which starts no login; only 1 starts QQ login.
		startAuthorization(getIntent().getIntExtra("ID", 0));
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void setViewData() {

	}

	@Override
	protected void initEvent() {

	}

	@Override
	protected void getData() {

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back always closes the activity instead of running the default handling, so an
		// interrupted login leaves no half-finished screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 资料请求失败、出错或取消时页面关闭，对话框随之关闭
		if (pd.isShowing()) {
			pd.dismiss();
		}
		if (mTencent != null) {
			mTencent.releaseResource();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mTencent.onActivityResult(requestCode, resultCode, data);//无论授权是否成功，都调用此方法
		// 10100/10101: QQ SDK login request and result codes
		if (requestCode == 10100) {
			if (resultCode == 10101) {
				// Both are rebuilt when null so handleLoginData always has an instance and a
				// listener to report to.
				if (uiListener == null) {
					uiListener = new BaseUiListener();
				}
				if (mTencent == null) {
					mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
				}
				mTencent.handleLoginData(data, uiListener);
			}
		}
	}

	private void startAuthorization(int type) {
		switch (type) {
		case 0:

			break;
		case 1://QQ登录
			uiListener = new BaseUiListener();
			// Requests the "all" scope; the outcome returns through onActivityResult.
			mTencent.login(QQEntryActivity.this, "all", uiListener);
			break;
		}
	}

	class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			// The SDK response is turned into a string and parsed into a map; only a "ret" of "0"
			// is treated as a successful login.
			Map<String, Object> responseMap = getParse().parseMap(
					Resolve.getInstance().json(response.toString()));
			if (responseMap != null
					&& "0".equals(getParse().isNull(responseMap.get("ret")))) {
				// The dialog appears here because a profile fetch and a server login follow.
				if (!pd.isShowing()) {
					pd.show();
				}
				openID = getParse().isNull(responseMap.get("openid"));
				// Uses the token from the login that just finished to request the user's QQ
				// profile.
				UserInfo userInfo = new UserInfo(getApplicationContext(), mTencent.getQQToken());
				userInfo.getUserInfo(new MyListener());
			} else {
				utils.showToast(getApplicationContext(), "授权失败");
				finish();
			}
		}

		@Override
		public void onError(UiError e) {
			utils.showToast(getApplicationContext(), e != null && e.errorMessage != null ? e.errorMessage : "未知错误");
			finish();
		}

		@Override
		public void onCancel() {
			utils.showToast(getApplicationContext(), "用户取消授权");
			finish();
		}

	}

	class MyListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			Map<String, Object> profile = getParse().parseMap(
					Resolve.getInstance().json(response.toString()));
			if (profile != null
					&& getParse().isNull(profile.get("ret")).equals("0")
					&& !openID.equals("")) {
				JSONObject jo = new JSONObject();
				try {
					jo.put("dsf", "qq_" + openID);
					jo.put("dwc", utils.getDeviceId(getApplicationContext()));
					// The avatar uses figureurl_qq_2 and falls back to figureurl_qq_1 only when
					// that value is empty.
					jo.put("tx",
							getParse().isNull(profile.get("figureurl_qq_2"))
									.equals("") ? getParse().isNull(
									profile.get("figureurl_qq_1")) : getParse()
									.isNull(profile.get("figureurl_qq_2")));
					// Gender maps "男" to "2" and "女" to "1"; any other value, including a missing
					// one, becomes "0".
					jo.put("sex", getParse().isNull(profile.get("gender")).equals(
							"男") ? "2" : getParse()
							.isNull(profile.get("gender")).equals("女") ? "1" : "0");
					jo.put("tfn", getParse().isNull(profile.get("nickname")));
					Map<String, String> params = new HashMap<>();
					params.put("data", jo.toString());
					// The reply returns to handlerMessage as 32770 on success or 39319 on failure.
					new PostDataThread("CAPool/ClientLogin.aspx", params,
							handler, 32770,
							39319).start();
				} catch (JSONException e) {
					utils.showToast(getApplicationContext(), "获取用户资料失败");
					finish();
				}
			} else {
				utils.showToast(getApplicationContext(), "获取用户资料失败");
				finish();
			}
		}

		@Override
		public void onError(UiError e) {
			utils.showToast(getApplicationContext(), e != null && e.errorMessage != null ? e.errorMessage : "未知错误");
			finish();
		}

		@Override
		public void onCancel() {
			utils.showToast(getApplicationContext(), "用户取消授权");
			finish();
		}

	}

	/**
	 * Each callback ends by finishing the activity; most also show the response or the exception
	 * message first.
	 */
	class BaseApiListener implements IRequestListener {

		@Override
		public void onComplete(JSONObject response) {
			System.out.println(response.toString());
			utils.showToast(getApplicationContext(), response.toString());
			finish();
		}

		@Override
		public void onIOException(IOException e) {
			utils.showToast(getApplicationContext(), "IO流处理异常");
			finish();
		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {
			utils.showToast(getApplicationContext(), e.getMessage());
			finish();
		}

		@Override
		public void onJSONException(JSONException e) {
			utils.showToast(getApplicationContext(), e.getMessage());
			finish();
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e) {
			utils.showToast(getApplicationContext(), e.getMessage());
			finish();
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e) {
			utils.showToast(getApplicationContext(), e.getMessage());
			finish();
		}

		@Override
		public void onUnknowException(Exception e) {
			finish();
		}

		@Override
		public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e) {
			finish();
		}

		@Override
		public void onHttpStatusException(HttpUtils.HttpStatusException e) {
			utils.showToast(getApplicationContext(), e.getMessage());
			finish();
		}

	}

}
