/*
 * Lets a signed-in user change their password. init loads the user and credential maps from
 * MyApplication and prepares a progress dialog, and initView and initEvent bind the three password
 * fields and the confirm button. A confirm click runs isUpdate's local checks, then posts the old
 * and new passwords on a PostDataThread whose result codes come back to handlerMessage. A server
 * code of "200" blanks the stored password, clears the application user and starts the home
 * screen; any other outcome shows a toast, and the progress dialog is dismissed in every case.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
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

/**
 * 描述：重设密码
 */
public class UpdatePasswordFragmentActivity extends MyBaseFragmentActivity {

    //控件
    private TextView                   tv_determine;         //TextView对象(确定) 
    private EditText                   et_old_pwd;           //EditText对象(旧密码)
    private EditText                   et_pwd;               //EditText对象(新密码)   
    private EditText                   et_determine_pwd;     //EditText对象(确定新密码)
    private MyTitleBar                 mtb_title;           //MyTitleBar对象
    
    //对象
    private ProgressDialog             pd;                    //ProgressDialog对象
    /**
     * Application user map; its "token" entry is appended to the update request URL.
     */
    private Map<String, Object>        user;                  //Map(保存用户信息) 
    /**
     * Credential map from MyApplication; its "userPWD" entry is what isUpdate compares the typed
     * old password against, and it is blanked after a successful change.
     */
    private Map<String, String>        userMap;               //Map(保存用户名和密码)
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_determine://确定
                // Nothing is sent unless every local check passes; on failure isUpdate has already
                // shown its own toast.
                if (isUpdate()) {
                    pd.show();
                    // Hides the keyboard for all three fields so the progress dialog is not
                    // covered.
                    utils.setKeyBoardGone(getApplicationContext(), et_old_pwd,et_pwd,et_determine_pwd);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("field_11", et_pwd.getText().toString());
                    map.put("oldpwd", et_old_pwd.getText().toString());
                    // The two codes given to the thread are the success and failure cases
                    // handlerMessage switches on; the request body carries the new password as
                    // "field_11" and the old one as "oldpwd".
                    new PostDataThread("CAPool/UpdClienter.aspx?token=" + getParse().isNull(user.get("token")), map, handler, 32770, 39319).start();
                }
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
            case 32770://请求返回结果
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
                if (resultList != null && resultList.size() > 0) {
                    // Only the first result entry is read; its "code" decides success and its
                    // "msg" is shown otherwise.
                    if ("200".equals(getParse().isNull(resultList.get(0).get("code")))) {
                        utils.showToast(getApplicationContext(), "恭喜！修改成功");
                        // The saved password is blanked and the application user set to null
                        // before the home screen opens, so the old credentials are no longer held
                        // there.
                        userMap.put("userPWD", "");
                        ((MyApplication) getApplication()).setUser(null);
                        ((MyApplication) getApplication()).setUserMap(userMap);
                        startHomeActivity();
                    } else {
                        utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
                    }
                    // This break runs only for a non-empty result list; a null or empty list falls
                    // through to the failure toast below.
                    break;
                }
                //结果为空时按修改失败处理
            case 39319://请求失败
                utils.showToast(getApplicationContext(), "修改失败");
                break;
            default:
                break;
        }
        // Reached after every case, including default, so the dialog shown in onClick is always
        // closed once a reply arrives.
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void init(Bundle bundle) {
        setContentView(R.layout.fragmentactivity_update_pwd);
        user = ((MyApplication) getApplication()).getUser_2();
        userMap = ((MyApplication) getApplication()).getUserMap();
        pd = new ProgressDialog(this);
        pd.setMessage("正在修改密码...");
        // Not cancelable, so the back key cannot close it while a request is in flight; only
        // handlerMessage dismisses it.
        pd.setCancelable(false);
    }

    @Override
    protected void initView() {
        mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
        et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_determine_pwd = (EditText) findViewById(R.id.et_determine_pwd);
        tv_determine = (TextView) findViewById(R.id.tv_determine);
    }

    @Override
    protected void setViewData() {
        mtb_title.setText(getString(R.string.update_password_zh));
        mtb_title.setTopHeight(statusBarHeight);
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
        tv_determine.setOnClickListener(this);
    }

    @Override
    protected void getData() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            // Returning true consumes the back press so the base class does not handle it again
            // after finish.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 检查新密码与确认密码输入是否正确
     * 
     * @return boolean值 
     */
    private boolean isUpdate() {
        // Checks run in order and stop at the first failure, so exactly one toast is shown and the
        // result stays false unless every check passes.
        boolean isUpdate = false;
        if (et_old_pwd.getText() == null || et_old_pwd.getText().toString().length() == 0) {
            utils.showToast(getApplicationContext(), "请输入旧密码");
        } else if (et_pwd.getText() == null || et_pwd.getText().toString().length() == 0) {
            utils.showToast(getApplicationContext(), "请设置新密码");
        }
        //判断确认新密码是否为空
        else if (et_determine_pwd.getText() == null || et_determine_pwd.getText().toString().length() == 0) {
            utils.showToast(getApplicationContext(), "请确认新密码");
        }
        //判断两次密码输入是否一致
        else if (!et_pwd.getText().toString().equals(et_determine_pwd.getText().toString())) {
            utils.showToast(getApplicationContext(), "两次输入的密码不一致");
        }
        //判断密码是否在6~20位
        else if (et_pwd.getText().toString().length() < 6 || et_pwd.getText().toString().length() > 20) {
            utils.showToast(getApplicationContext(), "密码在6~20位之间");
        }
        //判断旧密码输入是否正确
        else if (!et_old_pwd.getText().toString().equals(getParse().isNull(userMap.get("userPWD")))) {
            utils.showToast(getApplicationContext(), "您输入的旧密码有误");
        }
        //判断新密码是否不能和旧密码相同
        else if (et_pwd.getText().toString().equals(getParse().isNull(userMap.get("userPWD")))) {
            utils.showToast(getApplicationContext(), "新密码与旧密码不能相同");
        }
        else {
            isUpdate = true;
        }
        return isUpdate;
    }
}
