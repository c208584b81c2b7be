/*
 * Lets a logged-in user submit a feedback message. On submit it posts the text with the user's sid
 * and the device id and shows a non-cancelable progress dialog; handlerMessage shows the outcome
 * and closes the screen only when the server replies with code "200".
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FeedbackFragmentActivity extends MyBaseFragmentActivity {

	private MyTitleBar mtb_title;
	private EditText et_feedback;
	private TextView tv_submit;
	private ProgressDialog pd;
	/**
	 * Taken from the application in init; its sid is sent with each submission.
	 */
	private Map<String, Object> user;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			// Empty input only shows a toast, and nothing is sent.
			if (et_feedback.getText() == null || et_feedback.getText().toString().length() == 0) {
				utils.showToast(getApplicationContext(), "请填写您的宝贵意见");
			} else {
				pd.show();
				Map<String, String> map = new HashMap<String, String>();
				map.put("userid", getParse().isNull(user.get("sid")));
				map.put("dtoken", utils.getDeviceId(getApplicationContext()));
				map.put("message", et_feedback.getText().toString());
				// 32770 is handled as the server reply and 39319 as the failure case in
				// handlerMessage.
				new PostDataThread("CAPool/PostCGMessage.aspx", map, handler,
				        32770, 39319).start();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean isUserMapNull() {
		return true;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {
		Map<String, Map<String, Object>> mapXML;
		ArrayList<Map<String, Object>> resultList;
		switch (msg.what) {
		case 32770:
			mapXML = (Map<String, Map<String, Object>>) msg.obj;
			resultList = Resolve.getInstance().getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				// On "200" the screen closes; any other code shows the server's "msg" text and
				// keeps the input so the user can retry.
				if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
					utils.showToast(getApplicationContext(), getString(R.string.submit_ok_zh));
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(
					        resultList.get(0).get("msg")));
				}
				break;
			}
			// 没有结果时按提交失败处理
		case 39319:
			utils.showToast(getApplicationContext(), getString(R.string.submit_failed_zh));
			break;
		default:
			break;
		}
		// The guard keeps dismissal harmless for messages that arrive when the dialog is not
		// showing.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_feedback);
		pd = new ProgressDialog(this);
		pd.setMessage("提交中...");
		// Not cancelable, so the dialog cannot be closed while a request is pending.
		pd.setCancelable(false);
		user = ((MyApplication) getApplication()).getUser_2();
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		et_feedback = (EditText) findViewById(R.id.et_feedback);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.feedback_zh));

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
		tv_submit.setOnClickListener(this);
	}

	@Override
	protected void getData() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// 重写物理返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back always leaves the screen, even while a submission is pending.
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
