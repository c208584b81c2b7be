/*
 * Runs the sign-up screen. `canRegister` checks the form and shows a toast for the first problem
 * it finds. If the form passes, the inputs go as JSON to the server on a `PostDataThread`. That
 * thread reports back through `handler` with 0x8002 for a parsed reply or 0x9997 for a failure,
 * and `handlerMessage` handles both. On a "200" reply that has user info, the typed phone and
 * password and the returned user record are stored on `MyApplication`. `MyService` is then started
 * and the screen closes with `RESULT_OK` and `isLogin` set to true.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.service.MyService;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisteredFragmentActivity extends MyBaseFragmentActivity implements View.OnLongClickListener {
	/**
	 * Form inputs, read again at submit time and once more in `handlerMessage` to build the stored
	 * credentials.
	 */
	private EditText et_nickname, et_uid, et_pwd, et_determine_pwd;
	/**
	 * The agreement toggle keeps its checked state in its view tag, and `canRegister` reads the
	 * same tag.
	 */
	private ImageView iv_yonghu_xieyi;
	private TextView tv_yonghu_xieyi, tv_determine;
	private MyTitleBar mtb_title;
	private ProgressDialog pd;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_yonghu_xieyi:// 是否同意用户协议
			// Each tap flips the tag and swaps the image so that the picture always matches the
			// state `canRegister` will check.
			if (getParse().parseBool(iv_yonghu_xieyi.getTag())) {
				iv_yonghu_xieyi.setTag(false);
				iv_yonghu_xieyi.setImageResource(R.drawable.xieyi_img_false);
			} else {
				iv_yonghu_xieyi.setTag(true);
				iv_yonghu_xieyi.setImageResource(R.drawable.xieyi_img_true);
			}
			break;
		case R.id.tv_yonghu_xieyi:// 用户协议
			Intent intent = new Intent(getApplicationContext(), StringDataContentFragmentActivity.class);
			// Passes the value 1 under "KEY" to `StringDataContentFragmentActivity`, the screen
			// this link opens.
			intent.putExtra("KEY", 1);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.tv_determine:// 确定注册
			if (canRegister()) {
				// The dialog is shown before the request starts and is dismissed either in the
				// catch below or at the end of `handlerMessage`.
				pd.show();
				try {
					utils.setKeyBoardGone(getApplicationContext(), et_nickname, et_uid, et_pwd, et_determine_pwd);
					JSONObject jo = new JSONObject();
					jo.put("mbp", et_uid.getText().toString());
					jo.put("tfn", et_nickname.getText().toString());
					jo.put("dwc", utils.getDeviceId(getApplicationContext()));
					jo.put("pwd", et_pwd.getText().toString());
					jo.put("tjh", "");
					Map<String, String> map = new HashMap<String, String>();
					// The whole JSON object is sent as one form field named "data".
					map.put("data", jo.toString());
					// 0x8002 brings back the parsed reply map, and 0x9997 signals that the post
					// failed.
					new PostDataThread("CAPool/ClientRegister.aspx", map, handler, 0x8002, 0x9997).start();
				} catch (JSONException e) {
					utils.showToast(getApplicationContext(), "注册失败，请重试...");
					pd.dismiss();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean isUserMapNull() {
		// Both flags return false here, while `ReportFragmentActivity` returns true for them.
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
		case 0x9997:// 注册失败
			utils.showToast(getApplicationContext(), "抱歉，注册失败");
			break;
		case 0x8002:
			// The cast assumes the thread delivered a map keyed by section name, with sections
			// such as "result" and "userinf".
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				// The "code" value is compared as a string, so only the exact text "200" counts as
				// success.
				if (getParse().isNull(resultList.get(0).get("code")).equals("200")) {
					ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
					if (userinfList != null && userinfList.size() > 0) {
						utils.showToast(getApplicationContext(), "登录成功");
						Map<String, String> userMap = new HashMap<String, String>();
						// The credentials stored are what the user typed into the form, not values
						// from the server reply.
						userMap.put("userName", et_uid.getText().toString());
						userMap.put("userPWD", et_pwd.getText().toString());
						((MyApplication) getApplication()).setUserMap(userMap);
						((MyApplication) getApplication()).setUser(userinfList.get(0));
						startService(new Intent(getApplicationContext(), MyService.class));
						Intent intent = new Intent();
						intent.putExtra("isLogin", true);
						setResult(RESULT_OK, intent);
						finish();
						overridePendingTransition(R.anim.left_in, R.anim.right_out);
						// This `break` leaves the whole switch, so the dialog is still dismissed
						// below before the screen finishes.
						break;
					} else {
						utils.showToast(getApplicationContext(), "抱歉，注册失败");
					}
				} else {
					// When the code is not "200", the server's own "msg" text is shown to the
					// user.
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "抱歉，注册失败");
			}
			break;
		default:
			break;
		}
		// This runs for every message code and closes the dialog on success, on failure and on a
		// bad reply.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_registered);
		pd = new ProgressDialog(this);
		// The dialog cannot be cancelled, so it blocks input until a reply message dismisses it.
		pd.setCancelable(false);
		pd.setMessage(getString(R.string.registering_zh_));
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_uid = (EditText) findViewById(R.id.et_uid);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_determine_pwd = (EditText) findViewById(R.id.et_determine_pwd);
		iv_yonghu_xieyi = (ImageView) findViewById(R.id.iv_yonghu_xieyi);
		tv_yonghu_xieyi = (TextView) findViewById(R.id.tv_yonghu_xieyi);
		tv_determine = (TextView) findViewById(R.id.tv_determine);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.registered_uid_zh));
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
		// `onLongClick` returns true, which consumes long presses on both password fields so
		// Android's default long-press action on them does not run.
		et_pwd.setOnLongClickListener(this);
		et_determine_pwd.setOnLongClickListener(this);
		iv_yonghu_xieyi.setOnClickListener(this);
		tv_yonghu_xieyi.setOnClickListener(this);
		tv_determine.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key gives the same finish and reverse slide as the title bar's back button.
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
	 * Each check runs in order, and only the first failure shows a toast. The method returns true
	 * only when every check passes. For example, nickname "a" with phone "1380013800" (10
	 * characters) stops at the length check and returns false.
	 */
	private boolean canRegister() {
		boolean result = false;
		if (et_nickname.getText() != null && et_nickname.getText().toString().length() != 0) {
			if (et_uid.getText() != null && et_uid.getText().toString().length() != 0) {
				// Only the length is checked: exactly 11 characters are required, whatever they
				// are.
				if (et_uid.getText().toString().length() != 11) {
					utils.showToast(getApplicationContext(), "请输入11位正确的手机号");
					return result;
				}
				if (et_pwd.getText() != null && et_pwd.getText().toString().length() != 0) {
					if (et_determine_pwd.getText() != null
							&& et_determine_pwd.getText().toString().length() != 0) {
						// A mismatch is reported before the length rule, so "12345" against
						// "123456" gets the mismatch toast.
						if (!et_pwd.getText().toString().equals(et_determine_pwd.getText().toString())) {
							utils.showToast(getApplicationContext(), "您两次输入的密码不一致");
						} else if (et_pwd.getText().toString().length() < 6
								|| et_pwd.getText().toString().length() > 20) {
							utils.showToast(getApplicationContext(), "密码在6~20位之间");
						} else {
							// Agreement is checked last, so it is only asked for once all the
							// fields are valid.
							if(!getParse().parseBool(iv_yonghu_xieyi.getTag()))
							{
								utils.showToast(getApplicationContext(), "请同意用户协议");
							}else{
								result = true;
							}
						}
					} else {
						utils.showToast(getApplicationContext(), "请确认密码");
					}
				} else {
					utils.showToast(getApplicationContext(), "请设置密码");
				}
			} else {
				utils.showToast(getApplicationContext(), "请输入手机号");
			}
		} else {
			utils.showToast(getApplicationContext(), "请输入昵称");
		}
		return result;
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press.
		return true;
	}
}
