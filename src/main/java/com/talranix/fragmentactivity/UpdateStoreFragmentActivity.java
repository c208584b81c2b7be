/*
 * Shows the merchant-upgrade screen with two tabs, paid purchase and points exchange, each backed
 * by a fragment that receives the duration and grade lists this activity loads. getData asks
 * MyApplication for the configuration, and onGetConfigure parses it on a background thread. That
 * thread passes duration options to both fragments, starts a GetDataThread for the grade list, and
 * reports the free-upgrade points or a no-data code through the handler. Grade data reaching
 * handlerMessage is sorted by level on a GradeThread and then given to both fragments. Network or
 * data errors open a retry dialog whose determine callback repeats the configuration request and
 * whose cancel closes the screen.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnClickListenerDialog;
import com.talranix.contants.OnGetConfigure;
import com.talranix.dialog.ShowBuilderDialog;
import com.talranix.fragment.updatestore.ExchangeStoreFragment;
import com.talranix.fragment.updatestore.PayStoreFragment;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述：升级商家
 */
public class UpdateStoreFragmentActivity extends MyBaseFragmentActivity implements OnGetConfigure, OnClickListenerDialog {

    //控件
    private TextView                tv_integral_exchange;       //积分兑换
    private TextView                tv_pay_buy;                 //付费购买
    private MyTitleBar              mtb_title;                  //标题
    private TextView                tv_commpanylv;              //公司等级
    private TextView                tv_commpanylvtimee;         //公司等级到期时间
    /**
     * Container for the company level and deadline texts; setViewData hides it when companyMap is
     * null or empty.
     */
    private LinearLayout             ll_company;

    //对象
    private ProgressDialog          pd;                         //ProgressDialog对象
    private ExchangeStoreFragment   exchangeStoreFragment;      //Fragment对象
    private PayStoreFragment        payStoreFragment;           //Fragment对象
    /**
     * Fragment currently visible; addOrShowFragment hides it when switching, and does nothing
     * until setViewData assigns it.
     */
    private Fragment                oldFragment;                //Fragment对象
    private ShowBuilderDialog       dialog;                     //ShowBuilderDialog
    private  Map<String, Object>    user;
    /**
     * Company details parsed from the user's "companyInfo" entry; its "curMebrNameNum" and
     * "curMebrDeadline" fill the two company texts.
     */
    private  Map<String, Object>    companyMap;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_pay_buy://付费购买
                // Each click opens a new transaction, which addOrShowFragment commits only when
                // the tab actually changes.
                addOrShowFragment(getSupportFragmentManager().beginTransaction(), payStoreFragment);
                setTvBackground(tv_pay_buy);
                break;
            case R.id.tv_integral_exchange://积分兑换
                addOrShowFragment(getSupportFragmentManager().beginTransaction(), exchangeStoreFragment);
                setTvBackground(tv_integral_exchange);
                break;
            default:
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

