/*
 * Shows a store-level package that is paid for with points and submits it as an order. The three
 * setters store the required points, the time list and the grade list, and each one calls addData.
 * addData fills whichever views already exist from the first entry of each list and keeps those
 * entries as view tags. Pressing tv_determine runs isSubmitOrder, and submitOrder then posts an
 * order built from those tags on a PostDataThread. handlerMessage handles the two codes passed to
 * that thread, finishing the host activity on code "200" and otherwise showing a toast, then hides
 * the progress dialog.
 */
package com.talranix.fragment.updatestore;

import android.app.ProgressDialog;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragment;
import com.talranix.fragmentactivity.UpdateStoreFragmentActivity;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分兑换 商铺等级套餐
 */
public class ExchangeStoreFragment extends BaseFragment {

    private TextView tv_conditions;
    private TextView tv_time_limit;
    private TextView tv_package_rating;
    private TextView tv_determine;
    /**
     * Points needed for the exchange, as a string from the caller. It is parsed as an int only
     * when isSubmitOrder compares it with the user's points, and while it is null submission is
     * blocked.
     */
    private String freeLevelScore;
    /**
     * Together with gradeList, addData reads only index 0, so when there are several entries the
     * first one is the package that gets exchanged; the user is offered no choice.
     */
    private ArrayList<Map<String, Object>> timeList;
    private ArrayList<Map<String, Object>> gradeList;
    /**
     * Built in init and shown by submitOrder. It is not cancelable, so it stays up until
     * handlerMessage or the JSONException branch dismisses it.
     */
    private ProgressDialog pd;

    /**
     * 设置 积分 信息
     * @param freeLevelScore 所需积分
     */
    public void setData(String freeLevelScore) {
        // Each setter stores only its own value but refreshes all three views, so the setters may
        // run in any order and before the views exist; addData skips whatever is still missing.
        this.freeLevelScore = freeLevelScore;
        addData();
    }

    /**
     * 设置 套餐时间
     * @param timeList 时间 列表
     */
    public void setDataTimeList(ArrayList<Map<String, Object>> timeList) {
        this.timeList = timeList;
        addData();
    }

