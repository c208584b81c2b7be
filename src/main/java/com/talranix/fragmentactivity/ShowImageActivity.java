/*
 * Shows the image at the intent's url extra in a zoomable PhotoView, loaded through the base
 * class's imageLoader with its options, and closes the screen when the image is tapped.
 */
package com.talranix.fragmentactivity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.photoview.PhotoView;
import com.talranix.waibao.R;

/**显示图片界面*/
public class ShowImageActivity extends MyBaseFragmentActivity {
	/**图片*/
	private PhotoView photo;
	/**URL*/
	private String url;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo:// 返回
			// Closes with no transition, unlike the title-bar back of the other screens.
			finish();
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
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_photoview);
		url = getIntent().getStringExtra("url");
	}

	@Override
	protected void initView() {
		photo = (PhotoView) findViewById(R.id.photo);
	}

	@Override
	protected void setViewData() {
		imageLoader.displayImage(url, photo, options);
	}

	@Override
	protected void initEvent() {
		photo.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}
	
}
