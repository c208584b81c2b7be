/*
 * Lets the signed-in user change their nickname. The save button checks that the entered text is
 * non-empty and differs from the stored nickname. It then posts the text, with the stored token,
 * on a PostDataThread and shows a progress dialog the user cannot cancel. The thread gets the
 * handler and two message codes, and handlerMessage switches on those same codes. A reply with
 * code 200 and a user record that carries a token replaces the application's user map and closes
 * the screen with RESULT_OK. Every other handled outcome shows a failure toast.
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
 * 
 * 修改用户名
 *
 */
public class UpdateUserNameFragmentActivity extends MyBaseFragmentActivity
{
	private MyTitleBar	mtb_title;
	private TextView	tv_save;
	private EditText	et_username;
	private ProgressDialog pd;

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.tv_save:
			// Both a null Editable and zero length block the request. Whitespace-only text has
			// non-zero length, so it counts as entered.
			if(et_username.getText() == null || et_username.getText().toString().length() == 0)
			{
				utils.showToast(getApplicationContext(), getString(R.string.please_enter_username_zh));
				break;
			}
			// The stored nickname goes through isNull before the string comparison. For example,
			// typing "Tom" when the stored nickname is "Tom" is rejected.
			if(et_username.getText().toString().equals(getParse().isNull(((MyApplication)getApplication()).getUser_2().get("nickname"))))
			{
				utils.showToast(getApplicationContext(), "不能与当前用户名相同");
				break;
			}
			// The dialog is shown before the thread starts and is dismissed at the end of
			// handlerMessage.
			pd.show();
			Map<String, String> map = new HashMap<String, String>();
			// The new name travels as the form field field_12, while the token goes in the query
			// string.
			map.put("field_12", et_username.getText().toString());
			new PostDataThread("CAPool/UpdClienter.aspx?token=" + getParse().isNull(((MyApplication)getApplication()).getUser_2().get("token")), map, handler, 0x8002, 0x9997).start();
			break;
		}
	}

	@Override
	protected boolean isUserMapNull()
	{
		return true;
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
		switch(msg.what)
		{
		case 0x8002:
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>)msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
			if(resultList != null && resultList.size() > 0)
			{
				if("200".equals(getParse().isNull(resultList.get(0).get("code"))))
				{
					ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
					if(userinfList != null && userinfList.size() > 0)
					{
						Map<String, Object> user = userinfList.get(0);
						// The returned record counts as success only if it exists and its token is
						// non-empty. Otherwise control falls through to the failure toast below.
						if(user != null && !getParse().isNull(user.get("token")).equals(""))
						{
							utils.showToast(getApplicationContext(), "恭喜，修改成功");
							// companyInfo and isDsf are carried over from the current user map
							// into the new record before setUser, so they survive the replacement.
							// companyInfo is copied only when it is non-null, while isDsf is
							// always stored as a boolean.
							Object companyInfo = ((MyApplication)getApplication()).getUser_2().get("companyInfo");
							boolean isDsf = getParse().parseBool(((MyApplication)getApplication()).getUser_2().get("isDsf"));
							if(companyInfo != null)
								user.put("companyInfo", companyInfo);
							user.put("isDsf", isDsf);
							((MyApplication)getApplication()).setUser(user);
							setResult(RESULT_OK);
							finish();
							overridePendingTransition(R.anim.left_in, R.anim.right_out);
							// This break skips the failure toast below, but the dialog is still
							// dismissed after the switch.
							break;
						}
					}
					utils.showToast(getApplicationContext(), "修改失败");
				}else
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
			}else
				utils.showToast(getApplicationContext(), "修改失败");
			break;
		case 0x9997:
			utils.showToast(getApplicationContext(), "修改失败");
			break;
		}
		// This runs for both handled codes, so the dialog closes on success as well as on failure.
		if (pd.isShowing())
		{
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState)
	{
		setContentView(R.layout.fragmentactivity_update_username);
		pd = new ProgressDialog(this);
		pd.setMessage("修改中...");
		// A non-cancelable dialog keeps the user from dismissing it while the request is pending.
		pd.setCancelable(false);
	}

	@Override
	protected void initView()
	{
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		et_username = (EditText) findViewById(R.id.et_username);
		tv_save = (TextView) findViewById(R.id.tv_save);
	}

	@Override
	protected void setViewData()
	{
		mtb_title.setText(getString(R.string.update_user_name_zh));
		mtb_title.setTopHeight(statusBarHeight);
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
		tv_save.setOnClickListener(this);
	}

	@Override
	protected void getData()
	{
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed and closes the screen with the same slide animation as the
		// title-bar back button.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