    @SuppressWarnings("unchecked")
    @Override
    protected void handlerMessage(Message msg) {
        // Only cases that break fall through to dismiss the progress dialog; cases that return
        // leave it showing until a later message.
        switch (msg.what) {
            // Returns before the dismiss check, leaving the dialog state unchanged.
            case 16384:
                return;
            //连接服务器失败
            case 16641://网络异常，点击重试
                // The retry dialog is not cancelable, so the user must answer through determine or
                // cancel.
                dialog.showDialog(this, getString(R.string.network_exception_isretry_zh)).setCancelable(false);
                break;
            case 16393://无数据
                utils.showToast(getApplicationContext(), "暂无数据");
                break;
            //服务器返回信息为空或返回异常
            case 16642://数据异常，点击重试
                dialog.showDialog(this, getString(R.string.data_exception_zh)).setCancelable(false);
                break;
            case 16896://时长列表
                ArrayList<Map<String, Object>> times = (ArrayList<Map<String, Object>>) msg.obj;
                payStoreFragment.setDataTimeList(times);
                exchangeStoreFragment.setDataTimeList(times);
                // Returns without dismissing the dialog.
                return;
            case 16897://排序后的等级列表
                ArrayList<Map<String, Object>> grades = (ArrayList<Map<String, Object>>) msg.obj;
                payStoreFragment.setDataGradeList(grades);
                exchangeStoreFragment.setDataGradeList(grades);
                break;
            case 16640://等级数据
                Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
                // Grade entries are the "item" elements of the reply; sorting runs on GradeThread
                // so it stays off the handler, and the sorted list returns as the code handled
                // above.
                ArrayList<Map<String, Object>> gradeList = Resolve.getInstance().getList(mapXML, "item");
                //对等级进行排序
                new GradeThread(gradeList).start();
                // Returns so the progress dialog stays up until the sorted grade list arrives.
                return;
            case 16385://免费升级所需积分
                String freeLevelScore = (String) msg.obj;
                // Only the exchange fragment uses the free-upgrade score.
                exchangeStoreFragment.setData(freeLevelScore);
                break;
            default:
                break;
        }
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void init(Bundle bundle) {
        setContentView(R.layout.fragmentactivity_update_store);
        payStoreFragment = new PayStoreFragment();
        exchangeStoreFragment = new ExchangeStoreFragment();
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
        // Shown at once and kept until handlerMessage reaches a case that breaks.
        pd.show();
        dialog = new ShowBuilderDialog();
        dialog.setOnClickLisetener(this);
        user= ((MyApplication)getApplication()).getUser_2();
        companyMap=getParse().parseMap(user.get("companyInfo"));
    }

    @Override
    protected void initView() {
        mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
        tv_pay_buy = (TextView) findViewById(R.id.tv_pay_buy);
        tv_integral_exchange = (TextView) findViewById(R.id.tv_integral_exchange);
        tv_commpanylv=(TextView) findViewById(R.id.tv_commpanylv);
        tv_commpanylvtimee=(TextView)findViewById(R.id.tv_commpanylvtimee);
        ll_company=(LinearLayout)findViewById(R.id.ll_company);
    }

    @Override
    protected void setViewData() {
        mtb_title.setText(getString(R.string.update_store_zh));
        mtb_title.setTopHeight(statusBarHeight);
        // The pay fragment is added first and recorded as oldFragment, which addOrShowFragment
        // needs before it will switch tabs.
        getSupportFragmentManager().beginTransaction().add(R.id.fl_content_view, payStoreFragment).commit();
        oldFragment = payStoreFragment;
        setTvBackground(tv_pay_buy);
        // The company block is shown only when companyMap exists and has entries; otherwise it is
        // hidden.
        if(companyMap!=null&&companyMap.size()>0){
            ll_company.setVisibility(View.VISIBLE);
            tv_commpanylv.setText(getParse().isNull(companyMap.get("curMebrNameNum")));
            tv_commpanylvtimee.setText(getParse().isNull(companyMap.get("curMebrDeadline")));
        }else{
            ll_company.setVisibility(View.GONE);
        }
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
        tv_pay_buy.setOnClickListener(this);
        tv_integral_exchange.setOnClickListener(this);
    }

    /**
     * The reply arrives through the OnGetConfigure callbacks: onGetConfigure on success,
     * onDataException or onNetworkExecption on failure.
     */
    @Override
    protected void getData() {
        ((MyApplication) getApplication()).getConfigure(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 隐藏FragmentA同时显示新的Fragment
     * 
     * @param newFragment Fragment对象
     */
    private void addOrShowFragment(FragmentTransaction fragmentTransaction, Fragment newFragment) {
        // Skips the switch when nothing is shown yet or when the tapped tab is already visible.
        if (oldFragment != null) {
            if (oldFragment != newFragment) {
                // Moving to the pay tab uses left_in_100/right_out animations and moving to the
                // exchange tab uses right_in/left_out_100, so the slide direction matches the tab
                // side.
                if (newFragment == payStoreFragment) {
                    fragmentTransaction.setCustomAnimations(R.anim.left_in_100, R.anim.right_out);
                } else {
                    fragmentTransaction.setCustomAnimations(R.anim.right_in, R.anim.left_out_100);
                }
                // A fragment is added the first time it is shown and only shown afterwards, so
                // each fragment is added at most once and keeps its state.
                if (!newFragment.isAdded()) {
                    fragmentTransaction.hide(oldFragment).add(R.id.fl_content_view, newFragment).commit();
                } else {
                    fragmentTransaction.hide(oldFragment).show(newFragment).commit();
                }
                oldFragment = newFragment;
            }
        }
    }

    /**
     * 设置背景
     * 
     * @param tv TextView对象
     */
    private void setTvBackground(TextView tv) {
        // Both tabs are reset to the bt_f2f1ef drawable, then the selected one is made
        // transparent, so exactly one tab stands out.
        tv_integral_exchange.setBackgroundResource(R.drawable.bt_f2f1ef);
        tv_pay_buy.setBackgroundResource(R.drawable.bt_f2f1ef);
        tv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }

    @Override
    public void onGetConfigure(final Map<String, Map<String, Object>> configure) {
        // Parsing runs on a new thread; the fragment setters here are called from that thread, and
        // the rest of the results reach the UI through the handler.
        new Thread() {

            @Override
            public void run() {
                super.run();
                boolean isSend = true;
                ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(configure, "item");
                //获取等级
                ArrayList<Map<String, Object>> levelList = Resolve.getInstance().getList(configure, "level", "item");
                if (levelList != null && levelList.size() > 0) {
                    // The first level's "month" value is split on colons: "1:3:6" gives three
                    // entries with field_2 "1", "3", "6" and field_1 those numbers followed by the
                    // month suffix.
                    String[] monthList = getParse().isNull(levelList.get(0).get("month")).split(":");
                    ArrayList<Map<String, Object>> timeList = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < monthList.length; i++) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("field_1", monthList[i] + "个月");
                        map.put("field_2", monthList[i]);
                        timeList.add(map);
                    }
                    // The level sub-list from the first level entry goes only to the pay fragment.
                    ArrayList<Map<String, Object>> levelmaps = getParse().parseList(levelList.get(0).get("subList"));
                    payStoreFragment.setDataTimeList(timeList);
                    exchangeStoreFragment.setDataTimeList(timeList);
                    payStoreFragment.setLevelmaps(levelmaps);
                    String urlgrade = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=vip_";
                    // The reply comes back as the grade-data code, or as the network or data error
                    // codes that open the retry dialog.
                    new GetDataThread(getApplicationContext(), urlgrade, handler, 16640, 16641, 16642, false).start();
                }

                // Every item titled "FreeLevelScore" sends its own message, and any match clears
                // isSend so the no-data code is not sent.
                for (int j = 0; j < itemList.size(); j++) {
                    if ("FreeLevelScore".equals(getParse().isNull(itemList.get(j).get("title")))) {
                        String freeLevelScore = getParse().isNull(itemList.get(j).get("text"));
                        if (handler != null) {
                            isSend = false;
                            Message msg = handler.obtainMessage();
                            msg.what = 16385;
                            msg.obj = freeLevelScore;
                            handler.sendMessage(msg);
                        }
                    }
                }
                // Sent when no free-score item was found; the handler shows a no-data toast and
                // dismisses the progress dialog.
                if (handler != null && isSend) {
                    handler.sendEmptyMessage(16393);
                }
            }

        }.start();
    }

    @Override
    public void onDataException() {
        // Routed to the data-exception retry dialog in handlerMessage.
        if (handler != null) {
            handler.sendEmptyMessage(16642);
        }
    }

    @Override
    public void onNetworkExecption() {
        // Routed to the network-exception retry dialog in handlerMessage.
        if (handler != null) {
            handler.sendEmptyMessage(16641);
        }
    }

    @Override
    public void determine() {
        // The dialog may already have been dismissed by the error case, so it is shown again
        // before retrying.
        if (!pd.isShowing()) {
            pd.show();
        }
        ((MyApplication) getApplication()).getConfigure(UpdateStoreFragmentActivity.this);
    }

    @Override
    public void cancel() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Sorts entries by the whole number before the first comma in "field_7", ascending, and sends
     * the list with code 16896.
     */
    class TimeThread extends Thread {
        private ArrayList<Map<String, Object>> timeList;

        public TimeThread(ArrayList<Map<String, Object>> timeList) {
            this.timeList = timeList;
        }

        @Override
        public void run() {
            super.run();
            // For "field_7" of "12,3" the key is 12; a value without a comma is parsed whole.
            for (int i = 0; i < timeList.size() - 1; i++) {
                int field_71 = 0;
                String field_7 = getParse().isNull(timeList.get(i).get("field_7"));
                if (field_7.contains(",")) {
                    String[] field_7s = field_7.split(",");
                    field_71 = getParse().parseInt(field_7s[0]);
                } else {
                    field_71 = getParse().parseInt(getParse().isNull(timeList.get(i).get("field_7")));
                }
                for (int j = i + 1; j < timeList.size(); j++) {
                    int field_72 = 0;
                    String field_7x = getParse().isNull(timeList.get(j).get("field_7"));
                    if (field_7x.contains(",")) {
                        String[] field_7s = field_7x.split(",");
                        field_72 = getParse().parseInt(field_7s[0]);
                    } else {
                        field_72 = getParse().parseInt(getParse().isNull(timeList.get(j).get("field_7")));
                    }
                    // When a smaller key is found it is swapped into position i, and field_71
                    // takes that key so later entries are compared against the new minimum.
                    if (field_72 < field_71) {
                        Map<String, Object> map = timeList.get(i);
                        timeList.set(i, timeList.get(j));
                        timeList.set(j, map);
                        field_71 = field_72;
                    }
                }
            }
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = 16896;
                msg.obj = timeList;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Sorts the grade list in place by its "level" value, ascending, then sends it with the
     * sorted-grade code. For levels [3,1,2]: at i=0, 1<3 swaps to [1,3,2]; at i=1, 2<3 swaps to
     * [1,2,3].
     */
    class GradeThread extends Thread {
        private ArrayList<Map<String, Object>> gradeList;

        public GradeThread(ArrayList<Map<String, Object>> gradeList) {
            this.gradeList = gradeList;
        }

        @Override
        public void run() {
            super.run();
            for (int i = 0; i < gradeList.size() - 1; i++) {
                int level = getParse().parseInt(gradeList.get(i).get("level"));
                for (int j = i + 1; j < gradeList.size(); j++) {
                    int level_1 = getParse().parseInt(gradeList.get(j).get("level"));
                    if (level_1 < level) {
                        Map<String, Object> map = gradeList.get(i);
                        gradeList.set(i, gradeList.get(j));
                        gradeList.set(j, map);
                        level = level_1;
                    }
                }
            }
            // The handler may already be null; in that case the sorted list is dropped and the
            // progress dialog stays up.
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = 16897;
                msg.obj = gradeList;
                handler.sendMessage(msg);
            }
        }

    }
}
