/*
 * Lets the user pick a package term and a store grade from dialogs, shows the matching price,
 * choose one of two payment buttons, submit the order, and then hand off to a payment screen. The
 * caller supplies the time list, the grade list and a price table through the setters. Choices are
 * kept as view tags: the two row text views hold the picked entry maps, tv_price holds the
 * looked-up price, and the pay buttons hold true or false. submitOrder posts these on a
 * PostDataThread. handlerMessage reads the order number from the reply and starts
 * PayFragmentActivity or WXPayEntryActivity with it.
 */
package com.talranix.fragment.updatestore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragment;
import com.talranix.base.MyBaseAdapter;
import com.talranix.fragmentactivity.PayFragmentActivity;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.waibao.wxapi.WXPayEntryActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayStoreFragment extends BaseFragment {
    /**
     * The text shows the price plus the RMB string. The tag holds the bare price string, which
     * setPrice writes and submitOrder and handlerMessage read.
     */
    private TextView tv_price;
    private RelativeLayout rl_time_limit;
    private TextView tv_time_limit;
    private RelativeLayout rl_package_rating;
    private TextView tv_package_rating;
    /**
     * Like tv_weixin_pay, this button carries a Boolean tag set by setTvColor; the one tagged true
     * is the chosen method.
     */
    private TextView tv_zhifubao_pay;
    private TextView tv_weixin_pay;
    private TextView tv_determine;
    /**
     * Option lists shown in the pick dialogs. When an entry is chosen, its map becomes the tag of
     * the matching text view.
     */
    private ArrayList<Map<String, Object>> timeList;
    private ArrayList<Map<String, Object>> gradeList;
    /**
     * Price table searched by setPrice. Each entry's "key" is matched against "level&month" and
     * supplies "price" and "desc".
     */
    private ArrayList<Map<String, Object>> levelmaps;
    /**
     * Written by setPrice along with the price.
     */
    private String desc;
    private ProgressDialog pd;

    /**
     * The setters only store values and refresh no view, because the lists are read when a dialog
     * opens or a price is looked up.
     */
    public void setLevelmaps(ArrayList<Map<String, Object>> levelmaps) {
        this.levelmaps = levelmaps;
    }

    /**
     * 设置 套餐时间
     * @param timeList 时间 列表
     */
    public void setDataTimeList(ArrayList<Map<String, Object>> timeList) {
        this.timeList = timeList;
    }

    /**
     * 设置 套餐商铺等级
     * @param gradeList 商铺 等级 列表
     */
    public void setDataGradeList(ArrayList<Map<String, Object>> gradeList) {
        this.gradeList = gradeList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_time_limit: // 套餐时间限制
            // A null or empty list stops here with a toast, so showDialog never builds an empty
            // picker.
            if (timeList == null || timeList.size() == 0) {
                utils.showToast(getActivity().getApplicationContext(), "暂无数据");
                break;
            }
            // The key array is handed to MyAdapter, which passes it to displayText to decide which
            // entry field each row shows.
            String[] KEY = { "field_1" };
            showDialog(timeList, KEY, tv_time_limit);
            break;
        case R.id.tv_zhifubao_pay: // 支付宝支付
            // setTvColor marks exactly one of the two pay buttons as chosen through its tag.
            setTvColor(tv_zhifubao_pay);
            break;
        case R.id.tv_weixin_pay: // 微信支付
            setTvColor(tv_weixin_pay);
            break;
        case R.id.tv_determine: // 确定
            if (isPay()) {
                // The tv_zhifubao_pay tag decides the type: true sends 2, otherwise 6. isPay has
                // already required one of the two tags to be true.
                if (getParse().parseBool(tv_zhifubao_pay.getTag())) {
                    submitOrder(2);
                } else {
                    submitOrder(6);
                }
            }
            break;
        case R.id.rl_package_rating: // 套餐商铺等级
            if (gradeList == null || gradeList.size() == 0) {
                utils.showToast(getActivity().getApplicationContext(), "暂无数据");
                break;
            }
            String[] KEY1 = { "title" };
            showDialog(gradeList, KEY1, tv_package_rating);
            break;
        }
    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
        case 32770: // 获取数据
            // The cast expects the reply object to be a map of maps, from which Resolve.getList
            // takes the "result" and "inf" lists.
            Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
            ArrayList<Map<String, Object>> resultList = Resolve.getInstance()
                    .getList(mapXML, "result");
            if (resultList != null && resultList.size() > 0) {
                // The code goes through isNull first, so the comparison is made on its string
                // form.
                if ("200".equals(getParse().isNull(
                        resultList.get(0).get("code")))) {
                    // The order number comes from the first "inf" entry; a missing or empty "inf"
                    // list is reported as a failed submit.
                    ArrayList<Map<String, Object>> infList = Resolve
                            .getInstance().getList(mapXML, "inf");
                    if (infList != null && infList.size() > 0) {
                        String odid = getParse().isNull(infList.get(0).get(
                                "odid"));// 订单号
                        // An empty order number ends here without a payment screen or a toast;
                        // only the dialog is closed below.
                        if (odid != null && odid.length() > 0) {
                            Intent in = new Intent();
                            in.putExtra("odid", odid);
                            // title and body get the same label: the time entry's "field_1" and
                            // the grade "title" joined by a full-width comma.
                            in.putExtra(
                                    "title",
                                    getParse().isNull(
                                            getParse().parseMap(
                                                    tv_time_limit.getTag()).get(
                                                    "field_1"))
                                            + "，"
                                            + getParse().isNull(
                                                    getParse()
                                                            .parseMap(
                                                                    tv_package_rating
                                                                            .getTag())
                                                            .get("title")));
                            in.putExtra(
                                    "body",
                                    getParse().isNull(
                                            getParse().parseMap(
                                                    tv_time_limit.getTag()).get(
                                                    "field_1"))
                                            + "，"
                                            + getParse().isNull(
                                                    getParse()
                                                            .parseMap(
                                                                    tv_package_rating
                                                                            .getTag())
                                                            .get("title")));
                            // The price is the tag setPrice stored, not the shown text, so it has
                            // no currency suffix.
                            in.putExtra("price",
                                    getParse().isNull(tv_price.getTag()));
                            // The button tag is read again when the reply arrives, so the payment
                            // screen follows the selection at that moment.
                            if (getParse().parseBool(tv_zhifubao_pay.getTag())) {
                                // 调用 支付宝 支付
                                in.setClass(getActivity()
                                        .getApplicationContext(),
                                        PayFragmentActivity.class);
                                startActivity(in);
                            } else {
                                // Only the intent for WXPayEntryActivity carries the extra ID 4.
                                in.putExtra("ID", 4);
                                // 调用 微信 支付
                                in.setClass(getActivity()
                                        .getApplicationContext(),
                                        WXPayEntryActivity.class);
                                startActivity(in);
                            }
                        }
                    } else {
                        utils.showToast(
                                getActivity().getApplicationContext(),
                                getString(R.string.order_submit_failed_zh));
                    }
                } else {
                    utils.showToast(getActivity().getApplicationContext(),
                            getParse().isNull(resultList.get(0).get("msg")));
                }
            } else {
                utils.showToast(getActivity().getApplicationContext(),
                        getString(R.string.order_submit_failed_zh));
            }
            break;
        case 39319:
            utils.showToast(
                    getActivity().getApplicationContext(),
                    getString(R.string.order_submit_failed_zh));
            break;
        }
        // This runs for every message and closes the dialog that submitOrder showed.
        if (pd.isShowing())
            pd.dismiss();
    }

    @Override
    protected void init() {
        setLayoutRes(R.layout.fragment_pay_store);
        pd = new ProgressDialog(getActivity());
        pd.setMessage("提交订单中...");
        pd.setCancelable(false);
    }

    @Override
    protected void initView(View rootview) {
        tv_price = (TextView) rootview.findViewById(R.id.tv_price);
        rl_time_limit = (RelativeLayout) rootview
                .findViewById(R.id.rl_time_limit);
        tv_time_limit = (TextView) rootview.findViewById(R.id.tv_time_limit);
        rl_package_rating = (RelativeLayout) rootview
                .findViewById(R.id.rl_package_rating);
        tv_package_rating = (TextView) rootview
                .findViewById(R.id.tv_package_rating);
        tv_zhifubao_pay = (TextView) rootview
                .findViewById(R.id.tv_zhifubao_pay);
        tv_weixin_pay = (TextView) rootview.findViewById(R.id.tv_weixin_pay);
        tv_determine = (TextView) rootview.findViewById(R.id.tv_determine);

    }

    @Override
    protected void setViewData() {
        // Shows a zero price until setPrice finds a match. Only the text is set here, not the tag
        // that submitOrder and handlerMessage read.
        tv_price.setText("0" + getString(R.string.RMB));

    }

    @Override
    protected void initEvent() {
        rl_time_limit.setOnClickListener(this);
        rl_package_rating.setOnClickListener(this);
        tv_zhifubao_pay.setOnClickListener(this);
        tv_weixin_pay.setOnClickListener(this);
        tv_determine.setOnClickListener(this);
    }

    @Override
    protected void getData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置 tv color
     * @param tv 控件
     */
    @SuppressWarnings("deprecation")
    private void setTvColor(TextView tv) {
        // Both buttons are first reset to their unselected background, text color and false tag.
        // The chosen one then gets true, white text and a filled background, so at most one tag is
        // true.
        tv_zhifubao_pay.setBackgroundResource(R.drawable.bt_zhifubao_pay);
        tv_weixin_pay.setBackgroundResource(R.drawable.bt_weixin_pay);
        tv_zhifubao_pay.setTextColor(0xff8a8102);
        tv_weixin_pay.setTextColor(0xff2ca139);
        tv_zhifubao_pay.setTag(false);
        tv_weixin_pay.setTag(false);
        tv.setTag(true);
        tv.setTextColor(Color.WHITE);
        // The filled background matches the button's own color: tv_zhifubao_pay gets bg_8a8102_r5,
        // and any other button gets bg_2ca139_r5.
        if (tv == tv_zhifubao_pay) {
            tv.setBackgroundResource(R.drawable.bg_8a8102_r5);
        } else {
            tv.setBackgroundResource(R.drawable.bg_2ca139_r5);
        }

    }

    /**
     * 显示列表
     * @param list
     * @param KEY
     * @param tv
     */
    private void showDialog(ArrayList<Map<String, Object>> list,
            String[] KEY, TextView tv) {
        // The list view is the dialog's whole content. Row clicks go to MyOnItemClickListener,
        // which needs the shown dialog so it can close it.
        AlertDialog.Builder ab = new AlertDialog.Builder(
                getActivity());
        ListView listView = new ListView(getActivity()
                .getApplicationContext());
        // 设置 分隔线
        listView.setDivider(getResources().getDrawable(R.drawable.bg_cccccc));
        // 设置 分隔线 高
        listView.setDividerHeight(utils.dp2px(getActivity()
                .getApplicationContext(), 0.5f));
        listView.setSelector(R.drawable.bg_cccccc);
        listView.setAdapter(new MyAdapter(list, getActivity()
                .getApplicationContext(), KEY));
        ab.setView(listView);
        ab.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // ab.show() creates, displays and returns the AlertDialog, so the click listener is
        // attached once the dialog is on screen.
        listView.setOnItemClickListener(new MyOnItemClickListener(ab.show(),
                tv));
    }

    /**
     * Checks, in order, for a picked time entry, a picked grade, and a payment button tagged true.
     * The first one missing gets its own toast and false is returned.
     */
    private boolean isPay() {
        if (tv_time_limit.getTag() == null) {
            utils.showToast(getActivity().getApplicationContext(),
                    "请选择套餐时间");
        } else if (tv_package_rating.getTag() == null) {
            utils.showToast(getActivity().getApplicationContext(),
                    "请选择商铺等级");
        } else if (getParse().parseBool(tv_zhifubao_pay.getTag())
                || getParse().parseBool(tv_weixin_pay.getTag())) {
            return true;
        } else {
            utils.showToast(getActivity().getApplicationContext(),
                    "请选择支付方式");
        }
        return false;
    }

    /**
     * Adapter for the pick dialogs. Only the three-argument constructor and setData set KEY, the
     * entry field names handed to displayText.
     */
    class MyAdapter extends MyBaseAdapter {
        private String[] KEY;

        public MyAdapter(ArrayList<Map<String, Object>> list, Context context) {
            super(list, context);
        }

        public MyAdapter(ArrayList<Map<String, Object>> list, Context context,
                ImageLoader imageLoader, DisplayImageOptions options) {
            super(list, context, imageLoader, options);
        }

        public MyAdapter(ArrayList<Map<String, Object>> list, Context context,
                String[] KEY) {
            super(list, context);
            this.KEY = KEY;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = null;
            // Rows are plain single-line TextViews built in code. A recycled convertView is reused
            // as is, and displayText replaces only its text.
            if (convertView == null) {
                textView = new TextView(context);
                textView.setSingleLine(true);
                textView.setTextSize(14f);
                // Padding is 8 dp left and right and 13 dp top and bottom, each converted to
                // pixels by dp2px.
                textView.setPadding(utils.dp2px(getActivity()
                        .getApplicationContext(), 8f), utils.dp2px(
                        getActivity().getApplicationContext(), 13f), utils
                        .dp2px(getActivity().getApplicationContext(), 8f),
                        utils.dp2px(getActivity().getApplicationContext(), 13f));
                textView.setTextColor(0xff27262b);
                convertView = textView;
            } else {
                textView = (TextView) convertView;
            }
            displayText(KEY, position, textView);
            return convertView;
        }

        public void setData(ArrayList<Map<String, Object>> list, String[] KEY) {
            this.KEY = KEY;
            setData(list);
        }

    }

    /**
     * A new instance is made for each dialog. It holds that dialog and the row's TextView, so a
     * pick writes to the right view and then closes the dialog.
     */
    class MyOnItemClickListener implements AdapterView.OnItemClickListener {
        private AlertDialog dialog;
        private TextView tv;

        public MyOnItemClickListener(AlertDialog dialog, TextView tv) {
            this.dialog = dialog;
            this.tv = tv;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The picked entry map is read back from the adapter's data list by position.
            Map<String, Object> map = (Map<String, Object>) ((MyAdapter) parent.getAdapter())
                    .getData().get(position);
            // The target view decides which field is shown: "field_1" for the time row and "title"
            // otherwise. Both branches store the whole map as the tag.
            if (tv == tv_time_limit) {
                tv.setTag(map);
                tv.setText(getParse().isNull(map.get("field_1")));
            } else {
                tv.setTag(map);
                tv.setText(getParse().isNull(map.get("title")));
            }
            // The price is recomputed after every pick, but it can only match once both rows hold
            // a selection.
            setPrice();
            dialog.dismiss();
        }

        /**
         * 设置 price
         */
        private void setPrice() {
            // 月数
            int month = getParse().parseInt(
                    getParse().parseMap(tv_time_limit.getTag()).get("field_2"));
            // The level comes from the exact grade title: only the four titles below map to 1, 3,
            // 5 or 7. Any other title leaves level 0, which skips the lookup.
            String levelStr = getParse().isNull(
                    getParse().parseMap(tv_package_rating.getTag())
                            .get("title"));
            int level = 0;
            if (levelStr.equals("一级商家")) {
                level = 1;
            } else if (levelStr.equals("三级商家")) {
                level = 3;
            } else if (levelStr.equals("五级商家")) {
                level = 5;
            } else if (levelStr.equals("七级商家")) {
                level = 7;
            }
            if (month > 0 && level > 0) {
                // Example: a time entry with "field_2" "6" and the title "三级商家" give month 6 and
                // level 3, so the key is "3&6". The first levelmaps entry whose "key" equals it
                // supplies the price, e.g. "120", which is shown with the RMB string and stored
                // bare as the tag.
                String key = level + "&" + month;
                if (levelmaps != null && levelmaps.size() > 0) {
                    for (int i = 0; i < levelmaps.size(); i++) {
                        if (getParse().isNull(levelmaps.get(i).get("key"))
                                .equals(key)) {
                            desc = getParse().isNull(
                                    levelmaps.get(i).get("desc"));
                            String price = getParse().isNull(
                                    levelmaps.get(i).get("price"));
                            tv_price.setText(price + getString(R.string.RMB));
                            tv_price.setTag(price);
                            // The search stops at the first match. If nothing matches, the
                            // previous price text, tag and desc stay as they were.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * 提交订单
     * @param type 付款方式
     */
    private void submitOrder(int type) {
        // The dialog is shown before the JSON is built; the catch block and handlerMessage close
        // it.
        pd.show();
        JSONObject jo = new JSONObject();
        try {
            jo.put("n",
                    getParse().isNull(
                            getParse().parseMap(tv_package_rating.getTag()).get(
                                    "title")));
            // "d" is not a field of the grade entry but the price setPrice found in levelmaps.
            jo.put("d", getParse().isNull(tv_price.getTag()));
            jo.put("i",
                    getParse().isNull(
                            getParse().parseMap(tv_package_rating.getTag()).get(
                                    "level")));
            // n and i come from the picked grade entry, and m from the time entry's "field_2",
            // which setPrice also parses as the month count. p is always "Vip", and the single
            // object is wrapped in a JSON array for field_9.
            jo.put("m",
                    getParse().isNull(
                            getParse().parseMap(tv_time_limit.getTag()).get(
                                    "field_2")));
            jo.put("p", "Vip");
            JSONArray ja = new JSONArray();
            ja.put(jo);
            Map<String, String> map = new HashMap<>();
            // field_6 is the looked-up price here, and field_7 is the payment type, 2 or 6, chosen
            // in onClick.
            map.put("field_6", getParse().isNull(tv_price.getTag()));
            map.put("field_9", ja.toString());
            map.put("field_7", getParse().isNull(type));
            // field_16 uses the same label that handlerMessage later sends as title and body.
            map.put(
                    "field_16",
                    getParse().isNull(
                            getParse().parseMap(tv_time_limit.getTag()).get(
                                    "field_1"))
                            + "，"
                            + getParse().isNull(
                                    getParse().parseMap(
                                            tv_package_rating.getTag()).get(
                                            "title")));
            map.put("token", getParse().isNull(
                    ((MyApplication) getActivity().getApplication()).getUser_2()
                            .get("token")));
            // The two codes given here are the ones handlerMessage switches on.
            new PostDataThread("AMAPI/UpdRecharge.aspx", map, handler,
                    32770,
                    39319).start();
        } catch (JSONException e) {
            // Only JSONObject.put can throw here. No request was started, so the dialog is closed
            // at once.
            pd.dismiss();
            utils.showToast(getActivity().getApplicationContext(),
                    getActivity().getString(R.string.order_submit_failed_zh));
        }
    }
}
