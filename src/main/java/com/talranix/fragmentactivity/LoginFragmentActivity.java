/*
 * Login screen: it checks the account and password, posts them with the device id on a background
 * thread, and on a "200" reply fetches company info for the returned user's sid before storing the
 * user and credentials in the application object. Replies come back through handlerMessage. The
 * login post uses codes 0x8002 and 0x9997, and the company request uses 0x4000, 0x4001 and 0x4002.
 * The progress dialog shown on send stays up across both requests. It is dismissed at the end of
 * handlerMessage for every message except the one that launches the second request. The remember
 * flag is read from a cache file in init and written back on success.
 */
package com.talranix.fragmentactivity;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.service.MyService;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.utils.Resolve;
import com.talranix.utils.SaveListObject;
import com.talranix.waibao.R;
import com.talranix.waibao.qqapi.QQEntryActivity;
import com.talranix.waibao.wxapi.WXEntryActivity;
import com.talranix.waibao.xlapi.XLEntryActivity;
import com.talranix.widget.MyCheckbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 登录页面
 */

public class LoginFragmentActivity extends MyBaseFragmentActivity implements MyCheckbox.OnIsCheckend {
    private View view_top;
    private ImageView iv_back;
    private EditText et_uid, et_pwd;
    private MyCheckbox checkbox;
    private TextView tv_login, tv_forget_password, tv_registered;
    private ImageView iv_qq, iv_weixin, iv_xinlang;
    /**
     * Mirrors the checkbox. It is loaded in init, changed through isCheckend and saved on a
     * successful login. Only when it is true is the stored password put back into the field.
     */
    private boolean isRemember;
    /**
     * Name of the cache file under "USER/user" that holds the remember flag, used both for reading
     * in init and for writing on success.
     */
    private final String fileIsRemember = "isRemember";
    private ProgressDialog pd;
    /**
     * Static so the static isServiceRunning can reach a context; it stays null until init runs.
     */
    private static Context context;
    /**
     * First "userinf" record of the login reply. It is held between the two requests, and the
     * company reply adds "companyInfo" to it before it is handed to the application.
     */
    private Map<String, Object> user;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login:
                // The request body is one form field, "data", holding a JSON object with uid, pwd
                // and dwc (the device id). handlerMessage reads 0x8002 as the parsed reply and
                // 0x9997 as the failure.
                if (isPostLogin()) {
                    JSONObject jo = new JSONObject();
                    try {
                        // The dialog is shown before the JSON is built, so the catch below must
                        // dismiss it when building fails.
                        pd.show();
                        jo.put("uid", et_uid.getText().toString());
                        jo.put("pwd", et_pwd.getText().toString());
                        jo.put("dwc", utils.getDeviceId(getApplicationContext()));
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("data", jo.toString());
                        new PostDataThread("CAPool/ClientLogin.aspx", map, handler, 0x8002, 0x9997).start();
                    } catch (JSONException e) {
                        utils.showToast(getApplicationContext(), "登录失败，请重试...");
                        pd.dismiss();
                    }
                }
                break;
            case R.id.tv_forget_password:
                Intent in = new Intent(getApplicationContext(), RetrievePwdFragmentActivity.class);
                // Request code 1 is shared with registration; onActivityResult tells the two apart
                // only by result code and extras.
                startActivityForResult(in, 1);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.tv_registered:
                Intent intent = new Intent(getApplicationContext(), RegisteredFragmentActivity.class);
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
            case R.id.iv_qq:
                // Each social button plays a scale animation and opens its entry screen with ID 1
                // only in onAnimationEnd, so the tap feedback finishes before the screen changes.
                // The inherited animation field is replaced on every tap.
                animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        iv_qq.clearAnimation();
                        Intent entryIntent = new Intent(getApplicationContext(), QQEntryActivity.class);
                        entryIntent.putExtra("ID", 1);
                        startActivity(entryIntent);
                    }
                });
                iv_qq.startAnimation(animation);
                break;
            case R.id.iv_weixin:
                animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        iv_weixin.clearAnimation();
                        Intent entryIntent = new Intent(getApplicationContext(), WXEntryActivity.class);
                        entryIntent.putExtra("ID", 1);
                        startActivity(entryIntent);
                    }
                });
                iv_weixin.startAnimation(animation);
                break;
            case R.id.iv_xinlang:
                animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        iv_xinlang.clearAnimation();
                        Intent entryIntent = new Intent(getApplicationContext(), XLEntryActivity.class);
                        entryIntent.putExtra("ID", 1);
                        startActivity(entryIntent);
                    }
                });
                iv_xinlang.startAnimation(animation);
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }


    @Override
    protected boolean isUserMapNull() {
        return false;
    }

    @Override
    protected boolean isToken() {
        return false;
    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            case 0x8002:
                // The reply arrives as a map of parsed element lists, and Resolve pulls the named
                // list from it. A "code" of "200" means success, and any other code shows the
                // server's "msg" text.
                Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
                if (resultList != null && resultList.size() > 0) {
                    String code = getParse().isNull(resultList.get(0).get("code"));
                    if ("200".equals(code)) {
                        ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
                        if (userinfList != null && userinfList.size() > 0) {
                            user = userinfList.get(0);
                            // The second request is keyed by the user's sid. handlerMessage reads
                            // 0x4000 as data, 0x4001 as a network error and 0x4002 as a data
                            // error.
                            new GetDataThread(getApplicationContext(), "AMAPI/SimplePlanCmd.aspx?cmd=GetCompanyBI&data=" + getParse().isNull(user.get("sid")), handler, 0x4000, 0x4001, 0x4002, false).start();
                            // keep the progress dialog showing until the company info arrives
                            return;
                        } else {
                            utils.showToast(getApplicationContext(), "抱歉，登录失败");
                        }
                    } else {
                        utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
                    }
                } else {
                    utils.showToast(getApplicationContext(), "抱歉，登录失败");
                }
                break;
            case 0x9997:
                utils.showToast(getApplicationContext(), "抱歉，登录失败");
                break;
            // The login still succeeds when the company reply has no "userinf" record; the user
            // map then just lacks "companyInfo".
            case 0x4000:
                Map<String, Map<String, Object>> companyMapXML = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> userInfList = Resolve.getInstance().getList(companyMapXML, "userinf");
                Map<String, Object> companyMap = null;
                if (userInfList != null && userInfList.size() > 0) {
                    companyMap = userInfList.get(0);
                }
                if (companyMap != null) {
                    user.put("companyInfo", companyMap);
                }
                // isServiceRunning reads the static context, which init must have set.
                if (!isServiceRunning()) {
                    // The class name check inside isServiceRunning keeps a second start from being
                    // issued when the service is already listed.
                    startService(new Intent(LoginFragmentActivity.this, MyService.class));
                }
                utils.showToast(getApplicationContext(), "登录成功");
                // The typed account and password are stored in the application on every success,
                // whatever the remember flag says. The flag only decides whether setViewData puts
                // the password back next time.
                Map<String, String> userMap = new HashMap<String, String>();
                userMap.put("userName", et_uid.getText().toString());
                userMap.put("userPWD", et_pwd.getText().toString());
                ((MyApplication) getApplication()).setUserMap(userMap);
                ((MyApplication) getApplication()).setUser(user);
                // Persists the remember flag to the same cache file init reads, so the checkbox
                // state survives restarts.
                SaveListObject.getInstance().saveObject(utils.getCache(getApplicationContext(), "USER/user", fileIsRemember, true), isRemember);
                finish();
                break;
            case 0x4001:
                utils.showToast(getApplicationContext(), getString(R.string.network_exception));
                break;
            case 0x4002:
                utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
                break;
        }
        // Reached by every case that breaks, including the error codes and unknown codes. Only the
        // success branch of 0x8002 returns early to keep the dialog up.
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.fragmentactivity_login);
        isRemember = getParse().parseBool(SaveListObject.getInstance().openObject(utils.getCache(getApplicationContext(), "USER/user", fileIsRemember, true)));
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loging_zh_));
        // Not cancelable, so the user cannot dismiss it while a request is still running.
        pd.setCancelable(false);
        // This is stored statically because the static isServiceRunning has no instance of its own; the
        // application's context, so no finished screen is kept.
        context = getApplicationContext();
    }

    @Override
    protected void initView() {
        view_top = findViewById(R.id.view_top);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_uid = (EditText) findViewById(R.id.et_uid);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        checkbox = (MyCheckbox) findViewById(R.id.checkbox);
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);
        tv_registered = (TextView) findViewById(R.id.tv_registered);
        iv_qq = (ImageView) findViewById(R.id.iv_qq);
        iv_weixin = (ImageView) findViewById(R.id.iv_weixin);
        iv_xinlang = (ImageView) findViewById(R.id.iv_xinlang);
    }

    @Override
    protected void setViewData() {
        ViewGroup.LayoutParams lp = view_top.getLayoutParams();
        // The top spacer takes the status bar's height, so the layout below starts under the bar.
        lp.height = statusBarHeight;
        view_top.setLayoutParams(lp);
        Map<String, String> map = ((MyApplication) getApplication()).getUserMap();
        if (map != null) {
            et_uid.setText(getParse().isNull(map.get("userName")));
            // The account is filled whenever a stored map exists, but the password only when
            // isRemember, loaded in init, is true.
            if (isRemember) {
                et_pwd.setText(getParse().isNull(map.get("userPWD")));
            }
        }
        checkbox.setOnIsCheckend(this);
        checkbox.setCheck(isRemember);
    }

    @Override
    protected void initEvent() {
        et_pwd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the password field's own long-press
                // handling (text selection and the copy/paste menu) does not run.
                return true;
            }
        });
        iv_back.setOnClickListener(this);
        tv_registered.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        tv_forget_password.setOnClickListener(this);
        iv_qq.setOnClickListener(this);
        iv_weixin.setOnClickListener(this);
        iv_xinlang.setOnClickListener(this);
    }

    @Override
    protected void getData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // If a user is already signed in, the screen closes at once with result 999999 for
        // whichever caller started it.
        if (isLogin() || ((MyApplication) getApplication()).getUser_2() != null) {
            setResult(999999);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // A child screen that logged the user in returns RESULT_OK with "isLogin" true, and
            // this screen then closes too.
            if (resultCode == RESULT_OK) {
                if (data.getBooleanExtra("isLogin", false)) {
                    finish();
                }
            } else if (resultCode == 2) {
                if (data.getBooleanExtra("isPwdOk", false)) {
                    Map<String, String> userMap = ((MyApplication) getApplication()).getUserMap();
                    if (userMap != null) {
                        userMap.put("userPWD", "");
                        ((MyApplication) getApplication()).setUserMap(userMap);
                        if (et_uid != null && et_pwd != null) {
                            et_uid.setText(getParse().isNull(userMap.get("userName")));
                            et_pwd.setText(getParse().isNull(userMap.get("userPWD")));
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen the same way the back arrow does, rather than passing the key
            // on.
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void isCheckend(boolean isCheck) {
        isRemember = isCheck;
    }

    /**
     * Checks run in order and stop at the first failure, which shows its own toast: account
     * non-empty, password non-empty, account exactly 11 characters, password 6 to 20 characters
     * inclusive. For example, a 10-character account fails with the account message even when the
     * password is valid, and a 21-character password is rejected.
     */
    private boolean isPostLogin() {
        boolean canPost = false;
        if (et_uid.getText() != null && et_uid.getText().toString().length() != 0) {
            if (et_pwd.getText() != null && et_pwd.getText().toString().length() != 0) {
                if (et_uid.getText().toString().length() != 11) {
                    utils.showToast(getApplicationContext(), "您输入的账号有误");
                } else {
                    if (et_pwd.getText().toString().length() >= 6 && et_pwd.getText().toString().length() <= 20) {
                        canPost = true;
                    } else {
                        utils.showToast(getApplicationContext(), "密码长度应6~20位");
                    }
                }
            } else {
                utils.showToast(getApplicationContext(), "请输入密码");
            }
        } else {
            utils.showToast(getApplicationContext(), "请输入账号");
        }
        return canPost;
    }

    /**
     * Compares the class name of each service the ActivityManager reports, at most 30, with
     * MyService's full name as a string. Renaming or moving that class without updating the
     * literal would make this always answer false.
     */
    public static boolean isServiceRunning() {
        //需要ACTIVITY_SERVICE
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        java.util.List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(30);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().equals("com.talranix.service.MyService")) {
                return true;
            }
        }
        return false;
    }
}
