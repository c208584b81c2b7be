/*
 * Lists the company's main business products in a grid. init reads the company map from the host
 * DetailsFragmentActivity and the screen width, and getData requests the product list for the
 * company sid on a GetDataThread. handlerMessage receives the result through handler, merges the
 * items into mArrayList and binds them to the inner adapter. That adapter fills each row with a
 * picture sized from its width, a title, a price range and a description.
 */
package com.talranix.fragment.details;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.base.BaseFragment;
import com.talranix.base.MyBaseAdapter;
import com.talranix.fragmentactivity.DetailsFragmentActivity;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 描述：主营业务
 *
 */
public class MainBusinessFragment1 extends BaseFragment {

	private GridView gv_content_view;
	private PlvDesignerAdapter mAdapter;
	/**
	 * List shared with the adapter; initView creates it empty, and each successful response adds
	 * to it.
	 */
	protected ArrayList<Map<String, Object>> mArrayList;
	
	private String URL;
	private GetDataThread getDataThread;
	private Map<String, Object> company;
	
	/**
	 * Pixel width of the default display, taken in init; the grid adapter receives this minus
	 * 50dp.
	 */
	private int width;
	/*---------------------------------------------------------*/

	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_main_business_or_case1_or_2);
		// Casting getActivity() fails with ClassCastException under any host other than
		// DetailsFragmentActivity.
		company = ((DetailsFragmentActivity)getActivity()).getCompany();
		isFrist = true;
		width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	protected void initView(View rootview) {
		mArrayList = new ArrayList<Map<String,Object>>();
		gv_content_view = (GridView) rootview.findViewById(R.id.gv_content_view);
	}

	@Override
	protected void setViewData() {
	}

	@Override
	protected void initEvent() {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void getData() {
		// The company sid is concatenated directly onto product_byCompany to form the query.
		URL = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=product_byCompany"+
		getParse().isNull(company.get("sid"));
		// 32768: data loaded, 39321: network error, 39320: data error
		getDataThread = new GetDataThread(getActivity().getApplicationContext(), URL, 
				handler, 32768, 39321, 39320);
		// The three codes passed above decide which branch of handlerMessage handles the reply.
		getDataThread.start();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32768:
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(map, "item");
			// No items means no change to the grid and no toast.
			if (itemList != null && itemList.size() != 0) {
				if(mArrayList == null){
					mArrayList = new ArrayList<Map<String,Object>>();
				}
				// Equal maps are dropped before the new items are appended, so reloading the same
				// data does not duplicate rows.
				mArrayList.removeAll(itemList);
				mArrayList.addAll(itemList);
				// Only the first load attaches an adapter to the grid; afterwards setData hands
				// over the refreshed list.
				if(gv_content_view.getAdapter() == null){
					if(mAdapter == null){
						// Example: width 1080px minus dp2px(50) of 150 gives 930, so each picture
						// is 465px wide.
						mAdapter = new PlvDesignerAdapter(mArrayList, getActivity().getApplicationContext(), imageLoader, options, 
								width - utils.dp2px(getActivity().getApplicationContext(), 50.0F));
					}else {
						mAdapter.setData(mArrayList);
					}
					gv_content_view.setAdapter(mAdapter);
				}else {
					mAdapter.setData(mArrayList);
				}
			}
			break;
		case 39320:
			utils.showToast(getActivity().getApplicationContext(), getString(R.string.data_exception_zh));
			break;
		case 39321:
			utils.showToast(getActivity().getApplicationContext(), getString(R.string.network_exception));
			break;
		default:
			break;
		}
	}
	

/*-----------view holder --------------------*/
	
	class PlvDesignerAdapter extends MyBaseAdapter{
		
		private int width;

		/**
		 * This form leaves width at 0, which would size pictures to nothing; only the
		 * five-argument form is called here.
		 */
		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader, DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}
		
		public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
				Context context, ImageLoader imageLoader, DisplayImageOptions options, int width) {
			super(list, context, imageLoader, options);
			this.width = width;
		}
		
		@Override
		public View getView(int position, View layout, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when no recycled view is offered; the ViewHolder kept in
			// its tag is reused afterwards.
			if(layout == null){
				layout = inflater.inflate(R.layout.item_zyyw, null);
				holder = new ViewHolder();
				holder.img_yw = (ImageView) layout.findViewById(R.id.img_yw);
				holder.tv_zy = (TextView) layout.findViewById(R.id.tv_zy);
				holder.tv_price = (TextView) layout.findViewById(R.id.tv_price);
				holder.tv_content = (TextView) layout.findViewById(R.id.tv_content);
				layout.setTag(holder);
			}else {
				holder = (ViewHolder) layout.getTag();
			}
			initView(position, holder);
			return layout;
		}
		private void initView(int position, ViewHolder holder) {
			ViewGroup.LayoutParams lp = holder.img_yw.getLayoutParams();
			lp.width = width / 2;
			// Integer division happens before the multiply: width 465 gives 93 * 4 = 372 for the
			// height.
			lp.height = lp.width / 5 * 4;
			holder.img_yw.setLayoutParams(lp);
			String imgurl = getString(R.string.ip)+getParse().isNull(list.get(position).get("img"));
			imageLoader.displayImage(imgurl, holder.img_yw, options, animateFirstListener);
			
			holder.tv_zy.setText(getParse().isNull(list.get(position).get("title")));
			// drop the last four characters of the price; shorter values are shown as they are
			String pricestrlow = getParse().isNull(list.get(position).get("pricemin"));
			// Example: pricemin "12345678" becomes "1234", while a value of exactly four
			// characters becomes an empty string.
			String newpricestrlow = pricestrlow.length() >= 4
					? pricestrlow.substring(0, pricestrlow.length() - 4) : pricestrlow;
			String pricestrhigh = getParse().isNull(list.get(position).get("pricemax"));
			String newpricestrhigh = pricestrhigh.length() >= 4
					? pricestrhigh.substring(0, pricestrhigh.length() - 4) : pricestrhigh;
			// With pricemax "56780000" the row reads 价格：1234 - 5678.
			holder.tv_price.setText("价格："+newpricestrlow+" - " +newpricestrhigh);
			holder.tv_content.setText(getParse().isNull(list.get(position).get("desc")));
		}
		class ViewHolder{
			public ImageView img_yw;
			public TextView tv_zy;
			public TextView tv_price;
			public TextView tv_content;
		}
	}
}
