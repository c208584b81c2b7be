/*
 * Resets a password by SMS code. Asking for a code starts `GetMSGCodeThread`, which reports
 * through 0x8004, and `MyThread`, which sends a 0x4000 countdown tick every second while
 * `isCountingDown` holds. Confirming makes a GET that trades the phone and code for a token
 * (0x8000). That token then authorises a POST of the new password under "field_11" (0x8002 or
 * 0x9997). `isCountingDown` is shared between the UI thread and the countdown thread.
 * `phoneNumber` and `captchaSendResult` are set on a code request and are what `isPostData` checks
 * later.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.GetMSGCodeThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 找回密码
 */
public class RetrievePwdFragmentActivity extends MyBaseFragmentActivity {
	private MyTitleBar mtb_title;
	// ----------------------------------------GUI-------------------------------
	private EditText et_phone_number, et_setting_pwd, et_determine_pwd, et_captcha;// 手机号，设置密码，重复密码，验证码
	private TextView tv_get_captcha, tv_determine;// 获取验证码，确定
	// ----------------------------------------Data-------------------------------
	private ProgressDialog pd;// 进度条
	private String phoneNumber;// 手机号
	/**
	 * Set from every 0x8004 reply, and `isPostData` accepts only the exact value "200".
	 */
	private String captchaSendResult;// 请求验证码的结果（"200" 已发出）
	/**
	 * Volatile because the UI thread writes it and `MyThread` reads it on every loop.
	 */
	private volatile boolean isCountingDown = false;// 倒计时

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_get_captcha:// 获取验证码
			if (et_phone_number.getText() == null || et_phone_number.getText().toString().length() == 0) {
				utils.showToast(getApplicationContext(), "请输入手机号");
			} else {
				// The number is captured here. Editing the phone field later does not change what
				// the confirm request sends.
				phoneNumber = et_phone_number.getText().toString();
				// The button stays disabled until the countdown ends or the send fails in 0x8004.
				tv_get_captcha.setClickable(false);
				// The message template is filled with "$vcode$", and "fpw" is passed as it stands.
				// The result comes back as 0x8004.
				new GetMSGCodeThread(handler, 0x8004, phoneNumber, String.format(getString(R.string.forget_fpw_msg_zh), "$vcode$"), "fpw").start();
				// The flag must be set before the thread starts, or its loop would exit at once.
				isCountingDown = true;
				new MyThread().start();
			}
			break;
		case R.id.tv_determine:// 确定
			if (isPostData()) {
				pd.show();
				// A reply goes to 0x8000, while 0x9999 and 0x9998 lead to the network and data
				// error toasts below.
				new GetDataThread(getApplicationContext(), String.format("CAPool/GetTokenBySMS.aspx?mphone=%s&smscode=%s", phoneNumber, et_captcha.getText().toString()), handler, 0x8000, 0x9999, 0x9998, false).start();
			}
			break;
		default:
			break;
		}
	}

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
		Map<String, Map<String, Object>> mapXML = null;
		ArrayList<Map<String, Object>> resultList = null;
		switch (msg.what) {
		case 0x4000:// 时间
			// Ticks run 60, 59, … 0 and then -1. The -1 tick, or any tick after the countdown was
			// cancelled, restores the button and its label.
			int time = getParse().parseInt(msg.obj);
			if (time <= -1 || !isCountingDown) {
				isCountingDown = false;
				tv_get_captcha.setText(getString(R.string.get_captcha_zh));
				tv_get_captcha.setClickable(true);
				// Returning here skips the countdown label update below.
				return;
			}
			tv_get_captcha.setText(time + "秒后重新获取");
			break;
		case 0x8000:// 获取token
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				// Putting the constant first means a null code simply fails the comparison.
				if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
					ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
					if (userinfList != null && userinfList.size() > 0) {
						String token = getParse().isNull(userinfList.get(0).get("token"));
						// An empty token falls through to the generic failure toast below.
						if (!token.equals("")) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("field_11", et_setting_pwd.getText().toString());
							// Returning here keeps the dialog up while the second request runs,
							// and its outcome arrives as 0x8002 or 0x9997.
							new PostDataThread("CAPool/UpdClienter.aspx?token=" + token, map, handler, 0x8002, 0x9997).start();
							return;
						}
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
					if (pd.isShowing()) {
						pd.dismiss();
					}
					return;
				}
			}
			// Reached when the result is "200" but user info is missing or the token is empty, or
			// when there is no result section at all.
			utils.showToast(getApplicationContext(), getString(R.string.pwd_update_failed_zh));
			if (pd.isShowing()) {
				pd.dismiss();
			}
			break;
		case 0x8002:// 更新资料
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
					utils.showToast(getApplicationContext(), getString(R.string.pwd_update_ok_zh));
					Intent intent = new Intent();
					intent.putExtra("isPwdOk", true);
					// The result code is 2 rather than `RESULT_OK`.
					setResult(2, intent);
					pd.dismiss();
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
					return;
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
					if (pd.isShowing()) {
						pd.dismiss();
					}
					return;
				}
			}
		// A 0x8002 reply with no result section falls through into this case and shows the
		// update-failed toast.
		case 0x9997:// 更新资料失败
			utils.showToast(getApplicationContext(), getString(R.string.pwd_update_failed_zh));
			if (pd.isShowing()) {
				pd.dismiss();
			}
			break;
		case 0x9998:// 数据异常
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			if (pd.isShowing()) {
				pd.dismiss();
			}
			break;
		case 0x9999:// 网络异常
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			if (pd.isShowing()) {
				pd.dismiss();
			}
			break;
		case 0x8004:
			// The thread's result arrives as a string, or null.
			captchaSendResult = (String) msg.obj;
			// Only null, "EXCEPTION" and "W" stop the countdown. Any other value is treated as
			// sent, but confirming still requires exactly "200". For example, "500" shows the sent
			// toast, and confirming then asks for a new code.
			if (captchaSendResult == null || "EXCEPTION".equals(captchaSendResult) || "W".equals(captchaSendResult)) {// 未发出时停止倒计时
				isCountingDown = false;
				tv_get_captcha.setText(getString(R.string.get_captcha_zh));
				tv_get_captcha.setClickable(true);
			}
			if (captchaSendResult == null) {
				utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			} else if ("EXCEPTION".equals(captchaSendResult)) {
				utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			} else if ("W".equals(captchaSendResult)) {// 未注册
				utils.showToast(getApplicationContext(), "此手机号还未注册，赶快去注册吧");
			} else {
				utils.showToast(getApplicationContext(), "验证码已发送，请注意查收短信");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_retrieve_pwd);
		pd = new ProgressDialog(this);
		pd.setMessage("正在提交...");
		// The dialog cannot be cancelled, so only a reply message dismisses it.
		pd.setCancelable(false);
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		et_phone_number = (EditText) findViewById(R.id.et_phone_number);
		et_setting_pwd = (EditText) findViewById(R.id.et_setting_pwd);
		et_determine_pwd = (EditText) findViewById(R.id.et_determine_pwd);
		et_captcha = (EditText) findViewById(R.id.et_captcha);
		tv_get_captcha = (TextView) findViewById(R.id.tv_get_captcha);
		tv_determine = (TextView) findViewById(R.id.tv_determine);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText("找回密码");
		mtb_title.setTopHeight(statusBarHeight);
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
		tv_get_captcha.setOnClickListener(this);
		tv_determine.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the flag ends `MyThread` after its current one-second sleep.
		isCountingDown = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Counts down from 60, sending the current value and then decrementing it, so the first tick
	 * shows 60. It loops until `isCountingDown` is cleared.
	 */
	class MyThread extends Thread {
		@Override
		public void run() {
			super.run();
			int time = 60;
			while (isCountingDown) {
				// The null check skips a tick if `handler` is null, but the loop and its sleep
				// carry on.
				if (handler != null) {
					Message msg = new Message();
					msg.what = 0x4000;
					msg.obj = time--;
					handler.sendMessage(msg);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * The checks run in order: a captured phone number, both passwords filled in, a send result of
	 * "200", a typed code, matching passwords, and a length of 6–20. The first failure shows its
	 * toast and returns false.
	 */
	private boolean isPostData() {
		boolean result = false;
		// Checks the number captured by the last code request, not the current text in the phone
		// field.
		if (phoneNumber == null || phoneNumber.length() == 0) {
			utils.showToast(getApplicationContext(), "请获取验证码");
		} else if (et_setting_pwd.getText() == null || et_setting_pwd.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请设置密码");
		} else if (et_determine_pwd.getText() == null || et_determine_pwd.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请确认密码");
		} else if (!"200".equals(captchaSendResult)) {
			if (captchaSendResult == null) {
				utils.showToast(getApplicationContext(), "请获取验证码");
			} else {
				utils.showToast(getApplicationContext(), "请重新获取验证码");
			}
		} else if (et_captcha.getText() == null || et_captcha.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "请输入验证码");
		} else if (!et_setting_pwd.getText().toString().equals(et_determine_pwd.getText().toString())) {
			utils.showToast(getApplicationContext(), "您两次输入的密码不一致");
		} else if (et_setting_pwd.getText().toString().length() < 6 || et_setting_pwd.getText().toString().length() > 20) {
			utils.showToast(getApplicationContext(), "密码在6~20位之间");
		} else {
			result = true;
		}
		return result;
	}
}
