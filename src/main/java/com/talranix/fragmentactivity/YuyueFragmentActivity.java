/*
 * Sends an appointment request to a company on behalf of the application's current user. The
 * company arrives as the intent's serializable "company" extra. Submit requires a non-empty
 * description and a company sid different from the user's sid. It then posts the token, the
 * company sid, opt=add and the text on a PostDataThread. handlerMessage reads the "result" list
 * from the parsed reply: code 200 shows a success toast and closes the screen, any other code
 * shows the server's msg, and an empty reply shows a failure toast. Cancel, the title-bar back
 * button and the back key all close with the same slide animation.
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

/**
 * 预约
 *
 */
public class YuyueFragmentActivity extends MyBaseFragmentActivity
{
	private MyTitleBar		mtb_title;
	private EditText		edt_content;
	private TextView		tv_submit;
	private TextView		tv_cancel;
	private Map<String, Object> user;
	private Map<String, Object> company;
	private ProgressDialog pd;

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.tv_submit:{
				// isNull turns the editor text into a String, which is then checked for null or
				// zero length before anything is sent.
				String contentStr = getParse().isNull(edt_content.getText());
				String companySid = getParse().isNull(company.get("sid"));
				String userSid = getParse().isNull(user.get("sid"));
				if(contentStr == null || contentStr.length() == 0)
				{
					utils.showToast(getApplicationContext(), "请填写预约说明~");
					break;
				}
				// Equal sids mean the user is booking their own company. For example, company sid
				// "15" and user sid "15" are blocked here.
				if(companySid.equals(userSid))
				{
					utils.showToast(getApplicationContext(), "不能预约自己啊~");
					break;
				}
				// field_2 carries the company sid and field_3 the description. Unlike the
				// query-string style, the token goes in the form body.
				Map<String, String> yy = new HashMap<>();
				yy.put("token", getParse().isNull(user.get("token")));
				yy.put("field_2", companySid);
				yy.put("opt", "add");
				yy.put("field_3", contentStr);
	            // The handler and code 0x4000 are handed to the thread, and 0x4000 is the case
	            // handlerMessage acts on.
	            new PostDataThread("/AMAPI/OptAppointment.aspx", yy, handler, 0x4000, 0x9999).start();
			}
			break;
		case R.id.tv_cancel:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			break;
		}
	}

	@Override
	protected boolean isUserMapNull()
	{
		return false;
	}

	@Override
	protected boolean isToken()
	{
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg)
	{
		switch (msg.what) {
		case 0x4000:
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>)msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
            // An empty or missing result list shows a failure, and the screen stays open.
            if (resultList != null && resultList.size() > 0) {
            	// The code is compared as the string "200" after isNull, so only that exact text
            	// counts as success.
            	if("200".equals(getParse().isNull(resultList.get(0).get("code"))))
            	{
            		utils.showToast(getApplicationContext(), "预约成功!");
            		finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
            	}else
            		utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
            } else
            	utils.showToast(getApplicationContext(), "预约失败!");
			break;
		}
	}

	@Override
	protected void init(Bundle savedInstanceState)
	{
		setContentView(R.layout.fragmentactivity_yuyue);
		pd = new ProgressDialog(this);
		pd.setMessage("提交中...");
		// The user map is read from the application once, at init. The submit handler uses it for
		// both the sid check and the token.
		user = ((MyApplication)getApplication()).getUser_2();
		// The company map comes from the intent's "company" extra through an unchecked cast. Its
		// "sid" entry is the booking target.
		company = (Map<String, Object>)getIntent().getSerializableExtra("company");
	}

	@Override
	protected void initView()
	{
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		edt_content = (EditText) findViewById(R.id.edt_content);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
	}

	@Override
	protected void setViewData()
	{
		mtb_title.setText(getString(R.string.yuyue_zh));
		mtb_title.setTopHeight(statusBarHeight);
		// The editor is made focusable for both key and touch input, so a tap can focus it.
		edt_content.setFocusable(true);
		edt_content.setFocusableInTouchMode(true);
	}

	@Override
	protected void initEvent()
	{
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
		tv_submit.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
	}

	@Override
	protected void getData()
	{
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed here and closes the screen with the same slide animation used
		// by Cancel.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
