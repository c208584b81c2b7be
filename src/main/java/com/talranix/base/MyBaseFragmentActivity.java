/*
 * Parent for this app's activities: it fills the isUserMapNull and isToken flags from subclass
 * hooks before the parent's onCreate runs. It also offers helpers to return to the home screen,
 * check login state from user data held by the application, and open the dialer.
 */
package com.talranix.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talranix.application.MyApplication;
import com.talranix.fragmentactivity.FirstFragmentActivity;
import com.talranix.waibao.R;

import java.util.Map;

/**
 * 仅用于实现本应用中各个fragmentActivity的父类,继承BaseFragmentActivity,做本应用中通用的方法
 * 
 */
public abstract class MyBaseFragmentActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle arg0) {
		// The flags are set before super.onCreate, so they already hold the subclass answers when
		// the parent's creation code runs.
		isUserMapNull = isUserMapNull();
		isToken = isToken();
		super.onCreate(arg0);
	}

	protected abstract boolean isToken();

	protected abstract boolean isUserMapNull();

	/**
	 * 打开首页
	 */
	protected void startHomeActivity() {
		Intent  intent =new Intent();   
		intent.setClass(getApplicationContext(),FirstFragmentActivity.class); 
		// SINGLE_TOP with CLEAR_TOP reuses an existing home instance and removes activities above
		// it, instead of stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(intent); 
		overridePendingTransition(R.anim.top_in_600, R.anim.bottom_out_600);
	}

	/** 判断是否已经登录 ,返回值true为已经登录* */
	protected boolean isLogin() {
		boolean isLogin;
		Map<String, Object> user_2 = ((MyApplication) getApplication()).getUser_2();
		if (user_2 != null) {
			// A third-party login (isDsf true) counts as logged in on its own; otherwise both a
			// token in user_2 and a stored password in userMap are required.
			if (getParse().parseBool(user_2.get("isDsf")) == true) {
				isLogin = true;
			} else {
				// 获取user的所有的属性
				Map<String, String> userMap = ((MyApplication) getApplication()).getUserMap();
				if (user_2 != null && user_2.get("token") != null && userMap!=null && userMap.get("userPWD") != null) {
					isLogin = true;
				} else {
					isLogin = false;
				}
			}
		} else {
			isLogin = false;
		}
		return isLogin;
	}
	

	/**
	 * 开始拨打电话
	 */
	protected void startPhone(String tel) {
		// A null or empty number does nothing; DIAL opens the dialer with the number filled in,
		// without placing the call.
		if(tel!=null && !"".equals(tel)){
			Intent phoneIntent = new Intent("android.intent.action.DIAL",Uri.parse("tel:" + tel)); 
			phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(phoneIntent);
		}
	}
	
}
