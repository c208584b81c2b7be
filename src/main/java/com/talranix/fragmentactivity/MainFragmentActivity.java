/*
 * Launch screen: it goes fullscreen, starts MyService when a user is signed in and the service is
 * not listed, and two seconds after getData runs it starts UpdateThread. On message 0x8100 it
 * closes if other activities are tracked. Otherwise it first opens FirstFragmentActivity, passing
 * any message object as "configure". Back sends the task to the background instead of finishing.
 */
package com.talranix.fragmentactivity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragmentActivity;
import com.talranix.service.MyService;
import com.talranix.update.UpdateThread;
import com.talranix.utils.CrashHandler;
import com.talranix.waibao.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class MainFragmentActivity extends BaseFragmentActivity {
    private static Context context;

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            case 0x8100:
                // More than one tracked activity means another screen is already open, so this
                // launcher only closes itself.
                if (CrashHandler.getActivityListSize() > 1) {
                    finish();
                } else {
                    Intent intent = new Intent(getApplicationContext(), FirstFragmentActivity.class);
                    if (msg.obj != null) {
                        intent.putExtra("configure", (Serializable) msg.obj);
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragmentactivity_main);
        // This sets the static context that isServiceRunning needs. It must run before isServiceRunning is called.
        // The application's context keeps no finished screen alive.
        context = getApplicationContext();
        if (isLogin() && !isServiceRunning()) {
            startService(new Intent(MainFragmentActivity.this, MyService.class));
        }
    }

    /**
     * Same check as the login screen's: at most 30 reported services are matched against
     * MyService's full class name string.
     */
    public static boolean isServiceRunning() {
        ActivityManager myManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        java.util.List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(30);
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName()
                    .equals("com.talranix.service.MyService")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void setViewData() {

    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void getData() {
        // The update thread starts 2000 ms after getData runs, leaving the launch screen visible
        // for at least that long.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new UpdateThread(handler, MainFragmentActivity.this, true).start();
            }
        }, 2000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Moving the task back keeps this activity alive instead of finishing it.
            moveTaskToBack(true);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Signed in means the stored user has "isDsf" true. Failing that, it needs a "token" in the
     * user map and a stored "userPWD".
     */
    protected boolean isLogin() {
        boolean isLogin = false;
        Map<String, Object> user = ((MyApplication) this.getApplication()).getUser_2();
        if (user != null && getParse().parseBool(user.get("isDsf"))) {
            isLogin = true;
        } else {
            Map<String, String> userMap = ((MyApplication) this.getApplication()).getUserMap();
            if (user != null && user.get("token") != null && userMap != null && userMap.get("userPWD") != null) {
                isLogin = true;
            }
        }
        return isLogin;
    }
}
