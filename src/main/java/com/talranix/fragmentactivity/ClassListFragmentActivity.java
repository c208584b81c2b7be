/*
 * Shows a paged list of companies for one category, loaded from a server URL built from the
 * category id, a keyword, a ranking suffix and an area id. init reads the category and area from
 * the Intent, initView builds the area and ranking dropdown views, and getData sends the first
 * request and then wires the tabs. Every request goes through getDataThread, which advances pos
 * and starts a GetDataThread. Its reply comes back through handlerMessage, which fills or replaces
 * mArrayList and closes the pull indicator. The flags isRefresh, isLoadMore and isReloadPending
 * carry state from a request to its reply, and pos is stepped back whenever a page fails or comes
 * back empty.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Resolve;
import com.talranix.view.ExpandTabView;
import com.talranix.view.ViewPaihang;
import com.talranix.view.ViewRegional;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * 描述:分类列表
 */
public class ClassListFragmentActivity extends MyBaseFragmentActivity
        implements PullToRefreshLayout.OnRefreshListener {


    private MyTitleBar mtb_title;
    private PullableListView mListView;
    private PullToRefreshLayout mRefreshLayout;

    private ExpandTabView expandTabView;
    private AutoCompleteTextView act_search;
    private ViewRegional viewRegional;

    private ViewPaihang viewPaihang;

    /**
     * Each filter is appended raw after its marker in getDataThread, so an empty value leaves the
     * marker with nothing after it; searStr holds the URL-encoded keyword.
     */
    private String fwsid, searStr = "", paihangStr = "", areaStr = "";

    /**
     * Format template whose %d takes the page number; set in getData.
     */
    private String URL;

    private ProgressDialog pd;

    private Map<String, Object> user, area;

    private int width;
    /**
     * Last page requested. getDataThread pre-increments it, so the value 0 makes the next request
     * ask for page 1.
     */
    private int pos = 0;

    private PlvDesignerAdapter mAdapter;

    private ArrayList<View> mViewArray = new ArrayList<View>();

    /**
     * isRefresh and isLoadMore record which pull gesture started the current request, so its reply
     * closes the right indicator; isReloadPending marks a reply that handlerMessage must discard.
     */
    private boolean isRefresh, isLoadMore, isReloadPending;

    private GetDataThread getDataThread;
    /**
     * 全部列表
     */
    protected ArrayList<Map<String, Object>> mArrayList;

    /**
     * 区域集合
     */
    private ArrayList<Map<String, Object>> areaList;

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.fragmentactivity_class_list);

        fwsid = getParse().isNull(getIntent().getSerializableExtra("fwsid"));
        // The "area" extra must be present, since its id is read at the end of init and its "text"
        // is parsed in initView.
        area = (Map<String, Object>) getIntent().getSerializableExtra("area");
        width = getWindowManager().getDefaultDisplay().getWidth();

        user = ((MyApplication) getApplication()).getUser_2();

        pd = new ProgressDialog(this);

        // The starting area id, which the area tab restores when its first choice is picked.
        areaStr = getParse().isNull(area.get("id"));
    }

    @Override
    protected void initView() {
        mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);

        mArrayList = new ArrayList<Map<String, Object>>();
        mListView = (PullableListView) findViewById(R.id.content_view);
        mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);

        expandTabView = (ExpandTabView) findViewById(R.id.expandtab_view);
        act_search = (AutoCompleteTextView) findViewById(R.id.act_search);

        // The area's "text" value is parsed as a map whose "ListObjs" entry is the area list;
        // initListener matches each entry's "tag" and uses its "sid".
        areaList = getParse().parseList(getParse().parseMap(area.get("text")).get("ListObjs"));

        viewRegional = new ViewRegional(mContext, areaList, 0);
        viewPaihang = new ViewPaihang(mContext);
    }

    @Override
    protected void setViewData() {
        mtb_title.setText(getString(R.string.fenlei_zh));
        mtb_title.setTopHeight(statusBarHeight);
        act_search.setHint("请输入关键词查询");
        // Returning false lets the touch still reach the field after it is made focusable.
        act_search.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        act_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts either the keyboard's search action or a hardware search key reported
                // with no action id.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED && event != null && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
                    searStr = getParse().isNull(act_search.getText());
                    if (searStr == "" || searStr.length() <= 0) {
                        searStr = "";
                    } else {
                        try {
                            // The keyword is pasted into the request URL, so it is encoded as
                            // UTF-8 first; a space, for example, becomes "+".
                            searStr = URLEncoder.encode(searStr, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    reload();
                }

                // The keyboard is hidden and the action consumed for every editor action, not only
                // for searches.
                utils.setKeyBoardGone(getApplicationContext(), act_search);
                return true;
            }
        });
    }

    @Override
    protected void initEvent() {
        mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void getData() {
        // psize=16 sets the page size; the category id and filters are appended after AppType in
        // getDataThread.
        URL = "AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=company_byCate";

        // The first page is requested before the tab views and their listeners are set up.
        getDataThread();

        initValue();
        initListener();
    }

    @Override
    public void onClick(View v) {

    }

    private void getDataThread() {
        // Example: pos 0, fwsid "12", no keyword, paihangStr "_byStarLevel", areaStr "7" gives
        // "...pos=1&psize=16&AppType=company_byCate12_byKWords_byStarLevel_byAreaSID7".
        String url = String.format(URL, ++pos) + fwsid + "_byKWords" + searStr + paihangStr + "_byAreaSID" + areaStr;

        // Only one request runs at a time. While one is still alive, the pull indicator is closed
        // with result 1 so it does not spin forever, and the page number is given back.
        if (!isAlive(getDataThread)) {
            // 成功 32768, 网络异常 39321, 数据异常 39320
            getDataThread = new GetDataThread(getApplicationContext(), url, handler, 32768, 39321, 39320);
            getDataThread.start();
        } else {
            pos--;
            utils.showToast(getApplicationContext(), getString(R.string.loading_));
            if (isRefresh) {
                mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                isRefresh = false;
            }
            if (isLoadMore) {
                mRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                isLoadMore = false;
            }
        }
    }

    /**
     * Unlike pull-to-refresh, filter and search changes empty the list at once before reloading
     * from page 1. A request still running was made under the old filter: its reply is dropped
     * and the new one is sent then.
     */
    public void reload() {
        pos = 0;
        mArrayList.clear();
        if (mAdapter != null) {
            mAdapter.setData(mArrayList);
        }
        // Because pos was reset to 0 above, the request sent later from handlerMessage also asks
        // for page 1 with the new filters.
        isReloadPending = isAlive(getDataThread);
        if (!isReloadPending) {
            getDataThread();
        }
    }

    /**
     * The order of mViewArray sets the tab indices: 0 for area and 1 for ranking. The listeners
     * pass these same indices to onRefresh.
     */
    private void initValue() {
        /** 区域 **/
        mViewArray.add(viewRegional);
        /** 排行 **/
        mViewArray.add(viewPaihang);
        ArrayList<String> mTextArray = new ArrayList<String>();
        mTextArray.add("区域");
        mTextArray.add("排行");
        expandTabView.setValue(mTextArray, mViewArray);
        expandTabView.setTitle("区域", 0);
        expandTabView.setTitle("排行", 1);
    }

    private void initListener() {
        /** 区域 **/
        viewRegional.setOnSelectListener(new ViewRegional.OnSelectListener() {

            @Override
            public void getValue(String showText) {
                // The popup is closed and the tab takes the chosen text as its title.
                onRefresh(0, showText);
                // The first choice restores the Intent's area id and "附近" clears it. Any other
                // text is matched against each area's "tag", and the last match's "sid" wins; with
                // no match, areaStr keeps its previous value.
                if (showText.equals("不限")) {
                    areaStr = getParse().isNull(area.get("id"));
                } else if (showText.equals("附近")) {
                    areaStr = "";
                } else {
                    for (int i = 0; i < areaList.size(); i++) {
                        if (getParse().isNull(areaList.get(i).get("tag")).equals(showText)) {
                            areaStr = getParse().isNull(areaList.get(i).get("sid"));
                        }
                    }
                }

                reload();
            }
        });

        /** 排行 **/
        viewPaihang.setOnSelectListener(new ViewPaihang.OnSelectListener() {

            @Override
            public void getValue(String showText) {
                onRefresh(1, showText);
                // "不限" drops the ranking suffix, "星级" asks for star-level order, and any other
                // choice falls through to member-level order.
                if (showText.equals("不限")) {
                    paihangStr = "";
                } else if (showText.equals("星级")) {
                    paihangStr = "_byStarLevel";
                } else {
                    paihangStr = "_byMemberLevel";
                }

                reload();
            }
        });
    }

    /**
     * Closes the popup and names the tab after the choice. Negative positions are ignored.
     */
    private void onRefresh(int position, String showText) {
        if (position >= 0) {
            // The title is rewritten only when it differs from the choice.
            if (expandTabView.getTitle(position).equals(showText)) {

            } else {
                expandTabView.setTitle(showText, position);
            }
            expandTabView.onPressBack();
        }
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
    protected void handlerMessage(Message msg) {
        // Whatever msg.what is, the stale reply is thrown away. Returning here also skips the
        // dialog check at the end.
        if (isReloadPending) {
            // The reply of the request made before reload; that request has ended with it.
            isReloadPending = false;
            getDataThread = null;
            getDataThread();
            return;
        }
        switch (msg.what) {
            case 32768:
                Map<String, Map<String, Object>> objMap = (Map<String, Map<String, Object>>) msg.obj;

                // Rows are taken from the "item" entry of the parsed reply.
                ArrayList<Map<String, Object>> list = Resolve.getInstance().getList(objMap, "item");

                if (list == null || list.size() == 0) {
                    utils.showToast(getApplicationContext(), "没有更多数据了");
                    // Stepping back means the next load-more asks for the same page again. For
                    // example, pos 3 becomes 2, and the next request is again page 3.
                    pos--;

                    // An empty first page on pull-to-refresh empties the list, since the old rows
                    // no longer match the server.
                    if (isRefresh) {
                        if (mArrayList == null) {
                            mArrayList = new ArrayList<Map<String, Object>>();
                        }
                        mArrayList.clear();
                        if (mAdapter != null) {
                            mAdapter.setData(mArrayList);
                        }
                    }

                    if (isRefresh) {
                        mRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                        isRefresh = false;
                    }
                    if (isLoadMore) {
                        mRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                        isLoadMore = false;
                    }
                    break;
                }

                if (mArrayList == null) {
                    mArrayList = new ArrayList<Map<String, Object>>();
                }
                if (isRefresh) {
                    // Refresh replaces the rows only now, once page 1 has arrived, so the old list
                    // stays visible while the request runs.
                    mArrayList.clear();
                }

                // Map.equals compares contents, so rows equal to incoming ones are removed first.
                // A repeated page therefore does not duplicate rows, and the incoming copies move
                // to the end.
                mArrayList.removeAll(list);
                mArrayList.addAll(list);

                // The adapter is created on the first non-empty reply; later replies only hand it
                // the list.
                if (mListView.getAdapter() == null) {
                    if (mAdapter == null) {
                        mAdapter = new PlvDesignerAdapter(mArrayList, getApplicationContext(), imageLoader, options);
                    } else {
                        mAdapter.setData(mArrayList);
                    }
                    mListView.setAdapter(mAdapter);
                } else {
                    mAdapter.setData(mArrayList);
                }

                if (isRefresh) {
                    mRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                    isRefresh = false;
                }
                if (isLoadMore) {
                    mRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                    isLoadMore = false;
                }

                break;
            case 39321:
                // On network or data failure the page number is given back, so a retry asks for
                // the same page, and the rows are left as they were.
                pos--;

                utils.showToast(getApplicationContext(), getString(R.string.network_exception));
                if (isRefresh) {
                    mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    isRefresh = false;
                }
                if (isLoadMore) {
                    mRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                    isLoadMore = false;
                }
                break;
            case 39320:
                pos--;

                utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
                if (isRefresh) {
                    mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    isRefresh = false;
                }
                if (isLoadMore) {
                    mRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                    isLoadMore = false;
                }
                break;
        }
        // Reached after every outcome except a discarded stale reply.
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

        // pos goes to 0 so getDataThread asks for page 1. Unlike reload, the current rows stay
        // until the reply arrives.
        isRefresh = true;

        pos = 0;

        getDataThread();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        // pos is left alone, so getDataThread asks for the page after the last one received.
        isLoadMore = true;

        getDataThread();
    }

    /**
     * Binds each company row from the list held by MyBaseAdapter, which handleMessage refreshes
     * through setData.
     */
    class PlvDesignerAdapter extends MyBaseAdapter {

        public PlvDesignerAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader,
                                  DisplayImageOptions options) {
            super(list, context, imageLoader, options);

        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // A recycled row keeps its holder as the view tag, so findViewById runs only when a
            // row is first inflated.
            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.item_collection, null);
                holder = new ViewHolder();
                holder.my_background = (ImageView) view.findViewById(R.id.my_background);
                holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
                holder.tv_range = (TextView) view.findViewById(R.id.tv_range);
                holder.tv_address = (TextView) view.findViewById(R.id.tv_address);
                holder.tv_zan = (TextView) view.findViewById(R.id.tv_zan);
                holder.renzheng_ll = (LinearLayout) view.findViewById(R.id.renzheng_ll);
                holder.rl_classlist = (RelativeLayout) view.findViewById(R.id.rl_classlist);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            initView(position, holder);
            return view;
        }

        private void initView(final int position, ViewHolder holder) {
            // The image path is the item's "license" value appended to the server address (R.string.ip).
            final String picurl = getString(R.string.ip) + getParse().isNull(list.get(position).get("license"));
            imageLoader.displayImage(picurl, holder.my_background, options, animateFirstListener);
            holder.tv_name.setText(getParse().isNull(list.get(position).get("title")));
            holder.tv_range.setText("简介：" + getParse().isNull(list.get(position).get("desc")));
            holder.tv_address.setText("地址：" + getParse().isNull(list.get(position).get("address")));
            holder.tv_zan.setText(getParse().isNull(list.get(position).get("stars")));
            // The whole row map is sent to DetailsFragmentActivity under "company". The cast only
            // succeeds if the parsed map type is Serializable.
            holder.rl_classlist.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), DetailsFragmentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("company", (Serializable) list.get(position));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            });
        }

        class ViewHolder {
            ImageView my_background;
            TextView tv_name, tv_range, tv_address, tv_zan;
            RelativeLayout rl_classlist;
            LinearLayout renzheng_ll;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back plays the same reverse animation as the title bar's left button; every other
            // key goes to the superclass.
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
