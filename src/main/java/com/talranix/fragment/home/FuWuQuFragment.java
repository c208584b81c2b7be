/*
 * Shows the service categories as eight tiles, each of which can expand a grid of its
 * subcategories, and opens category list screens from those grids. setData searches the parsed map
 * on a worker thread and posts message 32768, and handlerMessage then calls addData to fill the
 * tiles. setViewData also calls addData, so the tiles are filled by whichever call comes once both
 * the views and dataList exist. Tiles 1–4 expand contentview1 and tiles 5–8 expand contentview2.
 * setWindow reads arrow and grid visibility to decide whether to open, close, refill or switch
 * grids. The eighth tile either shows an eighth category or acts as a more button.
 */
package com.talranix.fragment.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class FuWuQuFragment extends BaseFragment {

	/**
	 * One option set is used by every displayImage call in addData and by both grid adapters, so
	 * tiles and grid items share the same placeholder and caching.
	 */
	private DisplayImageOptions myOptions = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.no_class_img) // 设置图片在下载期间显示的图片
	.showImageForEmptyUri(R.drawable.no_class_img)// 设置图片Uri为空或是错误的时候显示的图片
	.showImageOnFail(R.drawable.no_class_img) // 设置图片加载或解码过程中发生错误显示的图片
	.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
	.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
	.considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
	.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
	       .build();// 创建配置过得DisplayImageOption对象


	/**
	 * The last map passed to setData; only the worker thread that setData starts reads it.
	 */
	private Map<String, Map<String, Object>> mapXML;
	/**
	 * The search runs on a new thread, and views are touched only after the handler message brings
	 * control back to handlerMessage.
	 */
	public void setData(Map<String, Map<String, Object>> mapXML)
	{
		this.mapXML=mapXML;
		new Thread(){

			@Override
			public void run() {
				super.run();
				// Resolve turns the map into a list of entries. The loop keeps the subList of the
				// first entry titled 服务 and ignores the rest; if none matches, dataList keeps its
				// previous value.
				ArrayList<Map<String, Object>> list=Resolve.getInstance().getList(FuWuQuFragment.this.mapXML, "P","C");
				for (int i = 0; i < list.size(); i++) {
					if("服务".equals(getParse().isNull(list.get(i).get("title"))))
					{
						dataList=getParse().parseList(list.get(i).get("subList"));
						break;
					}
				}
				// When handler is null no message is sent, and the tiles are filled only when
				// setViewData calls addData.
				if(handler!=null)
				{
					handler.sendEmptyMessage(32768);
				}
			}

		}.start();
	}

	/**
	 * Category entries for the tiles, read for icon, title, id and text. It is written on the
	 * worker thread in setData and read on the UI thread.
	 */
	private ArrayList<Map<String,Object>> dataList;

	@Override
	protected void handlerMessage(Message msg) {
		// 32768 is the code posted by setData; the null check skips filling when no entry titled
		// 服务 was found.
		switch (msg.what) {
		case 32768:
			if(dataList!=null)
			{
				addData();
			}
			break;
		default:
			break;
		}
	}

	private RelativeLayout rl_fuwuqu,rl_waibaoqu;
	/**
	 * Slot n of the iv_, rl_, tv_ and iv_jiantou_ views shows dataList entry n-1, and the visible
	 * iv_jiantou_n arrow marks the tile whose grid is open.
	 */
	private ImageView iv_1,iv_2,iv_3,iv_4,iv_5,iv_6,iv_7,iv_8;
	private RelativeLayout rl_1,rl_2,rl_3,rl_4,rl_5,rl_6,rl_7,rl_8;
	private TextView tv_1,tv_2,tv_3,tv_4,tv_5,tv_6,tv_7,tv_8;
	private ImageView iv_jiantou_1,iv_jiantou_2,iv_jiantou_3,iv_jiantou_4,iv_jiantou_5,iv_jiantou_6,iv_jiantou_7,iv_jiantou_8;
	private LinearLayout ll_waibao_or_fuwuqu;
	/**
	 * contentview1 holds the subcategories of tiles 1–4 and contentview2 those of tiles 5–8;
	 * setWindow hides one before it shows the other.
	 */
	private GridView contentview1,contentview2;

	@Override
	public void onClick(View v) {
		// Each tile passes its own arrow, the grid for its group, the other group's grid so that
		// grid can be closed, and that group's adapter field.
		switch (v.getId()) {
		case R.id.rl_1:
			setWindow(rl_1, iv_jiantou_1,contentview1,contentview2,adapter1);
			break;
		case R.id.rl_2:
			setWindow(rl_2, iv_jiantou_2,contentview1,contentview2,adapter1);
			break;
		case R.id.rl_3:
			setWindow(rl_3, iv_jiantou_3,contentview1,contentview2,adapter1);
			break;
		case R.id.rl_4:
			setWindow(rl_4, iv_jiantou_4,contentview1,contentview2,adapter1);
			break;
		case R.id.rl_5:
			setWindow(rl_5, iv_jiantou_5,contentview2,contentview1,adapter2);
			break;
		case R.id.rl_6:
			setWindow(rl_6, iv_jiantou_6,contentview2,contentview1,adapter2);
			break;
		case R.id.rl_7:
			setWindow(rl_7, iv_jiantou_7,contentview2,contentview1,adapter2);
			break;
		case R.id.rl_8:
			// addData tags rl_8 with Boolean true unless dataList holds exactly eight entries.
			// That tile then opens the full category screen with the whole dataList instead of
			// expanding a grid.
			if(getParse().parseBool(rl_8.getTag()))
			{
				Intent intent=new Intent(getActivity().getApplicationContext(),SelectedServiceClassFragmentActivity.class);
				intent.putExtra("title", "服务分类");
				intent.putExtra("class", dataList);
				intent.putExtra("area", (Serializable)((FirstFragmentActivity)getActivity()).getArea());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			else
			{
				setWindow(rl_8, iv_jiantou_8,contentview2,contentview1,adapter2);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Only this class can assign these private fields and it never does. setAdapter gives a new
	 * adapter only to its parameter, so the grid holds it and later calls reach it through
	 * getAdapter.
	 */
	private WaiBaoOrFuWuAdapter adapter1,adapter2;

	/**
	 * On first use this creates the grid's adapter with the shared image loader and options. After
	 * that the grid's existing adapter receives the new list, which is how switching tiles within
	 * one group swaps the grid's contents.
	 */
	private void setAdapter(GridView gv,WaiBaoOrFuWuAdapter adapter,ArrayList<Map<String, Object>> list)
	{
		if(gv.getAdapter()==null)
		{
			if(adapter==null)
			{
				adapter=new WaiBaoOrFuWuAdapter(list, getActivity().getApplicationContext(), imageLoader, myOptions);
			}
			else
			{
				adapter.setData(list);
			}
			gv.setAdapter(adapter);
		}
		else
		{
			((WaiBaoOrFuWuAdapter)gv.getAdapter()).setData(list);
		}
	}

	/**设置主动按钮窗口*/
	private void setWindow(final RelativeLayout rl,final ImageView iv_jiantou,final GridView gvSet,final GridView gv,final WaiBaoOrFuWuAdapter adapter)
	{
		// The tile's tag is its dataList entry, and that entry's text.ListObjs list holds the
		// subcategories shown in the grid.
		Map<String, Object> map=getParse().parseMap(rl.getTag());
		Map<String, Object> mapText=getParse().parseMap(map.get("text"));
		ArrayList<Map<String,Object>> list=getParse().parseList(mapText.get("ListObjs"));
		String qbSid=getParse().isNull(map.get("id"));
		if(list==null)
		{
			list=new ArrayList<Map<String, Object>>();
		}
		// The list must start with an entry for the whole category: tag is the title, sid is the
		// tile's id and dat is the text null. The entry is added when the list is empty or its
		// first sid differs, so three subcategories become four items.
		if(list.size()==0)
		{
			Map<String, Object> qbMap=new HashMap<String, Object>();
			qbMap.put("tag", getParse().isNull(map.get("title")));
			qbMap.put("sid", qbSid);
			qbMap.put("dat", "null");
			list.add(0,qbMap);
		}
		if(!getParse().isNull(list.get(0).get("sid")).equals(qbSid))
		{
			Map<String, Object> qbMap=new HashMap<String, Object>();
			qbMap.put("tag", getParse().isNull(map.get("title")));
			qbMap.put("sid", qbSid);
			qbMap.put("dat", "null");
			list.add(0,qbMap);
		}
		if(list==null || list.size()==0)
		{
			return ;
		}
		ViewGroup.LayoutParams lp=gvSet.getLayoutParams();
		// Each group of four items takes one 40dp row, rounded up. Six items give 6%4=2, so
		// 6/4+1=2 rows and 80dp; eight give exactly 8/4=2 rows; nine give 3 rows.
		lp.height=list.size()%4!=0?(list.size()/4+1)*utils.dp2px(getActivity().getApplicationContext(), 40.0F):list.size()/4*utils.dp2px(getActivity().getApplicationContext(), 40.0F);
		gvSet.setLayoutParams(lp);


		// The arrow is visible only on the tile whose grid is open, so this branch means the same
		// tile was tapped again.
		if(iv_jiantou.getVisibility()==View.VISIBLE)
		{//点击当前已展开的按钮，收起窗口
			animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_close);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The grid and arrow are hidden only when the close animation ends, so the
					// shrink plays before the view goes away.
					gvSet.clearAnimation();
					gvSet.setVisibility(View.GONE);
					iv_jiantou.setVisibility(View.GONE);
				}
			});
			gvSet.startAnimation(animation);
		}
		else
		{
			// Another tile of the same group is open: the grid stays open and only the arrow and
			// the contents change, with no animation.
			if(gvSet.getVisibility()==View.VISIBLE)
			{//点击已展开窗口中的其他按钮
				setJianTouVisibility(View.GONE);
				iv_jiantou.setVisibility(View.VISIBLE);
				setAdapter(gvSet, adapter, list);
			}
			else
			{
				// Both grids are closed, so the grid is filled and made visible before its open
				// animation starts.
				if(gvSet.getVisibility()==View.GONE && gv.getVisibility()==View.GONE)
				{
					//所有窗口都处于关闭状态
					setJianTouVisibility(View.GONE);
					iv_jiantou.setVisibility(View.VISIBLE);
					setAdapter(gvSet, adapter, list);
					gvSet.setVisibility(View.VISIBLE);
					animation=AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_open);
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
				}
				else
				{//点击其他按钮
					// The other group's grid is open. This grid's data is set first, then the
					// other grid shrinks, and only when that ends is this one shown and grown, so
					// the two never animate at once.
					setAdapter(gvSet, adapter, list);
					animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_close);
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
							// FuWuQuFragment.this is needed because the listener's animation
							// parameter hides the field here.
							FuWuQuFragment.this.animation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_open);
							FuWuQuFragment.this.animation.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// In this branch the arrow appears only after the grid has
									// finished opening; the other branches show it at once.
									iv_jiantou.setVisibility(View.VISIBLE);
									gvSet.clearAnimation();
								}
							});
							gvSet.startAnimation(FuWuQuFragment.this.animation);
						}
					});
					gv.startAnimation(animation);
				}
			}
		}
	}

	/**
	 * Callers pass GONE here and then show the tapped tile's arrow alone.
	 */
	private void setJianTouVisibility(int visibility)
	{
		iv_jiantou_1.setVisibility(visibility);
		iv_jiantou_2.setVisibility(visibility);
		iv_jiantou_3.setVisibility(visibility);
		iv_jiantou_4.setVisibility(visibility);
		iv_jiantou_5.setVisibility(visibility);
		iv_jiantou_6.setVisibility(visibility);
		iv_jiantou_7.setVisibility(visibility);
		iv_jiantou_8.setVisibility(visibility);
	}

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_waibao_or_fuwuqu);
	}

	@Override
	protected void initView(View rootView) {
		ll_waibao_or_fuwuqu=(LinearLayout) rootView.findViewById(R.id.ll_waibao_or_fuwuqu);
		rl_waibaoqu=(RelativeLayout) rootView.findViewById(R.id.rl_waibaoqu);
		rl_fuwuqu=(RelativeLayout) rootView.findViewById(R.id.rl_fuwuqu);

		rl_1=(RelativeLayout) rootView.findViewById(R.id.rl_1);
		iv_1=(ImageView) rootView.findViewById(R.id.iv_1);
		tv_1=(TextView) rootView.findViewById(R.id.tv_1);
		iv_jiantou_1=(ImageView) rootView.findViewById(R.id.iv_jiantou_1);
		rl_2=(RelativeLayout) rootView.findViewById(R.id.rl_2);
		iv_2=(ImageView) rootView.findViewById(R.id.iv_2);
		tv_2=(TextView) rootView.findViewById(R.id.tv_2);
		iv_jiantou_2=(ImageView) rootView.findViewById(R.id.iv_jiantou_2);
		rl_3=(RelativeLayout) rootView.findViewById(R.id.rl_3);
		iv_3=(ImageView) rootView.findViewById(R.id.iv_3);
		tv_3=(TextView) rootView.findViewById(R.id.tv_3);
		iv_jiantou_3=(ImageView) rootView.findViewById(R.id.iv_jiantou_3);
		rl_4=(RelativeLayout) rootView.findViewById(R.id.rl_4);
		iv_4=(ImageView) rootView.findViewById(R.id.iv_4);
		tv_4=(TextView) rootView.findViewById(R.id.tv_4);
		iv_jiantou_4=(ImageView) rootView.findViewById(R.id.iv_jiantou_4);
		rl_5=(RelativeLayout) rootView.findViewById(R.id.rl_5);
		iv_5=(ImageView) rootView.findViewById(R.id.iv_5);
		tv_5=(TextView) rootView.findViewById(R.id.tv_5);
		iv_jiantou_5=(ImageView) rootView.findViewById(R.id.iv_jiantou_5);
		rl_6=(RelativeLayout) rootView.findViewById(R.id.rl_6);
		iv_6=(ImageView) rootView.findViewById(R.id.iv_6);
		tv_6=(TextView) rootView.findViewById(R.id.tv_6);
		iv_jiantou_6=(ImageView) rootView.findViewById(R.id.iv_jiantou_6);
		rl_7=(RelativeLayout) rootView.findViewById(R.id.rl_7);
		iv_7=(ImageView) rootView.findViewById(R.id.iv_7);
		tv_7=(TextView) rootView.findViewById(R.id.tv_7);
		iv_jiantou_7=(ImageView) rootView.findViewById(R.id.iv_jiantou_7);
		rl_8=(RelativeLayout) rootView.findViewById(R.id.rl_8);
		iv_8=(ImageView) rootView.findViewById(R.id.iv_8);
		tv_8=(TextView) rootView.findViewById(R.id.tv_8);
		iv_jiantou_8=(ImageView) rootView.findViewById(R.id.iv_jiantou_8);

		contentview1=(GridView) rootView.findViewById(R.id.contentview1);
		contentview2=(GridView) rootView.findViewById(R.id.contentview2);
	}

	@Override
	protected void setViewData() {
		ll_waibao_or_fuwuqu.setBackgroundColor(Color.WHITE);
		// Only the service part of this layout is shown; rl_waibaoqu is hidden.
		rl_waibaoqu.setVisibility(View.GONE);
		// Fills the tiles now if setData has already produced dataList; otherwise addData returns
		// and the handler message fills them later.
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
		// Items in either grid open the category list screen with the tapped item's sid as fwsid,
		// plus the activity's area. The first item's sid is the tile's own id. getActivity is cast
		// to FirstFragmentActivity, so the fragment must sit in that activity.
		contentview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, Object> itemMap=((WaiBaoOrFuWuAdapter)parent.getAdapter()).getData().get(position);
				Intent intent=new Intent(getActivity().getApplicationContext(),ClassListFragmentActivity.class);
				intent.putExtra("fwsid", getParse().isNull(itemMap.get("sid")));
				intent.putExtra("area",(Serializable)((FirstFragmentActivity)getActivity()).getArea());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		contentview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, Object> itemMap=((WaiBaoOrFuWuAdapter)parent.getAdapter()).getData().get(position);
				Intent intent=new Intent(getActivity().getApplicationContext(),ClassListFragmentActivity.class);
				intent.putExtra("fwsid", getParse().isNull(itemMap.get("sid")));
				intent.putExtra("area",(Serializable)((FirstFragmentActivity)getActivity()).getArea());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
	}

	/**
	 * Nothing is requested here; within this class dataList is set only by setData.
	 */
	@Override
	protected void getData() {

	}

	private void addData()
	{
		// The method returns early until both dataList and the views exist; a set
		// ll_waibao_or_fuwuqu shows that initView has run.
		if(dataList==null || ll_waibao_or_fuwuqu==null)
		{
			return ;
		}
		// All tiles start unclickable, and each is enabled only after its entry is applied. With
		// five entries, get(5) throws, the empty catch ends the method, and rl_6 to rl_8 stay
		// disabled.
		rl_1.setClickable(false);
		rl_2.setClickable(false);
		rl_3.setClickable(false);
		rl_4.setClickable(false);
		rl_5.setClickable(false);
		rl_6.setClickable(false);
		rl_7.setClickable(false);
		rl_8.setClickable(false);
		try {
			// Each icon URL is the ip string resource followed by the entry's icon path.
			imageLoader.displayImage(getString(R.string.ip)+getParse().isNull(dataList.get(0).get("icon")), iv_1,myOptions);
			tv_1.setText(getParse().isNull(dataList.get(0).get("title")));
			rl_1.setTag(dataList.get(0));
			rl_1.setClickable(true);
			imageLoader.displayImage(getString(R.string.ip)+getParse().isNull(dataList.get(1).get("icon")), iv_2,myOptions);
			tv_2.setText(getParse().isNull(dataList.get(1).get("title")));
			rl_2.setTag(dataList.get(1));
			rl_2.setClickable(true);
			imageLoader.displayImage(getString(R.string.ip)+getParse().isNull(dataList.get(2).get("icon")), iv_3,myOptions);
			tv_3.setText(getParse().isNull(dataList.get(2).get("title")));
			rl_3.setTag(dataList.get(2));
			rl_3.setClickable(true);
			imageLoader.displayImage(getString(R.string.ip)+getParse().isNull(dataList.get(3).get("icon")), iv_4,myOptions);
			tv_4.setText(getParse().isNull(dataList.get(3).get("title")));
			rl_4.setTag(dataList.get(3));
			rl_4.setClickable(true);
			imageLoader.displayImage(getString(R.string.ip)+getParse().isNull(dataList.get(4).get("icon")), iv_5,myOptions);
			tv_5.setText(getParse().isNull(dataList.get(4).get("title")));
			rl_5.setTag(dataList.get(4));
			rl_5.setClickable(true);
			imageLoader.displayImage(getString(R.string.ip)+getParse().isNull(dataList.get(5).get("icon")), iv_6,myOptions);
			tv_6.setText(getParse().isNull(dataList.get(5).get("title")));
			rl_6.setTag(dataList.get(5));
			rl_6.setClickable(true);
			imageLoader.displayImage(getString(R.string.ip)+getParse().isNull(dataList.get(6).get("icon")), iv_7,myOptions);
			tv_7.setText(getParse().isNull(dataList.get(6).get("title")));
			rl_7.setTag(dataList.get(6));
			rl_7.setClickable(true);
			// Exactly eight entries fill the last tile normally. Seven or nine entries turn it
			// into the more tile tagged true, so nine entries show seven categories plus more.
			if(dataList.size()==8)
			{
				imageLoader.displayImage(getString(R.string.ip)+getParse().isNull(dataList.get(7).get("icon")), iv_8,myOptions);
				tv_8.setText(getParse().isNull(dataList.get(7).get("title")));
				rl_8.setTag(dataList.get(7));
			}
			else
			{
				iv_8.setImageResource(R.drawable.more_img);
				tv_8.setText(getString(R.string.more_zh));
				rl_8.setTag(true);
			}
			rl_8.setClickable(true);
		} catch (Exception e) {
		}
	}
}
