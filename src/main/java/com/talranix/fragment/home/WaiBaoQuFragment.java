/*
 * Shows up to eight category tiles taken from the "外包" entry of a parsed XML map and expands a
 * grid of subcategories under a tapped tile. setData parses on a background thread, then sends
 * message 32768 so that handlerMessage calls addData on the UI thread. setViewData also calls
 * addData, so the tiles get filled by whichever of parsing and view creation finishes last. Tiles
 * 1–4 share contentview1 and adapter1, and tiles 5–8 share contentview2 and adapter2. setWindow
 * opens, closes or swaps these grids with scale animations, and the eight arrow images mark which
 * tile is open. Grid items and the "more" tile start other activities, passing the area from the
 * host FirstFragmentActivity.
 */
package com.talranix.fragment.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.adapter.WaiBaoOrFuWuAdapter;
import com.talranix.base.BaseFragment;
import com.talranix.fragmentactivity.ClassListFragmentActivity;
import com.talranix.fragmentactivity.FirstFragmentActivity;
import com.talranix.fragmentactivity.SelectedServiceClassFragmentActivity;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 外包区碎片
 */
public class WaiBaoQuFragment extends BaseFragment {
	private LinearLayout ll_waibao_or_fuwuqu;
	private RelativeLayout rl_waibaoqu, rl_fuwuqu;
	private RelativeLayout rl_1, rl_2, rl_3, rl_4, rl_5, rl_6, rl_7, rl_8;
	private ImageView iv_1, iv_2, iv_3, iv_4, iv_5, iv_6, iv_7, iv_8;
	private TextView tv_1, tv_2, tv_3, tv_4, tv_5, tv_6, tv_7, tv_8;
	private ImageView iv_jiantou_1, iv_jiantou_2, iv_jiantou_3, iv_jiantou_4,
			iv_jiantou_5, iv_jiantou_6, iv_jiantou_7, iv_jiantou_8;
	/**
	 * Parsed tree handed in by setData; it is read only by the worker thread that builds dataList.
	 */
	private Map<String, Map<String, Object>> mapXML;
	private WaiBaoOrFuWuAdapter adapter1, adapter2;
	private GridView contentview1, contentview2;
	/**
	 * Sub-list of the first entry titled "外包". It stays null until setData finds such an entry,
	 * and addData does nothing while it is null.
	 */
	private ArrayList<Map<String, Object>> dataList;
	/**
	 * Shared by the tiles and the grid adapters: a placeholder shows while loading and on an empty
	 * URI or a failure, images are cached in memory and on disk, and RGB_565 stores 2 bytes per
	 * pixel.
	 */
	private DisplayImageOptions myOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.no_class_img)
			.showImageForEmptyUri(R.drawable.no_class_img)
			.showImageOnFail(R.drawable.no_class_img).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public void setData(Map<String, Map<String, Object>> mapXML) {
		this.mapXML = mapXML;
		new Thread() {
			public void run() {
				super.run();
				// The flattened entries are scanned in order and the loop breaks at the first
				// title equal to "外包", so later duplicates are ignored. If none matches, dataList
				// keeps its previous value and the message is still sent.
				ArrayList<Map<String, Object>> list = Resolve.getInstance()
						.getList(WaiBaoQuFragment.this.mapXML, "P", "C");
				for (int i = 0; i < list.size(); i++) {
					if ("外包".equals(getParse().isNull(list.get(i).get("title")))) {
						dataList = getParse().parseList(
								list.get(i).get(
										"subList"
										));
						break;
					}
				}
				if (handler != null) {
					// data parsed, fill the views on the UI thread
					handler.sendEmptyMessage(32768);
				}
			};
		}.start();
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		// Same code that setData sends once parsing ends; addData then runs on the handler's
		// thread rather than the worker.
		case 32768:
			if (handler != null) {
				addData();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tiles 1–4 expand into contentview1, with contentview2 as the grid that may need closing
		// first.
		case R.id.rl_1:
			setWindow(rl_1, iv_jiantou_1, contentview1, contentview2, adapter1);
			break;
		case R.id.rl_2:
			setWindow(rl_2, iv_jiantou_2, contentview1, contentview2, adapter1);
			break;
		case R.id.rl_3:
			setWindow(rl_3, iv_jiantou_3, contentview1, contentview2, adapter1);
			break;
		case R.id.rl_4:
			setWindow(rl_4, iv_jiantou_4, contentview1, contentview2, adapter1);
			break;
		// Tiles 5–7 use the second grid, so opening one of them while a tile in 1–4 is open swaps
		// grids in setWindow.
		case R.id.rl_5:
			setWindow(rl_5, iv_jiantou_5, contentview2, contentview1, adapter2);
			break;
		case R.id.rl_6:
			setWindow(rl_6, iv_jiantou_6, contentview2, contentview1, adapter2);
			break;
		case R.id.rl_7:
			setWindow(rl_7, iv_jiantou_7, contentview2, contentview1, adapter2);
			break;
		case R.id.rl_8:
			// The tag reads as true only when addData put the "more" marker on tile 8. The whole
			// dataList is then handed to the selection screen; otherwise tile 8 holds an eighth
			// entry and behaves like tiles 5–7.
			if (getParse().parseBool(
					rl_8.getTag())) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(),
						SelectedServiceClassFragmentActivity.class);
				intent.putExtra("title", "外包分类");
				intent.putExtra("class", dataList);
				intent.putExtra("area",
						(Serializable) ((FirstFragmentActivity) getActivity())
								.getArea());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			} else {
				setWindow(rl_8, iv_jiantou_8, contentview2, contentview1,
						adapter2);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void init() {
		// Layout must be set here, before the base class inflates the root view passed to
		// initView.
		setLayoutRes(R.layout.fragment_waibao_or_fuwuqu);
	}

	@Override
	protected void initView(View rootview) {
		ll_waibao_or_fuwuqu = (LinearLayout) rootview
				.findViewById(R.id.ll_waibao_or_fuwuqu);
		rl_waibaoqu = (RelativeLayout) rootview.findViewById(R.id.rl_waibaoqu);
		rl_fuwuqu = (RelativeLayout) rootview.findViewById(R.id.rl_fuwuqu);
		rl_1 = (RelativeLayout) rootview.findViewById(R.id.rl_1);
		iv_1 = (ImageView) rootview.findViewById(R.id.iv_1);
		tv_1 = (TextView) rootview.findViewById(R.id.tv_1);
		iv_jiantou_1 = (ImageView) rootview.findViewById(R.id.iv_jiantou_1);
		rl_2 = (RelativeLayout) rootview.findViewById(R.id.rl_2);
		iv_2 = (ImageView) rootview.findViewById(R.id.iv_2);
		tv_2 = (TextView) rootview.findViewById(R.id.tv_2);
		iv_jiantou_2 = (ImageView) rootview.findViewById(R.id.iv_jiantou_2);
		rl_3 = (RelativeLayout) rootview.findViewById(R.id.rl_3);
		iv_3 = (ImageView) rootview.findViewById(R.id.iv_3);
		tv_3 = (TextView) rootview.findViewById(R.id.tv_3);
		iv_jiantou_3 = (ImageView) rootview.findViewById(R.id.iv_jiantou_3);
		rl_4 = (RelativeLayout) rootview.findViewById(R.id.rl_4);
		iv_4 = (ImageView) rootview.findViewById(R.id.iv_4);
		tv_4 = (TextView) rootview.findViewById(R.id.tv_4);
		iv_jiantou_4 = (ImageView) rootview.findViewById(R.id.iv_jiantou_4);
		rl_5 = (RelativeLayout) rootview.findViewById(R.id.rl_5);
		iv_5 = (ImageView) rootview.findViewById(R.id.iv_5);
		tv_5 = (TextView) rootview.findViewById(R.id.tv_5);
		iv_jiantou_5 = (ImageView) rootview.findViewById(R.id.iv_jiantou_5);
		rl_6 = (RelativeLayout) rootview.findViewById(R.id.rl_6);
		iv_6 = (ImageView) rootview.findViewById(R.id.iv_6);
		tv_6 = (TextView) rootview.findViewById(R.id.tv_6);
		iv_jiantou_6 = (ImageView) rootview.findViewById(R.id.iv_jiantou_6);
		rl_7 = (RelativeLayout) rootview.findViewById(R.id.rl_7);
		iv_7 = (ImageView) rootview.findViewById(R.id.iv_7);
		tv_7 = (TextView) rootview.findViewById(R.id.tv_7);
		iv_jiantou_7 = (ImageView) rootview.findViewById(R.id.iv_jiantou_7);
		rl_8 = (RelativeLayout) rootview.findViewById(R.id.rl_8);
		iv_8 = (ImageView) rootview.findViewById(R.id.iv_8);
		tv_8 = (TextView) rootview.findViewById(R.id.tv_8);
		iv_jiantou_8 = (ImageView) rootview.findViewById(R.id.iv_jiantou_8);
		contentview1 = (GridView) rootview.findViewById(R.id.contentview1);
		contentview2 = (GridView) rootview.findViewById(R.id.contentview2);
	}

	@Override
	protected void setViewData() {
		// Only the rl_waibaoqu block is meant to show, so rl_fuwuqu is hidden.
		ll_waibao_or_fuwuqu.setBackgroundColor(0xfff6f5f1);
		rl_fuwuqu.setVisibility(View.GONE);
		// Covers the case where setData finished parsing before the views existed, when the
		// handler's earlier addData returned early.
		addData();
	}

	@Override
	protected void initEvent() {
		rl_1.setOnClickListener(this);
		rl_2.setOnClickListener(this);
		rl_3.setOnClickListener(this);
		rl_4.setOnClickListener(this);
		rl_5.setOnClickListener(this);
		rl_6.setOnClickListener(this);
		rl_7.setOnClickListener(this);
		rl_8.setOnClickListener(this);
		// The row is read from the adapter's current data, so the position matches whatever list
		// setWindow last bound. The first row can be the synthetic entry whose sid is the tapped
		// tile's own id.
		contentview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, Object> itemMap = ((WaiBaoOrFuWuAdapter) parent
						.getAdapter()).getData().get(position);
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), ClassListFragmentActivity.class);
				intent.putExtra("fwsid", getParse().isNull(
						itemMap.get("sid")
						));
				intent.putExtra("area",
						(Serializable) ((FirstFragmentActivity) getActivity())
								.getArea());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
		});
		// Same as the first grid, but for the list bound from tiles 5–8.
		contentview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, Object> itemMap = ((WaiBaoOrFuWuAdapter) parent
						.getAdapter()).getData().get(position);
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), ClassListFragmentActivity.class);
				intent.putExtra("fwsid", getParse().isNull(
						itemMap.get("sid")
						));
				intent.putExtra("area",
						(Serializable) ((FirstFragmentActivity) getActivity())
								.getArea());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
			}
		});
	}

	@Override
	protected void getData() {
	}

	/**
	 * Fills tiles from dataList by index, and needs at least seven entries for tiles 1–7 to be
	 * complete.
	 */
	private void addData() {
		if (dataList == null) {
			return;
		}
		// Views are not bound yet when setData's message arrives before initView; setViewData
		// calls back later.
		if (ll_waibao_or_fuwuqu == null) {
			return;
		}
		// All tiles are disabled first, so a tile stays unclickable if its entry is never filled.
		// With five entries, tiles 1–5 are filled and enabled, get(5) throws
		// IndexOutOfBoundsException, the catch swallows it and tiles 6–8 stay disabled.
		rl_1.setClickable(false);
		rl_2.setClickable(false);
		rl_3.setClickable(false);
		rl_4.setClickable(false);
		rl_5.setClickable(false);
		rl_6.setClickable(false);
		rl_7.setClickable(false);
		rl_8.setClickable(false);
		try {
			// The image URL is the R.string.ip prefix followed directly by the entry's icon path.
			imageLoader.displayImage(
					getString(R.string.ip)
							+ getParse().isNull(
									dataList
											.get(0).get("icon"))
					, iv_1, myOptions);
			tv_1.setText(getParse().isNull(
					dataList
							.get(0).get("title")));
			// The tag keeps the whole entry map so that setWindow can read its "text", "id" and
			// "title".
			rl_1.setTag(dataList
					.get(0));
			rl_1.setClickable(true);
			imageLoader.displayImage(
					getString(R.string.ip)
							+ getParse().isNull(
									dataList
											.get(1).get("icon"))
					, iv_2, myOptions);
			tv_2.setText(getParse().isNull(
					dataList
							.get(1).get("title")));
			rl_2.setTag(dataList
					.get(1));
			rl_2.setClickable(true);
			imageLoader.displayImage(
					getString(R.string.ip)
							+ getParse().isNull(
									dataList
											.get(2).get("icon"))
					, iv_3, myOptions);
			tv_3.setText(getParse().isNull(
					dataList
							.get(2).get("title")));
			rl_3.setTag(dataList
					.get(2));
			rl_3.setClickable(true);
			imageLoader.displayImage(
					getString(R.string.ip)
							+ getParse().isNull(
									dataList
											.get(3).get("icon"))
					, iv_4, myOptions);
			tv_4.setText(getParse().isNull(
					dataList
							.get(3).get("title")));
			rl_4.setTag(dataList
					.get(3));
			rl_4.setClickable(true);
			imageLoader.displayImage(
					getString(R.string.ip)
							+ getParse().isNull(
									dataList
											.get(4).get("icon"))
					, iv_5, myOptions);
			tv_5.setText(getParse().isNull(
					dataList
							.get(4).get("title")));
			rl_5.setTag(dataList
					.get(4));
			rl_5.setClickable(true);
			imageLoader.displayImage(
					getString(R.string.ip)
							+ getParse().isNull(
									dataList
											.get(5).get("icon"))
					, iv_6, myOptions);
			tv_6.setText(getParse().isNull(
					dataList
							.get(5).get("title")));
			rl_6.setTag(dataList
					.get(5));
			rl_6.setClickable(true);
			imageLoader.displayImage(
					getString(R.string.ip)
							+ getParse().isNull(
									dataList
											.get(6).get("icon"))
					, iv_7, myOptions);
			tv_7.setText(getParse().isNull(
					dataList
							.get(6).get("title")));
			rl_7.setTag(dataList
					.get(6));
			rl_7.setClickable(true);
			// Only a list of exactly eight shows its eighth entry. With 12 entries, for example,
			// tile 8 becomes "more" and its tag is Boolean true.
			if (dataList.size() == 8) {
				imageLoader.displayImage(
						getString(R.string.ip)
								+ getParse().isNull(
										dataList
												.get(7).get("icon"))
						, iv_8, myOptions);
				tv_8.setText(getParse().isNull(
						dataList
								.get(7).get("title")));
				rl_8.setTag(dataList
						.get(7));
			} else {
				iv_8.setImageResource(R.drawable.more_r_img);
				tv_8.setText(getString(R.string.more_zh));
				rl_8.setTag(true);
			}
			rl_8.setClickable(true);
		} catch (Exception e) {
		}
	}

	/**
	 * The first call attaches an adapter, creating one when the passed one is null. A newly
	 * created adapter is not stored in adapter1 or adapter2, so later calls reach it through
	 * gv.getAdapter() and only replace its data.
	 */
	private void setAdapter(GridView gv, WaiBaoOrFuWuAdapter adapter,
			ArrayList<Map<String, Object>> list) {
		if (gv.getAdapter() == null) {
			if (adapter == null) {
				adapter = new WaiBaoOrFuWuAdapter(list, getActivity()
						.getApplicationContext(), imageLoader, myOptions);
			}else {
				adapter.setData(list);
			}
			gv.setAdapter(adapter);
		} else {
			((WaiBaoOrFuWuAdapter) gv.getAdapter()).setData(list);
		}
	}

	/**
	 * Builds the subcategory list from the tile's tag, sizes gvSet to fit it, then opens, closes,
	 * rebinds or swaps grids depending on the current visibility of the arrow and the two grids.
	 */
	private void setWindow(RelativeLayout rl, final ImageView iv_jiantou,
			final GridView gvSet, final GridView gv,
			final WaiBaoOrFuWuAdapter adapter) {
		// The subcategories come from the tile entry's text.ListObjs; id and title describe the
		// tile itself.
		Map<String, Object> map = getParse().parseMap(
				rl.getTag());
		Map<String, Object> mapText = getParse().parseMap(
				map.get("text"));
		ArrayList<Map<String, Object>> list = getParse().parseList(
				mapText.get("ListObjs"));
		String qbSid = getParse().isNull(
				map.get("id")
				);
		// A null or empty list gets one synthetic entry that uses the tile's title as tag and the
		// tile's id as sid, so the grid always has at least one row.
		if (list == null || list.size() == 0) {
			if (list == null) {
				list = new ArrayList<Map<String, Object>>();
			}
			Map<String, Object> qbMap = new HashMap<String, Object>();
			qbMap.put("tag", getParse().isNull(
					map.get("title")
					));
			qbMap.put("sid", qbSid);
			qbMap.put("dat", "null");
			list.add(0, qbMap);
		}
		// The first row must be the synthetic whole-category entry. After the block above its sid
		// already equals qbSid, so it is not added twice.
		if (!getParse().isNull(
				list.get(0).get("sid")
				).equals(qbSid)) {
			Map<String, Object> qbMap = new HashMap<String, Object>();
			qbMap.put("tag", getParse().isNull(
					map.get("title")
					));
			qbMap.put("sid", qbSid);
			qbMap.put("dat", "null");
			list.add(0, qbMap);
		}
		if (list == null || list.size() == 0) {
			return;
		}
		// Height is ceil(size / 4) rows of 40 dp. Six entries give 6 % 4 = 2, so (1 + 1) × 40 dp =
		// 80 dp; eight entries give 8 / 4 × 40 dp = 80 dp.
		ViewGroup.LayoutParams lp = gvSet.getLayoutParams();
		lp.height = list.size() % 4 != 0 ? (list.size() / 4 + 1)
				* utils.dp2px(getActivity().getApplicationContext(), 40)
				: list.size() / 4
						* utils.dp2px(getActivity().getApplicationContext(),
								40);
		gvSet.setLayoutParams(lp);
		// A visible arrow means this tile's own grid is open. The grid is closed with scale_close,
		// and the grid and arrow are hidden when the animation ends.
		if (iv_jiantou.getVisibility() == View.VISIBLE) {
			animation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.scale_close);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					gvSet.clearAnimation();
					gvSet.setVisibility(View.GONE);
					iv_jiantou.setVisibility(View.GONE);
				}
			});
			gvSet.startAnimation(animation);
		} else if (gvSet.getVisibility() == View.VISIBLE) {
			setJianTouVisibility(View.GONE);
			iv_jiantou.setVisibility(View.VISIBLE);
			setAdapter(gvSet, adapter, list);
		} else if (gvSet.getVisibility() == View.GONE
				&& gv.getVisibility() == View.GONE) {
			setJianTouVisibility(View.GONE);
			iv_jiantou.setVisibility(View.VISIBLE);
			setAdapter(gvSet, adapter, list);
			gvSet.setVisibility(View.VISIBLE);
			animation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.scale_open);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					gvSet.clearAnimation();
				}
			});
			gvSet.startAnimation(animation);
		} else {
			setAdapter(gvSet, adapter, list);
			animation = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.scale_close);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					gv.clearAnimation();
					setJianTouVisibility(View.GONE);
					gv.setVisibility(View.GONE);
					gvSet.setVisibility(View.VISIBLE);
					// The field is replaced with the open animation, so the field always refers to
					// the most recently started animation.
					WaiBaoQuFragment.this.animation = AnimationUtils.loadAnimation(getActivity()
							.getApplicationContext(), R.anim.scale_open);
					WaiBaoQuFragment.this.animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							iv_jiantou.setVisibility(View.VISIBLE);
							gvSet.clearAnimation();
						}
					});
					gvSet.startAnimation(WaiBaoQuFragment.this.animation);
				}
			});
			gv.startAnimation(animation);
		}
	}

	/**
	 * Hides all eight arrows; callers then show the one for the tapped tile, so at most one arrow
	 * is visible.
	 */
	private void setJianTouVisibility(int visibility) {
		iv_jiantou_1.setVisibility(visibility);
		iv_jiantou_2.setVisibility(visibility);
		iv_jiantou_3.setVisibility(visibility);
		iv_jiantou_4.setVisibility(visibility);
		iv_jiantou_5.setVisibility(visibility);
		iv_jiantou_6.setVisibility(visibility);
		iv_jiantou_7.setVisibility(visibility);
		iv_jiantou_8.setVisibility(visibility);
	}
}
