package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyyuyueFragmentActivity extends MyBaseFragmentActivity implements PullToRefreshLayout.OnRefreshListener
{
	private MyTitleBar mtb_title;

	private int width;
	private GetDataThread getDataThread;
	private Map<String, Object> user;
	private DisplayImageOptions optionsR;
	private ProgressDialog progressDialog;
	private int role;

	private FrameLayout ll_search;

	private PullableListView mListView;
	private PullToRefreshLayout mRefreshLayout;

	private PlvDesignerAdapter mAdapter;

	protected ArrayList<Map<String, Object>> mArrayList;
	protected ArrayList<Map<String, Object>> pageList;

	private boolean isRefresh;
	private boolean isLoadMore;

	private String URL;

	private TextView firstButton;
	private TextView secondButton;

	private TextView tv_1;
	private TextView tv_2;
	private TextView tv_3;
	private TextView tv_4;

	private int selectedRatingIndex = 0;

	private String stat = "0";

	private int postedPosition;

	private String role_url;

	@Override
	protected void init(Bundle bundle)
	{
		setContentView(R.layout.fragmentactivity_collection);
		width = getWindowManager().getDefaultDisplay().getWidth();

		user = ((MyApplication) getApplication()).getUser_2();
		progressDialog = new ProgressDialog(this);
		role = getIntent().getIntExtra("role", 0);

		if (role == 0)
		{
			finish();
		}

		optionsR = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.user_head_loading_img) // resource
				.showImageForEmptyUri(R.drawable.user_head_loading_img) // resource
				.showImageOnFail(R.drawable.user_head_loading_img) // resource
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(utils.dp2px(getApplicationContext(), 35.0F)))
				.build();
	}

	@Override
	protected void initView()
	{
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);

		mArrayList = new ArrayList<Map<String, Object>>();
		pageList = new ArrayList<Map<String, Object>>();

		mListView = (PullableListView) findViewById(R.id.content_view);
		mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);

		ll_search = (FrameLayout) findViewById(R.id.ll_search);

		tv_1 = (TextView) findViewById(R.id.tv_1);
		tv_2 = (TextView) findViewById(R.id.tv_2);
		tv_3 = (TextView) findViewById(R.id.tv_3);
		tv_4 = (TextView) findViewById(R.id.tv_4);
	}

	@Override
	protected void setViewData()
	{
		mtb_title.setText(getString(R.string.myyuyue_zh));
		mtb_title.setTopHeight(statusBarHeight);

		if (role == 1)
		{
			ll_search.setVisibility(View.GONE);
			role_url = "_byPromoterUid";
		} else if (role == 2)
		{
			ll_search.setVisibility(View.VISIBLE);
			role_url = "_byTargetUid";
		}
	}

	@Override
	protected void initEvent()
	{
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});

		mRefreshLayout.setOnRefreshListener(this);

		tv_1.setOnClickListener(this);
		tv_2.setOnClickListener(this);
		tv_3.setOnClickListener(this);
		tv_4.setOnClickListener(this);

	}

	private int pos = 0;

	@Override
	protected void getData()
	{

		URL = "AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=appointment";

		getDataThread();

	}

	private String bystatus = "";

	private void getDataThread()
	{

		String url = String.format(URL, ++pos) + role_url + user.get("sid") + "_byStatus" + bystatus;
		getDataThread = new GetDataThread(getApplicationContext(), url, handler, 0x8000, 0x9999, -1);
		getDataThread.start();
	}

	public void clear()
	{
		pos = 0;

		if (mArrayList == null)
		{
			mArrayList = new ArrayList<Map<String, Object>>();
		}
		mArrayList.clear();

		if (mAdapter != null)
		{
			mAdapter.setData(mArrayList);
		}
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_1:

			clear();

			bystatus = "";

			getDataThread();

			break;
		case R.id.tv_2:

			clear();

			bystatus = "1";

			getDataThread();

			break;
		case R.id.tv_3:

			clear();

			bystatus = "0";

			getDataThread();

			break;
		case R.id.tv_4:

			clear();

			bystatus = "2";

			getDataThread();

			break;

		default:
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

	@Override
	protected void handlerMessage(Message msg)
	{

		switch (msg.what)
		{
		case 0x9999:

			pos--;

			utils.showToast(getApplicationContext(), getString(R.string.network_exception));

			if (isRefresh)
			{
				mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				isRefresh = false;
			}

			if (isLoadMore)
			{
				mRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				isLoadMore = false;
			}

			break;

		case 0x9998:

			utils.showToast(getApplicationContext(), getString(R.string.network_exception));

			break;

		case 0x8000:
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;

			if (pageList != null)
			{
				pageList.clear();
			}

			pageList = Resolve.getInstance().getList(map, "item");

			mArrayList.addAll(pageList);

			if (pageList == null || pageList.size() == 0)
			{

				utils.showToast(getApplicationContext(), "没有更多数据了!");
				pos--;
				if (isRefresh)
				{
					if (mArrayList != null)
					{
						mArrayList.clear();
					}
					if (mAdapter != null)
					{
						mAdapter.setData(mArrayList);
					}
				}

				if (isRefresh)
				{
					mRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					isRefresh = false;
				}

				if (isLoadMore)
				{
					mRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					isLoadMore = false;
				}
			} else
			{

				if (mArrayList == null)
				{
					mArrayList = new ArrayList<Map<String, Object>>();
				}

				if (isRefresh)
				{
					mArrayList.clear();
				}

				mArrayList.removeAll(pageList);
				mArrayList.addAll(pageList);

				if (mListView.getAdapter() == null)
				{
					if (mAdapter == null)
					{
						mAdapter = new PlvDesignerAdapter(mArrayList, mContext, imageLoader, options);
					} else
					{
						mAdapter.setData(mArrayList);
					}

					mListView.setAdapter(mAdapter);
				} else
				{
					mAdapter.setData(mArrayList);
				}

				if (isRefresh)
				{
					mRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					isRefresh = false;
				}

				if (isLoadMore)
				{
					mRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					isLoadMore = false;
				}
			}

			break;

		case 0x5000:

			Map<String, Map<String, Object>> yuyue = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> yuyuelist = Resolve.getInstance().getList(yuyue, "result");

			if (yuyuelist != null && yuyuelist.size() > 0)
			{
				if ("200".equals(getParse().isNull(yuyuelist.get(0).get("code"))))
				{
					utils.showToast(getApplicationContext(), getParse().isNull(yuyuelist.get(0).get("msg")));

					mArrayList.remove(postedPosition);
					mAdapter.setData(mArrayList);

				} else
				{
					utils.showToast(getApplicationContext(), getParse().isNull(yuyuelist.get(0).get("msg")));
				}
			}

			break;

		case 0x4000:

			Map<String, Map<String, Object>> confirmXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(confirmXML, "result");

			if (resultList != null && resultList.size() > 0)
			{
				if ("200".equals(getParse().isNull(resultList.get(0).get("code"))))
				{

					utils.showToast(getApplicationContext(), "应约成功!");

					firstButton.setText("已应约");
					firstButton.setTextColor(Color.GRAY);
					firstButton.setBackgroundResource(R.drawable.talranix_cricle_gray1_creat);

					secondButton.setVisibility(View.GONE);

					mArrayList.get(postedPosition).put("status", 1);

					firstButton.setFocusable(false);
					firstButton.setFocusableInTouchMode(false);
					firstButton.setClickable(false);

				} else
				{
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			}
			break;

		case 0x4001:

			Map<String, Map<String, Object>> refuseXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> refuseResultList = Resolve.getInstance().getList(refuseXML, "result");

			if (refuseResultList != null && refuseResultList.size() > 0)
			{
				if ("200".equals(getParse().isNull(refuseResultList.get(0).get("code"))))
				{

					utils.showToast(getApplicationContext(), "拒绝应约成功!");

					firstButton.setText("已拒绝");
					firstButton.setTextColor(Color.GRAY);
					firstButton.setBackgroundResource(R.drawable.talranix_cricle_gray1_creat);

					secondButton.setVisibility(View.GONE);

					mArrayList.get(postedPosition).put("status", 2);

					firstButton.setFocusable(false);
					firstButton.setFocusableInTouchMode(false);
					firstButton.setClickable(false);

				} else
				{
					utils.showToast(getApplicationContext(), getParse().isNull(refuseResultList.get(0).get("msg")));
				}
			}
			break;

		case 0x4002:

			Map<String, Map<String, Object>> ratingXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> ratingResultList = Resolve.getInstance().getList(ratingXML, "result");

			if (ratingResultList != null && ratingResultList.size() > 0)
			{
				if ("200".equals(getParse().isNull(ratingResultList.get(0).get("code"))))
				{

					utils.showToast(getApplicationContext(), "评价成功!");

					if (stat.equals("1"))
					{
						firstButton.setText("好评");
					} else
					{
						firstButton.setText("差评");
					}
					firstButton.setTextColor(Color.GRAY);
					firstButton.setBackgroundResource(R.drawable.talranix_cricle_gray1_creat);

					secondButton.setVisibility(View.GONE);

					mArrayList.get(postedPosition).put("comment", stat);

					firstButton.setFocusable(false);
					firstButton.setFocusableInTouchMode(false);
					firstButton.setClickable(false);

				} else
				{
					utils.showToast(getApplicationContext(), getParse().isNull(ratingResultList.get(0).get("msg")));
				}
			}
			break;

		default:
			break;
		}

		if (progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	class PlvDesignerAdapter extends MyBaseAdapter
	{

		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader, DisplayImageOptions options)
		{
			super(list, context, imageLoader, options);

		}

		public View getView(int position, View view, ViewGroup parent)
		{

			ViewHolder viewHolder;
			if (view == null)
			{
				view = View.inflate(MyyuyueFragmentActivity.this, R.layout.item_yuyue, null);
				viewHolder = new ViewHolder();

				viewHolder.rl_yuyue = (RelativeLayout) view.findViewById(R.id.rl_yuyue);
				viewHolder.my_background = (ImageView) view.findViewById(R.id.my_background);
				viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
				viewHolder.tv_phone = (TextView) view.findViewById(R.id.tv_phone);
				viewHolder.tv_date = (TextView) view.findViewById(R.id.tv_date);
				viewHolder.tv_content = (TextView) view.findViewById(R.id.tv_content);
				viewHolder.tv_address = (TextView) view.findViewById(R.id.tv_address);
				viewHolder.btn_1 = (TextView) view.findViewById(R.id.btn_1);
				viewHolder.btn_2 = (TextView) view.findViewById(R.id.btn_2);

				view.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder) view.getTag();
			}

			initView(position, viewHolder);

			return view;
		}

		private void initView(final int position, final ViewHolder holder)
		{

			int status = getParse().parseInt(list.get(position).get("status"));

			if (role == 1)
			{

				if (status == 1)// 已经应约
				{
					int comm = getParse().parseInt(list.get(position).get("comment"));

					if (comm == 1)
					{
						holder.btn_1.setText("好评");
						holder.btn_1.setTextColor(Color.GRAY);
						holder.btn_1.setBackgroundResource(R.drawable.talranix_cricle_gray1_creat);

						holder.btn_1.setFocusable(false);
						holder.btn_1.setFocusableInTouchMode(false);
						holder.btn_1.setClickable(false);

						holder.btn_2.setVisibility(View.GONE);

					} else if (comm == 2)
					{
						holder.btn_1.setText("差评");
						holder.btn_1.setTextColor(Color.GRAY);
						holder.btn_1.setBackgroundResource(R.drawable.talranix_cricle_gray1_creat);

						holder.btn_1.setFocusable(false);
						holder.btn_1.setFocusableInTouchMode(false);
						holder.btn_1.setClickable(false);

						holder.btn_2.setVisibility(View.GONE);

					} else if (comm == 0)
					{
						holder.btn_1.setText("已应约");
						holder.btn_1.setTextColor(Color.GRAY);
						holder.btn_1.setBackgroundResource(R.drawable.talranix_cricle_gray1_creat);

						holder.btn_1.setFocusable(false);
						holder.btn_1.setFocusableInTouchMode(false);
						holder.btn_1.setClickable(false);

						holder.btn_2.setText("完成/评价");
						holder.btn_2.setVisibility(View.VISIBLE);

						holder.btn_2.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								v.startAnimation(AnimationUtils.loadAnimation(MyyuyueFragmentActivity.this.mContext, R.anim.my_scale_d1));

								final String[] ratingChoices = new String[] { "好评", "差评" };

								// the dialog starts with the first item checked
								selectedRatingIndex = 0;

								AlertDialog.Builder builder = new AlertDialog.Builder(MyyuyueFragmentActivity.this.mContext);
								builder.setTitle("请评价");
								builder.setSingleChoiceItems(ratingChoices, 0, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										selectedRatingIndex = which;
									}
								}).setPositiveButton("确认", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										Map<String, String> yy = new HashMap<String, String>();

										yy.put("token", getParse().isNull(user.get("token")));
										yy.put("opt", "ping");

										if (ratingChoices[selectedRatingIndex].equals("好评"))
										{

											stat = "1";

										} else if (ratingChoices[selectedRatingIndex].equals("差评"))
										{

											stat = "2";

										}

										yy.put("statu", stat);
										yy.put("field_4", getParse().isNull(list.get(position).get("sid")));

										firstButton = holder.btn_1;
										secondButton = holder.btn_2;
										postedPosition = position;

										new PostDataThread("/AMAPI/OptAppointment.aspx", yy, handler, 0x4002, 0x9998).start();
									}
								});
								builder.show();

							}
						});
					}

				} else if (status == 2)// 已经拒绝
				{
					holder.btn_1.setText("已拒绝");
					holder.btn_1.setTextColor(Color.GRAY);
					holder.btn_1.setBackgroundResource(R.drawable.talranix_cricle_gray1_creat);

					holder.btn_2.setVisibility(View.GONE);

				} else
				{
					holder.btn_1.setText("待应约");
					holder.btn_1.setTextColor(Color.RED);
					holder.btn_1.setBackgroundResource(R.drawable.talranix_cricle_oragen_creat);

					holder.btn_2.setVisibility(View.GONE);
				}

				String imgurl = getString(R.string.ip) + getParse().isNull(list.get(position).get("TargetImg"));
				imageLoader.displayImage(imgurl, holder.my_background, optionsR, animateFirstListener);

				holder.tv_name.setText(getParse().isNull(list.get(position).get("TargetName")));
				holder.tv_phone.setText(getParse().isNull(list.get(position).get("TargetMobile")));
				holder.tv_date.setText(getParse().isNull(list.get(position).get("CreateDate")));
				holder.tv_content.setText(getParse().isNull(list.get(position).get("desc")));
				holder.tv_address.setText("地址：" + getParse().isNull(list.get(position).get("address")));

			} else if (role == 2)
			{

				if (status == 1)// 已经应约
				{

					holder.btn_1.setText("已应约");
					holder.btn_1.setTextColor(Color.GRAY);
					holder.btn_1.setBackgroundResource(R.drawable.talranix_cricle_gray1_creat);

					holder.btn_1.setFocusable(false);
					holder.btn_1.setFocusableInTouchMode(false);
					holder.btn_1.setClickable(false);

					holder.btn_2.setVisibility(View.GONE);

				} else if (status == 2)// 已经拒绝
				{
					holder.btn_1.setText("已拒绝");
					holder.btn_1.setTextColor(Color.GRAY);
					holder.btn_1.setBackgroundResource(R.drawable.talranix_cricle_gray1_creat);

					holder.btn_1.setFocusable(false);
					holder.btn_1.setFocusableInTouchMode(false);
					holder.btn_1.setClickable(false);

					holder.btn_2.setVisibility(View.GONE);

				} else
				{
					holder.btn_1.setText("应约");
					holder.btn_1.setTextColor(Color.RED);
					holder.btn_1.setBackgroundResource(R.drawable.talranix_cricle_oragen_creat);

					holder.btn_1.setFocusable(true);
					holder.btn_1.setFocusableInTouchMode(true);
					holder.btn_1.setClickable(true);

					holder.btn_2.setText("拒绝应约");
					holder.btn_2.setVisibility(View.VISIBLE);

					holder.btn_1.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							v.startAnimation(AnimationUtils.loadAnimation(MyyuyueFragmentActivity.this.mContext, R.anim.my_scale_d1));

							Map<String, String> yy = new HashMap<String, String>();

							yy.put("token", getParse().isNull(user.get("token")));
							yy.put("opt", "confirm");
							yy.put("statu", "1");
							yy.put("field_4", getParse().isNull(list.get(position).get("sid")));

							firstButton = holder.btn_1;
							secondButton = holder.btn_2;
							postedPosition = position;

							new PostDataThread("/AMAPI/OptAppointment.aspx", yy, handler, 0x4000, 0x9998).start();
						}
					});

					holder.btn_2.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							v.startAnimation(AnimationUtils.loadAnimation(MyyuyueFragmentActivity.this.mContext, R.anim.my_scale_d1));

							Map<String, String> yy = new HashMap<String, String>();

							yy.put("token", getParse().isNull(user.get("token")));
							yy.put("opt", "confirm");
							yy.put("statu", "2");
							yy.put("field_4", getParse().isNull(list.get(position).get("sid")));

							firstButton = holder.btn_1;
							secondButton = holder.btn_2;
							postedPosition = position;

							new PostDataThread("/AMAPI/OptAppointment.aspx", yy, handler, 0x4001, 0x9998).start();

						}
					});

				}

				String imgurl = getString(R.string.ip) + getParse().isNull(list.get(position).get("PmtrImg"));
				imageLoader.displayImage(imgurl, holder.my_background, optionsR, animateFirstListener);

				holder.tv_name.setText(getParse().isNull(list.get(position).get("PmtrName")));
				holder.tv_phone.setText(getParse().isNull(list.get(position).get("PmtrMobile")));
				holder.tv_date.setText(getParse().isNull(list.get(position).get("CreateDate")));
				holder.tv_content.setText(getParse().isNull(list.get(position).get("desc")));
				holder.tv_address.setText("地址：" + getParse().isNull(list.get(position).get("address")));

			}
			holder.rl_yuyue.setOnLongClickListener(new View.OnLongClickListener()
			{

				public boolean onLongClick(View v)
				{

					new AlertDialog.Builder(MyyuyueFragmentActivity.this.mContext).setTitle("提示").setMessage("确认删除此条记录吗？").setPositiveButton("是", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (getParse().isNull((list.get(position).get("status"))).equals("0"))
							{
								utils.showToast(getApplicationContext(), "预约进行中，不可删除!");
							} else
							{
								Map<String, String> m = new HashMap<String, String>();
								m.put("opt", "delete");
								m.put("token", getParse().isNull(user.get("token")));
								m.put("field_4", getParse().isNull(list.get(position).get("sid")));
								postedPosition = position;
								new PostDataThread("/AMAPI/OptAppointment.aspx", m, handler, 0x5000, 0x9998).start();
							}
						}
					}).setNegativeButton("否", null).show();
					return true;
				}
			});

		}

		class ViewHolder
		{
			RelativeLayout rl_yuyue;
			ImageView my_background;
			TextView tv_name;
			TextView tv_phone;
			TextView tv_date;
			TextView tv_content;
			TextView tv_address;
			TextView btn_1;
			TextView btn_2;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
	{
		isRefresh = true;
		pos = 0;
		getDataThread();
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
	{
		isLoadMore = true;
		getDataThread();
	}
}