    /**
     * 设置 套餐商铺等级
     * @param gradeList 商铺 等级 列表
     */
    public void setDataGradeList(ArrayList<Map<String, Object>> gradeList) {
        this.gradeList = gradeList;
        addData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_determine: // 确定
            // When isSubmitOrder returns false it has already shown the reason, so nothing more is
            // done here.
            if (isSubmitOrder()) {
                // The 5 is sent unchanged as field_7 of the request.
                submitOrder(5);
            }
            break;
        }

    }

    @Override
    protected void init() {
        setLayoutRes(R.layout.fragment_exchange_store);
        pd = new ProgressDialog(getActivity());
        pd.setMessage("提交订单中...");
        pd.setCancelable(false);
    }

    @Override
    protected void initView(View rootview) {
        tv_conditions = (TextView) rootview.findViewById(R.id.tv_conditions);
        tv_time_limit = (TextView) rootview.findViewById(R.id.tv_time_limit);
        tv_package_rating = (TextView) rootview
                .findViewById(R.id.tv_package_rating);
        tv_determine = (TextView) rootview.findViewById(R.id.tv_determine);

    }

    @Override
    protected void setViewData() {
        // The texts are blanked first, so anything addData cannot fill yet shows empty rather than
        // layout defaults; the tags are left untouched.
        tv_conditions.setText("");
        tv_time_limit.setText("");
        tv_package_rating.setText("");
        addData();
    }

    @Override
    protected void initEvent() {
        tv_determine.setOnClickListener(this);

    }

    @Override
    protected void getData() {

    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
        case 32770: // 获取数据
            // The cast expects the reply object to be a map of maps, from which Resolve.getList
            // takes the "result" list.
            Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
            ArrayList<Map<String, Object>> resultList = Resolve.getInstance()
                    .getList(mapXML, "result");
            if (resultList != null && resultList.size() > 0) {
                // Only the first result entry counts. equals is called on the raw map value, so
                // the entry must hold the String "200" to count as success.
                if ("200".equals(resultList.get(0).get("code"))) {
                    utils.showToast(getActivity().getApplicationContext(),
                            "恭喜！兑换成功");
                    ((UpdateStoreFragmentActivity) getActivity()).finish();
                    getActivity().overridePendingTransition(R.anim.left_in,
                            R.anim.right_out);
                } else {
                    // Any other code shows the server's "msg" text as the toast.
                    utils.showToast(getActivity().getApplicationContext(),
                            getParse().isNull(resultList.get(0).get("msg")));
                }
                break;
            }
            // 无结果时 按提交失败处理
        case 39319:
            utils.showToast(
                    getActivity().getApplicationContext(),
                    getString(R.string.order_submit_failed_zh));
            break;
        }
        // This sits outside the switch and runs for every message, so the dialog opened by
        // submitOrder closes on success, server error or failure.
        if (pd.isShowing())
            pd.dismiss();
    }

    /**
     * 添加data
     */
    private void addData() {
        // Each block checks the view as well as the data, because a setter may run while the view
        // fields are still null.
        if (tv_conditions != null && freeLevelScore != null) {
            // The format string takes the points as its only argument; for example, freeLevelScore
            // "150" is inserted into conditions_update_store_zh_.
            tv_conditions.setText(String.format(
                    getString(R.string.conditions_update_store_zh_),
                    freeLevelScore));
        }
        if (tv_time_limit != null && timeList != null && timeList.size() > 0) {
            tv_time_limit.setText(getParse().isNull(timeList.get(0).get(
                    "field_1")));
            // The tag keeps the whole first time entry. isSubmitOrder treats a null tag as missing
            // data, and submitOrder reads "field_2" and "field_1" back from it.
            tv_time_limit.setTag(timeList.get(0));
        }
        if (tv_package_rating != null && gradeList != null
                && gradeList.size() > 0) {
            tv_package_rating.setText(getParse().isNull(gradeList.get(0).get(
                    "title")));
            // The grade tag holds the first grade entry. isSubmitOrder requires it to be non-null,
            // and submitOrder reads "title", "price" and "level" from it.
            tv_package_rating.setTag(gradeList.get(0));
        }
    }

    /**
     * 判断是否可以提交订单
     * @return boolean
     */
    private boolean isSubmitOrder() {
        // The checks run in order and stop at the first failure, each showing a toast. true is
        // returned only when all of them pass.
        if (freeLevelScore == null) {
            utils.showToast(getActivity().getApplicationContext(), "暂无相关数据");
        } else if (tv_time_limit.getTag() == null) {
            utils.showToast(getActivity().getApplicationContext(), "暂无相关数据");
        } else if (tv_package_rating.getTag() == null) {
            utils.showToast(getActivity().getApplicationContext(), "暂无相关数据");
        } else if (getParse().parseInt(
                ((MyApplication) getActivity().getApplication()).getUser_2()
                        .get("integral")) < getParse().parseInt(freeLevelScore)) {
            // Example: a user integral of "120" against a freeLevelScore of "150" gives 120 < 150
            // and lands here. Equal values such as 150 and 150 pass.
            utils.showToast(getActivity().getApplicationContext(), "抱歉！您的积分不足");
        } else {
            return true;
        }
        return false;
    }

    /**
     * 提交订单
     * @param type 付款方式
     */
    private void submitOrder(int type) {
        // The dialog is shown before the request is built; the catch block and handlerMessage are
        // the two places that hide it.
        pd.show();
        JSONObject jo = new JSONObject();
        try {
            jo.put("n",
                    getParse().isNull(
                            getParse().parseMap(tv_package_rating.getTag()).get(
                                    "title")));
            jo.put("d",
                    getParse().isNull(
                            getParse().parseMap(tv_package_rating.getTag()).get(
                                    "price")));
            jo.put("i",
                    getParse().isNull(
                            getParse().parseMap(tv_package_rating.getTag()).get(
                                    "level")));
            jo.put("m",
                    getParse().isNull(
                            getParse().parseMap(tv_time_limit.getTag()).get(
                                    "field_2")));
            // The order is a one-element JSON array of {n, d, i, m, p}. n, d and i come from the
            // chosen grade entry, and m comes from the time entry's "field_2".
            jo.put("p", "Vip");
            JSONArray ja = new JSONArray();
            ja.put(jo);
            Map<String, String> map = new HashMap<>();
            // field_6 carries the user's current points, not the cost. The cost travels inside
            // field_9 as "d".
            map.put("field_6", getParse().isNull(
                    getParse().parseInt(
                            ((MyApplication) getActivity().getApplication())
                                    .getUser_2().get("integral"))));
            map.put("field_9", ja.toString());
            map.put("field_7", getParse().isNull(type));
            // field_16 is a readable label: the time entry's "field_1" and the grade "title"
            // joined by a full-width comma, so "A" and "B" give "A，B".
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
            // The path is relative, and the two codes given here are the ones handlerMessage
            // switches on.
            new PostDataThread("AMAPI/UpdRecharge.aspx", map, handler,
                    32770,
                    39319).start();
        } catch (JSONException e) {
            // Only JSONObject.put can throw here. No request was started, so the dialog is closed
            // at once.
            pd.dismiss();
            utils.showToast(getActivity().getApplicationContext(), "订单提交失败，请重试");
        }
    }
}
