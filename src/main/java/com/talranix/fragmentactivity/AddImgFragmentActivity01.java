/*
 * Lets the user pick up to maxImg images from the device's media store and returns them to the
 * caller. init reads maxImg (default 1) and an optional preselected list from the intent. getData
 * checks the read permission, and loadImages then queries the images on a worker thread and posts
 * the list as message 32768 so that handlerMessage can install the grid adapter. Each tap toggles
 * an entry in selectedList, matched by path through indexOf. The submit button returns that list
 * with RESULT_OK, while back and the title button return RESULT_CANCELED.
 */
package com.talranix.fragmentactivity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 相册选图：列出手机里的图片，最多选maxImg张，确定后以"selectedList"(每项含"imagePath")返回。
 */
public class AddImgFragmentActivity01 extends MyBaseFragmentActivity {
	private MyTitleBar mtb_title;
	private GridView gv_img;
	private TextView tv_submit;
	private PlvDesignerAdapter mAdapter;
	/** 已选图片，每项含"imagePath" */
	private ArrayList<Map<String, Object>> selectedList;
	private int maxImg;
	/**
	 * Screen width in pixels, read once in init, and used to make each grid image a third of it
	 * high.
	 */
	private int width;

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_addimg);
		width = getWindowManager().getDefaultDisplay().getWidth();
		maxImg = getIntent().getIntExtra("maxImg", 1);
		// Entries passed in by the caller start out selected, and they are matched to grid items
		// by their imagePath string, not by map identity.
		selectedList = (ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("selectedList");
		if (selectedList == null) {
			selectedList = new ArrayList<Map<String, Object>>();
		}
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		gv_img = (GridView) findViewById(R.id.gv_img);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.select_img_zh));
		mtb_title.setTopHeight(statusBarHeight);
		setSubmitText();
	}

	@Override
	protected void initEvent() {
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		tv_submit.setOnClickListener(this);
		gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = getParse().isNull(mAdapter.getData().get(position).get("imagePath"));
				// A tap on a selected image removes it, and otherwise the image is added while
				// fewer than maxImg are chosen. With maxImg 3 and three already chosen, a fourth
				// tap only shows the limit toast.
				int index = indexOf(path);
				if (index != -1) {
					selectedList.remove(index);
				} else if (selectedList.size() < maxImg) {
					// The adapter's own map is stored, so the maps built in loadImages are the
					// ones returned.
					selectedList.add(mAdapter.getData().get(position));
				} else if (maxImg == 1) {
					// 只能选一张时直接换成新点的图片
					selectedList.clear();
					selectedList.add(mAdapter.getData().get(position));
				} else {
					utils.showToast(getApplicationContext(), "最多只能选择" + maxImg + "张图片");
				}
				// Redrawing the grid refreshes every check mark, since getView recomputes each one
				// from selectedList.
				mAdapter.notifyDataSetChanged();
				setSubmitText();
			}
		});
	}

	@Override
	protected void getData() {
		// Android 6.0起读相册要动态申请权限，13起为READ_MEDIA_IMAGES
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "android.permission.READ_MEDIA_IMAGES"
					: Manifest.permission.READ_EXTERNAL_STORAGE;
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				// When the permission is granted, the list is loaded later from
				// onRequestPermissionsResult.
				requestPermissions(new String[] { permission }, 1);
				return;
			}
		}
		loadImages();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first grant result is read, and on denial the grid is left without an adapter.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadImages();
		} else {
			utils.showToast(getApplicationContext(), "没有读取相册的权限");
		}
	}

	/**
	 * 查询相册放在子线程，结果通过handler交给界面
	 */
	private void loadImages() {
		new Thread() {
			@Override
			public void run() {
				ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				// Only the file path column is fetched, newest modified first, so getString(0) in
				// the loop reads that path.
				Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA }, null, null,
						MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				if (cursor != null) {
					while (cursor.moveToNext()) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("imagePath", cursor.getString(0));
						list.add(map);
					}
					cursor.close();
				}
				// The list is handed to the handler rather than touching the grid from this worker
				// thread.
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 32768;
					msg.obj = list;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32768:
			ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) msg.obj;
			if (list.size() == 0) {
				utils.showToast(getApplicationContext(), "相册中没有图片");
			}
			// A new adapter is built even for an empty list, so the toast and an empty grid appear
			// together.
			mAdapter = new PlvDesignerAdapter(list, getApplicationContext(), imageLoader, options);
			gv_img.setAdapter(mAdapter);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			if (selectedList.size() == 0) {
				utils.showToast(getApplicationContext(), "请选择图片");
				break;
			}
			Intent intent = new Intent();
			// The caller reads the chosen paths from the imagePath key of each entry in this
			// extra.
			intent.putExtra("selectedList", selectedList);
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.up_in, R.anim.down_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Scans linearly by path and returns the position in selectedList, or -1 if the path is not
	 * selected. getView calls it for every bound cell.
	 */
	private int indexOf(String path) {
		for (int i = 0; i < selectedList.size(); i++) {
			if (path.equals(getParse().isNull(selectedList.get(i).get("imagePath")))) {
				return i;
			}
		}
		return -1;
	}

	private void setSubmitText() {
		tv_submit.setText("确定(" + selectedList.size() + "/" + maxImg + ")");
	}

	private void back() {
		// A cancelled result carries no intent, so a caller that checks for RESULT_OK ignores it.
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.up_in, R.anim.down_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class PlvDesignerAdapter extends MyBaseAdapter {

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader,
				DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_addimg, null);
				holder = new ViewHolder();
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
				holder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
				// 三列方格
				ViewGroup.LayoutParams lp = holder.iv_img.getLayoutParams();
				// On a screen 1080 pixels wide, each image is 360 pixels high.
				lp.height = width / 3;
				holder.iv_img.setLayoutParams(lp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String path = getParse().isNull(list.get(position).get("imagePath"));
			imageLoader.displayImage("file://" + path, holder.iv_img, options, animateFirstListener);
			holder.iv_check.setImageResource(indexOf(path) != -1 ? R.drawable.checked_true : R.drawable.checked_false);
			return convertView;
		}

		class ViewHolder {
			ImageView iv_img;
			ImageView iv_check;
		}
	}
}
