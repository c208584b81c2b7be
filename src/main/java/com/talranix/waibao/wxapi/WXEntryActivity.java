/*
 * Starts a WeChat login and receives the results WeChat sends back. On creation it lets the WeChat
 * API handle the intent; otherwise the "ID" extra chooses the request, where 1 starts an auth
 * request. A successful auth posts the profile to the login endpoint, whose reply arrives as
 * 32770. A successful login then fetches company info by sid, arriving as 12288, which stores the
 * user in the application and starts MyService. Share results set a flag and show a toast, and the
 * activity closes once a result has been handled.
 */
package com.talranix.waibao.wxapi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.SingleCaseInterface;
import com.talranix.service.MyService;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName: WXEntryActivity Function: 微信登录，接收微信登录和分享的结果
 */
public class WXEntryActivity extends MyBaseFragmentActivity implements IWXAPIEventHandler {

	private IWXAPI api;
	private Map<String, Object> user;// 登录完成后保存的用户信息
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
		Map<String, Map<String, Object>> mapXML;
		switch (msg.what) {
		// Only a code of "200" with a userinf row continues; every other case shows a toast and
		// falls through to close the activity.
		case 32770:
			// 登录请求
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
					ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
					if (userinfList != null && userinfList.size() > 0) {
						user = userinfList.get(0);
						user.put("isDsf", true);
						// The request is started on its own thread, and its three outcomes return
						// as 12288, 12289 and 12290.
						new GetDataThread(getApplicationContext(), "AMAPI/SimplePlanCmd.aspx?cmd=GetCompanyBI&data=" + getParse().isNull(user.get("sid")), handler, 12288, 12289, 12290, false).start();
						// 等待公司信息返回后再关闭页面
						return;
					} else {
						utils.showToast(getApplicationContext(), "登录失败");
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "登录失败");
			}
			break;
		case 39319:
			utils.showToast(getApplicationContext(), "登录失败");
			break;
		case 12288:
			// 保存商户
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> userInfList = Resolve.getInstance().getList(mapXML, "userinf");
			if (userInfList != null && userInfList.size() > 0 && userInfList.get(0) != null) {
				// user was set in the 32770 case, the only place this request is started; a
				// missing company row still completes the login.
				user.put("companyInfo", userInfList.get(0));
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
		// Reached by every message except the early return, including unknown codes, so the dialog
		// is closed and the activity finishes after each outcome.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		finish();
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("授权中...");
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");
		// 由微信返回结果时处理结果，否则按"ID"发起请求
		if (!api.handleIntent(getIntent(), this)) {
			// Without the extra, type is 0 and the activity closes at once.
			startAuthorization(getIntent().getIntExtra("ID", 0));
		}
	}

	@Override
	protected void initView() {}

	@Override
	protected void setViewData() {}

	@Override
	protected void initEvent() {}

	@Override
	protected void getData() {}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() in step with the newest intent before the WeChat API reads
		// it.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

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

	/**
	 * 请求方式，1为微信登录
	 */
	private void startAuthorization(int type) {
		switch (type) {
		case 1:
			if (!api.isWXAppInstalled()) {
				utils.showToast(getApplicationContext(), "请安装微信客户端");
				finish();
				return;
			}
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "waibao_login";
			api.sendReq(req);
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	public void onReq(BaseReq req) {
		// Requests from WeChat are not handled; the activity simply closes.
		finish();
	}

	/**
	 * 微信返回的结果：登录结果提交到服务器，分享成功则记下可领取积分
	 */
	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			SendAuth.Resp authResp = (SendAuth.Resp) resp;
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				// The dialog stays up until handlerMessage dismisses it after the server replies.
				if (!pd.isShowing()) {
					pd.show();
				}
				JSONObject jo = new JSONObject();
				try {
					// The login key is "wx_" plus openId, sent with the device id, avatar URL and
					// nickname, where a null becomes "". Sex is swapped: 1 is sent as "2", 2 as
					// "1", and anything else as "0".
					jo.put("dsf", "wx_" + resp.openId);
					jo.put("dwc", utils.getDeviceId(getApplicationContext()));
					jo.put("tx", getParse().isNull(authResp.headimgurl));
					// 微信性别1为男、2为女
					jo.put("sex", authResp.sex == 1 ? "2" : authResp.sex == 2 ? "1" : "0");
					jo.put("tfn", getParse().isNull(authResp.nickname));
					Map<String, String> params = new HashMap<String, String>();
					params.put("data", jo.toString());
					// The JSON travels as the single form field "data"; success returns as 32770
					// and failure as 39319.
					new PostDataThread("CAPool/ClientLogin.aspx", params, handler, 32770, 39319).start();
				} catch (JSONException e) {
					utils.showToast(getApplicationContext(), "获取用户资料失败");
					finish();
				}
			} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				utils.showToast(getApplicationContext(), "用户取消授权");
				finish();
			} else {
				utils.showToast(getApplicationContext(), "授权失败");
				finish();
			}
		} else {
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				// 首页回到前台时据此领取分享积分
				SingleCaseInterface.getInstance().setSendOK(true);
				utils.showToast(getApplicationContext(), "分享成功");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				utils.showToast(getApplicationContext(), "用户取消");
				break;
			default:
				utils.showToast(getApplicationContext(), "分享失败");
				break;
			}
			finish();
		}
	}
}
