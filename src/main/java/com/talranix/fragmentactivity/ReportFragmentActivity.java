/*
 * Report screen: it only sets its layout, and every other hook is empty. Unlike the registration
 * and password recovery screens, it returns true from both `isUserMapNull` and `isToken`.
 */
package com.talranix.fragmentactivity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.waibao.R;

public class ReportFragmentActivity extends MyBaseFragmentActivity {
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
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_report);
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

}
