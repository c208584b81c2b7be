/*
 * Shows the start and end dates of the user's promotion slot and offers a button to buy one.
 * getData requests a single fixed, non-paged page from the list endpoint with the user's sid
 * appended. handlerMessage writes createdate and deadline from the first item into the two text
 * views, or blanks both when there is no item. Network or data failures only show a toast and
 * leave the views as they are. The buy text opens the purchase screen.
 */
package com.talranix.fragmentactivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.util.ArrayList;
import java.util.Map;

/**
 * 我的推广位 界面
 * @FileName:    com.talranix.fragmentactivity.MyTuiGuangWeiFragmentActivity.java
 */
public class MyTuiGuangWeiFragmentActivity extends MyBaseFragmentActivity {
	private String URL;								//请求URL
	
	private Map<String, Object> user; 				//存储用户信息

	private GetDataThread getDataThread;
	
	private MyTitleBar mtb_title; //标题
	
	private TextView tv_begintime;
	private TextView tv_endtime;
	private TextView tv_buy;
	
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_mytuiguang);
		user = ((MyApplication)getApplication()).getUser_2();
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar)findViewById(R.id.mtb_title);
		
		tv_begintime = (TextView)findViewById(R.id.tv_begintime);
		tv_endtime = (TextView)findViewById(R.id.tv_endtime);
		tv_buy = (TextView)findViewById(R.id.tv_buy);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.mytuiguangwei_zh));
		mtb_title.setTopHeight(statusBarHeight);
	}
	
	@Override
	protected void initEvent() {
		// The activity itself is the listener, so taps on tv_buy reach the onClick switch below.
		tv_buy.setOnClickListener(this);
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//利用系统调用物理键back的功能关闭程序
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void getData() {
		// Page 1 with psize=0 is fixed here, and the user's sid is appended straight onto the end
		// of this string by getDataThread.
		URL = "/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=tuiguangwei_byUseID";
		getDataThread();
	}
	
	private void getDataThread() {
		String url = URL + getParse().isNull(user.get("sid"));
		// Only one fetch runs at a time; a call during one shows a toast and starts nothing.
		if (!isAlive(getDataThread)) {
			getDataThread = new GetDataThread(getApplicationContext(), url, handler, 32768, 39321, 39320);
			getDataThread.start();
		} else {
			utils.showToast(getApplicationContext(), getString(R.string.loading_));
		}
	}

	@Override
	protected void handlerMessage(Message msg) {
		ArrayList<Map<String, Object>> list;
		Map<String, Map<String, Object>> map;
		switch (msg.what) {
		case 32768: //返回的数据正常
			map = (Map<String, Map<String, Object>>)msg.obj;
			list = Resolve.getInstance().getList(map, "item");
			// No item means no slot, so both dates are cleared rather than left showing old
			// values.
			if (null==list || list.size()==0) {
				tv_begintime.setText("");
				tv_endtime.setText("");
				break;
			}
			// Only the first item is read; any others are ignored.
			tv_begintime.setText(getParse().isNull(list.get(0).get("createdate")));
			tv_endtime.setText(getParse().isNull(list.get(0).get("deadline")));
			break;
		// On failure the date fields keep whatever they showed before.
		case 39321: //网络或其他异常
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		case 39320: //返回的数据异常
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_buy: //购买推广位
			Intent intent = new Intent(getApplicationContext(), BuyTuiGuangFragmentActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back key finishes with the slide-out animation and returns true, so the base handling is
		// skipped.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			//利用系统调用物理键back的功能关闭程序
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

}
