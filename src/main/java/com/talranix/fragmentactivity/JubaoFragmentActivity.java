/*
 * Lets the user report a company by picking one of two reasons, writing a description and a
 * contact number, and submitting. Each reason button sets checkStr and swaps the two backgrounds,
 * so only the chosen one looks selected. tv_submit runs isPost and, if it passes, a PostDataThread
 * sends the form and reports back through message 16896. handlerMessage reads the first result
 * row; on code 200 it closes the screen, and otherwise it shows the server's msg or a failure
 * toast.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class JubaoFragmentActivity extends MyBaseFragmentActivity {
    /**
     * user supplies the reporter's sid; company comes from the intent extra company and supplies
     * the reported entry's sid.
     */
    private Map<String, Object> user, company;
    private MyTitleBar mtb_title;
    private TextView tv_dianhuaxujia, tv_weifaxinxi, tv_submit;
    private EditText edt_content, edt_phone;
    private ProgressDialog pd;
    /**
     * Reason text of the selected button; it stays empty until one is tapped, and isPost blocks
     * submission while it is empty.
     */
    private String checkStr = "";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                if (isPost()) {
                    String content = getParse().isNull(edt_content.getText());
                    String phone = getParse().isNull(edt_phone.getText());
                    Map<String, String> bd = new HashMap<String, String>();
                    bd.put("userid", getParse().isNull(user.get("sid")));
                    bd.put("dtoken", utils.getDeviceId(getApplicationContext()));
                    bd.put("appid", getParse().isNull(company.get("sid")));
                    bd.put("contact", phone);
                    // The reason is prepended to the description with no separator, so reason R
                    // and description D are sent as RD.
                    bd.put("message", checkStr + content);
                    // The response arrives in handlerMessage under what 16896, the same value
                    // tested there.
                    new PostDataThread("CAPool/PostCGMessage.aspx", bd,
                            handler, 16896,
                            -1).start();
                }

                break;
            case R.id.tv_dianhuaxujia:
                checkStr = "联系电话虚假";
                tv_dianhuaxujia.setBackgroundResource(R.drawable.talranix_cricle_gray2);
                tv_weifaxinxi.setBackgroundResource(R.drawable.talranix_cricle_gay1);
                break;
            case R.id.tv_weifaxinxi:
                checkStr = "虚假、违法信息";
                tv_dianhuaxujia.setBackgroundResource(R.drawable.talranix_cricle_gay1);
                tv_weifaxinxi.setBackgroundResource(R.drawable.talranix_cricle_gray2);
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

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            case 16896:

                // msg.obj is expected to hold the parsed response as a map of maps, from which
                // Resolve extracts the rows under result.
                Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> resultList = Resolve
                        .getInstance().getList(mapXML, "result");
                if (resultList != null && resultList.size() > 0) {
                    // Only the first row's code is checked: the string 200 means success, and any
                    // other value shows that row's msg text.
                    if ("200".equals(resultList.get(0).get("code"))) {
                        utils.showToast(getApplicationContext(), "反馈成功，请等待审核");
                        finish();
                        overridePendingTransition(R.anim.left_in,
                                R.anim.right_out);
                    } else {
                        utils.showToast(getApplicationContext(),
                                getParse().isNull(resultList.get(0).get("msg")));
                    }
                } else {
                    utils.showToast(getApplicationContext(), "反馈失败！");
                }
                break;
        }

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.fragmentactivity_jubao);
        pd = new ProgressDialog(this);
        pd.setMessage("提交中...");
        user = ((MyApplication) getApplication()).getUser_2();
        company = (Map<String, Object>) getIntent().getSerializableExtra(
                "company");
    }

    @Override
    protected void initView() {
        mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
        tv_dianhuaxujia = (TextView) findViewById(R.id.tv_dianhuaxujia);
        tv_weifaxinxi = (TextView) findViewById(R.id.tv_weifaxinxi);
        edt_content = (EditText) findViewById(R.id.edt_content);
        edt_phone = (EditText) findViewById(R.id.edt_phone);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
    }

    @Override
    protected void setViewData() {
        mtb_title.setText(getString(R.string.jubao_zh));
        mtb_title.setTopHeight(statusBarHeight);

    }

    @Override
    protected void initEvent() {
        tv_dianhuaxujia.setOnClickListener(this);
        tv_weifaxinxi.setOnClickListener(this);
        tv_submit.setOnClickListener(this);

        edt_content.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Making the field focusable on touch lets it take focus; returning false leaves
                // the touch to the EditText's own handling, such as cursor placement.
                edt_content.setFocusable(true);
                edt_content.setFocusableInTouchMode(true);
                return false;
            }

        });
        edt_phone.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                edt_phone.setFocusable(true);
                edt_phone.setFocusableInTouchMode(true);
                return false;
            }
        });
        mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

    }

    @Override
    protected void getData() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Checks run in order and stop at the first failure, whose toast names what is missing:
     * reason, then description, then phone. Only empty fields fail, so a field holding only spaces
     * counts as filled.
     */
    private boolean isPost() {
        boolean canPost = false;
        if (checkStr.equals("")) {
            utils.showToast(getApplicationContext(), "请选择举报内容");
        } else if (edt_content.getText() == null
                || edt_content.getText().toString().length() == 0) {
            utils.showToast(getApplicationContext(), "请填写补充说明");
        } else if (edt_phone.getText() == null
                || edt_phone.getText().toString().length() == 0) {
            utils.showToast(getApplicationContext(), "请填写手机号码，以便我们可以及时联系你");
        } else {
            canPost = true;
        }
        return canPost;
    }
}
