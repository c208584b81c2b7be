/*
 * A chat screen for a one-on-one or group conversation. It loads history in pages of 16 on
 * pull-to-refresh, polls for new messages every 5 seconds, and sends text or a single image. A
 * sent message is appended to the list at once and removed again if the post fails. Worker threads
 * report back through the inherited handler with integer codes that handlerMessage switches on;
 * each branch updates mArrayList and rebinds PlvDesignerAdapter through setAdapter. The value of
 * messagetype picks the map keys, endpoints and URL suffixes. init must run before the other
 * overrides, because they all read message, messagetype and user.
 */
package com.talranix.fragmentactivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.dialog.AddImageDialog;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.thread.PostFileThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * -------消息界面的Activity---------
 *
 */
public class MessageFragmentActivity extends MyBaseFragmentActivity implements
        PullToRefreshLayout.OnRefreshListener {
    private MyTitleBar mtb_title;
    private EditText edt_content;
    private TextView tv_submit;
    private View view;
    /**
     * Messages in display order, top to bottom. History pages are inserted at index 0; polled and
     * locally sent messages are appended at the end. PlvDesignerAdapter reads this same list
     * instance.
     */
    protected ArrayList<Map<String, Object>> mArrayList;
    /**
     * The logged-in user's map from the application; its sid, token, headimg and nickname are read
     * throughout.
     */
    private Map<String, Object> user;
    /**
     * The conversation passed in the intent. Which keys are read depends on messagetype: sid,
     * title, usersid, name, or id and Member for a group.
     */
    private Map<String, Object> message;
    /**
     * "messagetype" and "qunMessage" select their own branches; any other value, including an
     * absent extra, falls to the ordinary one-on-one branch.
     */
    private String messagetype;
    private PullToRefreshLayout mRefreshLayout;
    private PullableListView mListView;
    private int listViewHeight;
    /**
     * Shared by the polling runnable and startThread, so the busy check in startThread sees
     * whichever of them started a thread last.
     */
    private GetDataThread getDataThread;
    private String URL;
    /**
     * History page counter. It is incremented inside startThread before each request and
     * decremented whenever that request is refused, fails or returns nothing, so the next pull
     * asks for the same page again; for example, pos 1 becomes 2 on a pull, and an empty page sets
     * it back to 1.
     */
    private int pos = 0;
    private int width;
    private TextView tv_tishi;
    /**
     * Number of messages appended by polls since the user last touch-scrolled the list; shown in
     * tv_tishi and reset in the scroll listener.
     */
    private int msnum = 0;
    private String ImagePath;
    private PlvDesignerAdapter mAdapter;
    private String ismyqun;
    /**
     * Besides acting as the image button, its tag carries the chosen image from onActivityResult
     * to the 16384 branch: a File for a camera photo, a path string for a gallery pick.
     */
    private LinearLayout iv_uploadimg;
    /**
     * Filled from the 16384 reply; both must be non-empty before the file upload starts.
     */
    private String lockId;
    private String licenseId;
    /**
     * Rounded avatar options with a 25 dp radius; image messages use the inherited options
     * instead.
     */
    private DisplayImageOptions optionsR;
    /** 设置能获取图片的最大值 */
    private final int maxImg = 1;

    /**
     * Keeps the send button clickable and blue only while the input holds at least one character;
     * initEvent starts it unclickable.
     */
    private TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (s != null && s.length() > 0) {
                tv_submit.setClickable(true);
                tv_submit.setBackgroundResource(R.drawable.bt_blue_r5);
            } else {
                tv_submit.setClickable(false);
                tv_submit.setBackgroundResource(R.drawable.bt_gray_r5);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    /**
     * Schedules the polling runnable on the thread that created the activity.
     */
    private Handler pollHandler = new Handler();
    /**
     * True from onRefresh until the pending history fetch ends; each path that finishes the pull
     * gesture clears it.
     */
    private boolean isRefresh;

    /**
     * Poll task: while logged in it requests new messages and reposts itself after 5 seconds; once
     * logged out it removes its own callbacks and returns without rescheduling.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (isLogin()) {
                String url = "";
                if (messagetype != null && messagetype.equals("messagetype")) {
                    // One-on-one URLs join the user's sid and the partner's sid with ":" and end
                    // in "_byNew"; the group URL asks for 8 items by group id, adds
                    // "_byIncrement", then the user's sid.
                    url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=chats_byOneOnOne"
                            + getParse().isNull(user.get("sid"))
                            + ":"
                            + getParse().isNull(message.get("sid"))
                            + "_byNew";
                } else if (messagetype != null
                        && messagetype.equals("qunMessage")) {
                    // 群聊信息
                    url = "AMAPI/DataListCenter.aspx?pos=1&psize=8&AppType=gchat_byGID"
                            + getParse().isNull(message.get("id"))
                            + "_byIncrement"
                            + getParse().isNull(user.get("sid"));
                } else {
                    // 普通信息
                    url = "AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=chats_byOneOnOne"
                            + getParse().isNull(user.get("sid"))
                            + ":"
                            + getParse().isNull(message.get("usersid"))
                            + "_byNew";
                }
                // Success arrives as 20480; the two error codes are the same ones the history
                // fetch uses, which is why the handler only ends a pull in progress on them.
                getDataThread = new GetDataThread(getApplicationContext(), url,
                        handler, 20480,
                        39321,
                        39320);
                getDataThread.start();
            } else {
                // 退出登录后停止轮询
                pollHandler.removeCallbacks(runnable);
                // Returning here skips the postDelayed below, so the chain stops until getData
                // schedules it again.
                return;
            }
            // Reschedules itself every 5 seconds while logged in, until the callbacks are removed
            // in onDestroy.
            pollHandler.postDelayed(this, 5000);
        }
    };

    /**
     * The send button builds a post body and a local copy of the message, shows the copy at once,
     * then posts. The image button animates and then opens the picture dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                // 提交
                Map<String, String> bd = new HashMap<String, String>();
                // Every post carries the user's token; the recipient and body field names differ
                // by messagetype, for example gsid and field_2 for a group, field_5 and field_10
                // otherwise.
                bd.put("token", getParse().isNull(user.get("token")));

                // The body is a JSON string such as {"text":"hi"}; the local copy stores the same
                // string, so initView parses it exactly like items from the server.
                JSONObject js = new JSONObject();
                try {
                    js.put("text", getParse().isNull(edt_content.getText()));
                } catch (JSONException e) {
                }

                if (messagetype != null && messagetype.equals("messagetype")) {
                    bd.put("field_5", getParse().isNull(message.get("sid")));
                    bd.put("field_10", js.toString());
                } else if (messagetype != null
                        && messagetype.equals("qunMessage")) {
                    bd.put("gsid", getParse().isNull(message.get("id")));
                    bd.put("field_2", js.toString());
                } else {
                    bd.put("field_5", getParse().isNull(message.get("usersid")));
                    bd.put("field_10", js.toString());
                }

                // This local map shadows the message field. It uses the group keys msg, img,
                // createdate and uname, or the one-on-one keys content, pic, CreateDate and name,
                // matching what PlvDesignerAdapter reads for each type.
                Map<String, Object> message = new HashMap<String, Object>();
                if (messagetype != null && messagetype.equals("qunMessage")) {
                    message.put("msg", js.toString());
                    message.put("img", getParse().isNull(user.get("headimg")));
                    message.put("createdate",
                            utils.getTime24("yyyy/MM/dd HH:mm:ss", Locale.CHINESE));
                    message.put("uname", getParse().isNull(user.get("nickname")));
                } else {
                    message.put("content", js.toString());
                    message.put("pic", getParse().isNull(user.get("headimg")));
                    message.put("CreateDate",
                            utils.getTime24("yyyy/MM/dd HH:mm:ss", Locale.CHINESE));
                    message.put("name", getParse().isNull(user.get("nickname")));
                }
                // talkfrom is the user's own sid, so the adapter draws the bubble on the right. In
                // a group bd has no field_5, so talkto gets whatever isNull returns for null.
                message.put("talkfrom", getParse().isNull(user.get("sid")));
                message.put("talkto",
                        getParse().isNull(bd.get("field_5")));
                // Guards against mArrayList being null before the local copy is appended.
                if (mArrayList == null) {
                    mArrayList = new ArrayList<Map<String, Object>>();
                }
                // Appended before posting; the 16896 and 16897 branches remove the last entry on
                // failure, which assumes this copy is still last when the reply comes.
                mArrayList.add(message);
                setAdapter(mArrayList);
                edt_content.setText("");
                // Scrolls to the newly appended message.
                mListView.setSelection(mArrayList.size() - 1);
                // Group messages and one-on-one messages post to different endpoints but share the
                // result codes 16896 and 16897.
                if (messagetype != null && messagetype.equals("qunMessage")) {
                    new PostDataThread("/AMAPI/PostGroupChatMsg.aspx", bd,
                            handler, 16896,
                            16897).start();
                } else {
                    new PostDataThread("/AMAPI/PostChatSimple.aspx", bd,
                            handler, 16896,
                            16897).start();
                }
                break;
            case R.id.iv_uploadimg:
                // Plays a scale animation and opens the picture dialog only when it ends. Request
                // code 4 is for the camera and 5 for the gallery, and onActivityResult tests the
                // same numbers.
                animation = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.my_scale_10_8);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        iv_uploadimg.clearAnimation();
                        showDialog(4,
                                5, null);
                    }
                });
                iv_uploadimg.startAnimation(animation);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isUserMapNull() {
        return true; // 检查Activity里的user是否为空
    }

    @Override
    protected boolean isToken() {
        return true; // 检查Activity里的user里的token是否为空
    }

    /**-----接收数据具体的处理方法------**/
    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            // Poll result: appends the new items and raises the unread banner.
            case 20480:
                // 获取新消息成功
                Map<String, Map<String, Object>> pollXML = (Map<String, Map<String, Object>>) msg.obj;
                List<Map<String, Object>> itemList = Resolve.getInstance()
                        .getList(pollXML, "item");
                if (itemList != null && itemList.size() > 0) {
                    if (mArrayList == null) {
                        mArrayList = new ArrayList<Map<String, Object>>();
                    }
                    int i = 0;
                    // Items are appended in order until the first one whose talkfrom equals the
                    // user's sid. That item and everything after it in this reply are not
                    // appended, so the user's own messages, already shown locally, are not added
                    // twice from the poll.
                    for (; i < itemList.size(); i++) {
                        if (getParse()
                                .isNull(itemList.get(i).get("talkfrom"))
                                .equals(getParse().isNull(user.get("sid")))) {
                            // 遇到我自己发的消息时停止
                            break;
                        }
                        mArrayList.add(itemList.get(i));
                        msnum++;
                    }

                    // Trims one message from the top when the size lands one past a multiple of 16
                    // and is above 1. For example, a full page of 16 plus one new item gives 17,
                    // 17 % 16 is 1, index 0 is removed and 16 remain; sizes 1 and 18 are left
                    // alone.
                    if (mArrayList != null && mArrayList.size() % 16 == 1) {
                        if (mArrayList.size() > 1) {
                            mArrayList.remove(0);
                        }
                    }
                    setAdapter(mArrayList);
                    // msnum keeps growing across polls until a touch-scroll resets it.
                    if (msnum > 0) {
                        tv_tishi.setVisibility(View.VISIBLE);
                        tv_tishi.setText("您有" + msnum + "条未读消息!");
                    }
                }
                break;
            // Send result. A code of "200" keeps the local copy, trimming the top as in the poll
            // branch, and breaks out. Any other code, or an empty result, shows a toast and falls
            // through to remove the last entry.
            case 16896:
                // 发送结果
                Map<String, Map<String, Object>> sendXML = (Map<String, Map<String, Object>>) msg.obj;
                List<Map<String, Object>> sendResultList = Resolve.getInstance()
                        .getList(sendXML, "result");
                if (sendResultList != null && sendResultList.size() > 0) {
                    if ("200".equals(sendResultList.get(0).get("code"))) {
                        // 成功
                        // 超过一页时删掉最早的一条
                        if (mArrayList != null && mArrayList.size() % 16 == 1) {
                            // Rebinding and scrolling happen only when a trim happened; otherwise
                            // the list already shows the copy.
                            if (mArrayList.size() > 1) {
                                mArrayList.remove(0);
                            }
                            setAdapter(mArrayList);
                            mListView.setSelection(mArrayList.size() - 1);
                        }
                        break;
                    } else {
                        utils.showToast(getApplicationContext(),
                                getParse().isNull(sendResultList.get(0).get("msg")));
                    }
                } else {
                    utils.showToast(getApplicationContext(), "发送失败！");
                }

                // 删掉最后一条
                if (mArrayList != null) {
                    // Removes the optimistic copy added by onClick or by the 16385 branch.
                    mArrayList.remove(mArrayList.size() - 1);
                    setAdapter(mArrayList);
                    mListView.setSelection(mArrayList.size() - 1);
                }
                break;
            case 16897:
                // The post itself failed, so the local copy is withdrawn just as for a rejected
                // send.
                utils.showToast(getApplicationContext(), "发送失败！");
                // 删掉最后一条
                if (mArrayList != null) {
                    mArrayList.remove(mArrayList.size() - 1);
                    setAdapter(mArrayList);
                    mListView.setSelection(mArrayList.size() - 1);
                }
                break;

            // One history page, already reversed by MyOnUpdatData; a null object means there is no
            // data.
            case 32768:
                // 获取数据成功
                List<Map<String, Object>> historyList = (List<Map<String, Object>>) msg.obj;
                if (historyList != null) {
                    if (mArrayList == null) {
                        mArrayList = new ArrayList<Map<String, Object>>();
                    }
                    // An empty page gives the page number back so a later pull retries it.
                    if (historyList.size() == 0) {
                        pos--;
                    }
                    // removeAll drops entries equal to maps in the page before the page is
                    // prepended. If the same page is delivered twice, for example from cache and
                    // then network, it therefore appears only once.
                    mArrayList.removeAll(historyList);
                    mArrayList.addAll(0, historyList);
                    setAdapter(mArrayList);
                    // Keeps the view at the seam between old and new rows. On a first load of 16
                    // into an empty list the count is 16, 16 > 15 holds, and row 15, the newest,
                    // is selected. Prepending 16 to 16 shown gives count 32; 16 > 31 fails, so row
                    // 16, the first previously shown message, is selected.
                    mListView.setSelection(historyList.size() > mListView.getCount() - 1
                            ? (historyList.size() - 1)
                            : historyList.size());

                    // Ends a pull gesture if this page answered one; a page that answers the
                    // initial getData leaves isRefresh false.
                    if (isRefresh) {
                        mRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                        isRefresh = false;
                    }
                } else {
                    // No data at all: toast, give the page number back and end a pull as
                    // succeeded.
                    utils.showToast(getApplicationContext(), "没有更多数据了");
                    pos--;
                    if (isRefresh) {
                        mRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                        isRefresh = false;
                    }
                }
                break;
            // The poll and the upload report their errors with the same codes, so only a pull in
            // progress is ended here and gives its page number back.
            case 39321:
                // The network-error toast shows for a failed poll, history fetch or lock request
                // alike.
                utils.showToast(getApplicationContext(),
                        getString(R.string.network_exception));
                if (isRefresh) {
                    pos--;
                    mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    isRefresh = false;
                }
                break;
            case 39320:
                utils.showToast(getApplicationContext(),
                        getString(R.string.data_exception_zh));
                if (isRefresh) {
                    pos--;
                    mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    isRefresh = false;
                }
                break;
            // ------------------上传图片的Handler---------------------
            case 16384:
                // 获取数据成功
                Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
                // Reply to the lock request started in onActivityResult. With code "200" and both
                // AppLockID and text present, the image in the button's tag is uploaded. Every
                // other outcome reaches the "upload failed" toast below, after the server's msg
                // when the code is not "200".
                List<Map<String, Object>> resultList = Resolve.getInstance()
                        .getList(mapXML, "result");
                if (resultList != null && resultList.size() > 0) {
                    if ("200".equals(resultList.get(0).get("code"))) {
                        lockId = getParse()
                                .isNull(resultList.get(0).get("AppLockID"));
                        licenseId = getParse().isNull(
                                resultList.get(0).get("text"));
                        // The break is inside this check, so an empty lock or licence id also
                        // falls through to the failure toast.
                        if (!lockId.equals("") && !licenseId.equals("")) {
                            // 上传文件
                            ArrayList<String> imgPathList = new ArrayList<String>();
                            // The tag holds a File or a String; isNull turns either into the path
                            // handed to the upload thread.
                            imgPathList.add(getParse().isNull(
                                    iv_uploadimg.getTag()));
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("AppLockID", lockId);
                            map.put("LicenseID", licenseId);
                            // The upload reports 16385 on success and 16387 on failure.
                            new PostFileThread("AFU2012/PostFilesTS.aspx?LicenseID="
                                    + licenseId, map, imgPathList,
                                    16385,
                                    16387, -1,
                                    "image/jpeg", handler).start();
                            break;
                        }
                    } else {
                        // The server's own message is shown, and then the generic failure toast as
                        // well.
                        utils.showToast(getApplicationContext(), getParse()
                                .isNull(resultList.get(0).get("msg")));
                    }
                }

                utils.showToast(getApplicationContext(), "图片上传失败");
                break;
            // 上传图片的Handler
            case 16385:
                // Upload result. On "200" with an item, its SFilePath becomes the body {"img":
                // path}, and the message is shown and posted exactly as onClick does for text.
                Map<String, Map<String, Object>> uploadXML = (Map<String, Map<String, Object>>) msg.obj;
                List<Map<String, Object>> uploadResultList = Resolve.getInstance()
                        .getList(uploadXML, "result");
                if (uploadResultList != null && uploadResultList.size() > 0) {
                    if ("200".equals(getParse().isNull(
                            uploadResultList.get(0).get("code")))) {
                        // 成功
                        List<Map<String, Object>> imgItemList = Resolve
                                .getInstance().getList(uploadXML, "item");
                        if (imgItemList != null && imgItemList.size() > 0) {
                            ImagePath = getParse().isNull(
                                    imgItemList.get(0).get("SFilePath"));
                            utils.showToast(getApplicationContext(), "发送图片成功");

                            // Same body layout as in onClick, with the img JSON in place of text.
                            Map<String, String> bd = new HashMap<String, String>();
                            bd.put("token",
                                    getParse().isNull(user.get("token")));
                            JSONObject js = new JSONObject();
                            try {
                                js.put("img", ImagePath);
                            } catch (JSONException e) {
                            }

                            if (messagetype != null
                                    && messagetype.equals("messagetype")) {
                                bd.put("field_5",
                                        getParse().isNull(message.get("sid")));
                                bd.put("field_10", js.toString());
                            } else if (messagetype != null
                                    && messagetype.equals("qunMessage")) {
                                bd.put("gsid",
                                        getParse().isNull(message.get("id")));
                                bd.put("field_2", js.toString());
                            } else {
                                bd.put("field_5", getParse().isNull(
                                        message.get("usersid")));
                                bd.put("field_10", js.toString());
                            }

                            // Local copy with the same per-type keys as in onClick, so the adapter
                            // renders it as an image bubble.
                            Map<String, Object> message = new HashMap<String, Object>();
                            if (messagetype != null
                                    && messagetype.equals("qunMessage")) {
                                message.put("msg", js.toString());
                                message.put("img",
                                        getParse().isNull(user.get("headimg")));
                                message.put(
                                        "createdate",
                                        utils.getTime24("yyyy/MM/dd HH:mm:ss",
                                                Locale.CHINESE));
                                message.put("uname", getParse().isNull(
                                        user.get("nickname")));
                            } else {
                                message.put("content", js.toString());
                                message.put("pic",
                                        getParse().isNull(user.get("headimg")));
                                message.put(
                                        "CreateDate",
                                        utils.getTime24("yyyy/MM/dd HH:mm:ss",
                                                Locale.CHINESE));
                                message.put("name", getParse().isNull(
                                        user.get("nickname")));
                            }
                            message.put("talkfrom",
                                    getParse().isNull(user.get("sid")));
                            message.put(
                                    "talkto",
                                    getParse().isNull(bd.get("field_5")));
                            if (mArrayList == null) {
                                mArrayList = new ArrayList<Map<String, Object>>();
                            }
                            // Appended before posting; a failed post removes it through the 16896
                            // or 16897 branch.
                            mArrayList.add(message);
                            setAdapter(mArrayList);
                            mListView.setSelection(mArrayList.size() - 1);
                            if (messagetype != null
                                    && messagetype.equals("qunMessage")) {
                                new PostDataThread("/AMAPI/PostGroupChatMsg.aspx",
                                        bd, handler,
                                        16896,
                                        16897).start();
                            } else {
                                new PostDataThread("/AMAPI/PostChatSimple.aspx",
                                        bd, handler,
                                        16896,
                                        16897).start();
                            }
                            break;
                        } else {
                            // A "200" reply without an item ends with this toast and sends
                            // nothing.
                            utils.showToast(getApplicationContext(),
                                    "发送失败，图片名不能带有中文");
                            break;
                        }
                    } else {
                        // A non-"200" reply shows the server's msg and sends nothing.
                        utils.showToast(
                                getApplicationContext(),
                                getParse().isNull(uploadResultList.get(0).get("msg")));
                        break;
                    }
                }
                // Reached only when the result list is null or empty.
                utils.showToast(getApplicationContext(), "发送图片失败");
                break;
            case 16387:
                utils.showToast(getApplicationContext(), "发送图片失败");
                break;
            default:
                break;
        }
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.fragmentactivity_message);
        // Reads the conversation and its type from the intent before any view work, since every
        // later override depends on these fields.
        message = (Map<String, Object>) getIntent().getSerializableExtra(
                "message");
        messagetype = getParse().isNull(
                getIntent().getSerializableExtra("messagetype"));
        ismyqun = getParse().isNull(
                getIntent().getSerializableExtra("ismyqun"));
        // The screen width is kept for the picture dialog.
        width = getWindowManager().getDefaultDisplay().getWidth();
        user = ((MyApplication) getApplication()).getUser_2();
        // Avatars use the same placeholder for loading, empty and failed images and are cached in
        // memory and on disk.
        optionsR = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.user_head_loading_img)
                .showImageForEmptyUri(R.drawable.user_head_loading_img)
                .showImageOnFail(R.drawable.user_head_loading_img)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(utils.dp2px(getApplicationContext(), 25))).build();
    }

    @Override
    protected void initView() {
        mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
        edt_content = (EditText) findViewById(R.id.edt_content);
        view = (View) findViewById(R.id.view1);
        // The list starts empty here, so setViewData's non-empty check finds nothing to bind
        // unless something fills it between the two calls.
        mArrayList = new ArrayList<Map<String, Object>>();
        mListView = (PullableListView) findViewById(R.id.content_view);
        mListView.setDividerHeight(0);
        mListView.isLoadMore = false; // 防止自动加载更多
        mRefreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_tishi = (TextView) findViewById(R.id.tv_tishi);
        iv_uploadimg = (LinearLayout) findViewById(R.id.iv_uploadimg);
    }

    @Override
    protected void setViewData() {
        if (messagetype != null && messagetype.equals("messagetype")) {
            mtb_title.setText(getParse().isNull(
                    message.get("title")));
        } else {
            mtb_title.setText(getParse().isNull(
                    message.get("name")));
        }
        // statusBarHeight comes from the base class and gives the title bar room below the status
        // bar.
        mtb_title.setTopHeight(statusBarHeight);
        if (mArrayList != null && mArrayList.size() != 0) {
            setAdapter(mArrayList);
        }
        mRefreshLayout.setOnRefreshListener(this);
        // Only group chats show the right-hand member button; initEvent attaches its listener
        // under the same condition.
        if (messagetype != null && messagetype.equals("qunMessage")) {
            mtb_title.setRightVisibility(View.VISIBLE);
            mtb_title.setRightImage(R.drawable.bt_qunperson);
        }
    }

    @Override
    protected void initEvent() {
        iv_uploadimg.setOnClickListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        tv_submit.setOnClickListener(this);
        tv_submit.setClickable(false);

        // Touching the input makes it focusable again; returning false lets the EditText still
        // handle the touch itself.
        edt_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                edt_content.setFocusable(true);
                edt_content.setFocusableInTouchMode(true);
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

        // Opens the member list with the group id. qunzhu is the user's own sid when ismyqun is
        // "ok", otherwise the conversation's Member value.
        if (messagetype != null && messagetype.equals("qunMessage")) {
            mtb_title.setRightImageOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 群成员
                    Intent intent = new Intent(getApplicationContext(),
                            QunPersonFragmentActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("qunID",
                            (Serializable) message.get("id"));
                    // 先判断这个群是我的群还是进入的群
                    if (ismyqun != null && ismyqun.equals("ok")) {
                        bundle.putSerializable(
                                "qunzhu",
                                getParse().isNull(
                                        user.get("sid")));
                    } else {
                        bundle.putSerializable("qunzhu", (Serializable) message.get("Member"));
                    }
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            });
        }

        // Starting a touch-scroll hides the keyboard and clears the unread counter and banner.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        utils.setKeyBoardGone(getApplicationContext(),
                                edt_content);
                        msnum = 0;
                        tv_tishi.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        // On each global layout the keyboard height is estimated as the root view height minus the
        // bottom of the visible frame, and the spacer view is resized to it. For example, a root
        // of 1920 with the visible frame ending at 1100 gives a spacer of 820.
        ViewTreeObserver vto = getWindow().getDecorView()
                .getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int screenHeight = getWindow().getDecorView().getRootView()
                        .getHeight();
                int heightDifference = 0;
                // When statusBarHeight is not positive the difference stays 0 and the spacer
                // collapses.
                if (statusBarHeight > 0) {
                    heightDifference = screenHeight - (r.bottom);
                    Log.d("Keyboard Size", "Size: " + heightDifference);
                }
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // 高度不变时不再设置，否则每次布局都重新请求布局，永不停止
                if (lp.height != heightDifference) {
                    lp.height = heightDifference;
                    view.setLayoutParams(lp);
                }
            }
        });

        ViewTreeObserver listViewVTO = mListView.getViewTreeObserver();
        // Records the list's measured height before each draw; returning true lets the draw go
        // ahead.
        listViewVTO.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int height = mListView.getMeasuredHeight();
                if (height < listViewHeight) {
                }
                listViewHeight = height;
                return true;
            }
        });

        edt_content.addTextChangedListener(contentWatcher);
    }

    @Override
    protected void getData() {
        // Template for one-on-one history; %d is filled with the page number in startThread.
        URL = "/AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=chats_byOneOnOne";
        startThread();
        // Removing first ensures a repeated getData leaves a single poll chain, the first poll
        // running 5 seconds after the first page is requested.
        pollHandler.removeCallbacks(runnable);
        pollHandler.postDelayed(runnable, 5000);
    }

    private void startThread() {
        String url = "";
        // Each branch increments pos exactly once inside String.format. For example, pos 0 yields
        // pos=1&psize=16 followed by "<own sid>:<partner sid>"; a group URL adds the group id,
        // "_USID" and the user's sid instead.
        if (messagetype != null && messagetype.equals("messagetype")) {
            url = String.format(URL, ++pos)
                    + getParse().isNull(user.get("sid")) + ":"
                    + getParse().isNull(message.get("sid"));
        } else if (messagetype != null && messagetype.equals("qunMessage")) {
            // 群聊消息
            url = String
                    .format("/AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=gchat_byGID",
                            ++pos)
                    + getParse().isNull(message.get("id"))
                    + "_USID"
                    + getParse().isNull(user.get("sid"));
        } else {
            // 普通消息
            url = String.format(URL, ++pos)
                    + getParse().isNull(user.get("sid")) + ":"
                    + getParse().isNull(message.get("usersid"));
        }

        // Only one fetch runs at a time. The polling runnable also stores its thread here, so a
        // poll still in flight makes a pull-to-refresh show the loading toast, give the page
        // number back and end the gesture without fetching.
        if (!isAlive(getDataThread)) {
            // Page data reaches the handler as 32768 through MyOnUpdatData; errors come back as
            // 39321 or 39320.
            getDataThread = new GetDataThread(getApplicationContext(), url,
                    handler, -1, 39321,
                    39320, new MyOnUpdatData());
            getDataThread.start();
        } else {
            // The increment above is undone because no request was made.
            pos--;
            utils.showToast(getApplicationContext(), getString(R.string.loading_));
            if (isRefresh) {
                mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                isRefresh = false;
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Setting the flag before startThread lets every completion path, including the busy case,
        // finish the gesture.
        isRefresh = true;
        startThread();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the same slide-out as the title bar's left button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressWarnings("unchecked")
    private void setAdapter(ArrayList<Map<String, Object>> list) {
        // The adapter is built on first use; after that the same list is handed to setData. The
        // inherited imageLoader and options are used for image messages.
        if (mListView.getAdapter() == null) {
            if (mAdapter == null) {
                mAdapter = new PlvDesignerAdapter(list, getApplicationContext(),
                        imageLoader, options);
            } else {
                mAdapter.setData(list);
            }
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setData(list);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending poll so no further requests are scheduled after the screen closes.
        pollHandler.removeCallbacks(runnable);
    }

    /**
     * Turns a fetched page into a 32768 message; cached and network data take the same path.
     */
    class MyOnUpdatData implements GetDataThread.OnUpdateData {

        @Override
        public void updateNetworkData(
                final Map<String, Map<String, Object>> mapXML) {
            List<Map<String, Object>> itemList = Resolve.getInstance().getList(
                    mapXML, "item");
            ArrayList<Map<String, Object>> newitemList = new ArrayList<Map<String, Object>>();

            // Copies the items in reverse order, so the page is prepended in the order it is
            // reversed to.
            for (int i = itemList.size() - 1; i >= 0; i--) {
                newitemList.add(itemList.get(i));
            }

            // Sent through handler so that mArrayList is changed in handlerMessage rather than by
            // this callback directly.
            Message msg = new Message();
            msg.what = 32768;
            msg.obj = newitemList;
            handler.sendMessage(msg);
        }

        @Override
        public void updateCacheData(Map<String, Map<String, Object>> mapXML) {
            updateNetworkData(mapXML);
        }
    }

    /**
     * A single row layout serves both sides of the conversation; each bind toggles which avatar
     * and which content view is visible.
     */
    class PlvDesignerAdapter extends MyBaseAdapter {
        public PlvDesignerAdapter(ArrayList<Map<String, Object>> list,
                                  Context context, ImageLoader imageLoader, DisplayImageOptions options) {
            super(list, context, imageLoader, options);
        }

        @Override
        public View getView(final int position, View layout, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through a ViewHolder, so initView has to set each visibility and
            // gravity on every bind.
            if (layout == null) {
                layout = inflater.inflate(R.layout.item_message_my, null);
                holder = new ViewHolder();
                holder.img_other = (ImageView) layout
                        .findViewById(R.id.img_other);
                holder.img_my = (ImageView) layout.findViewById(R.id.img_my);
                holder.tv_time = (TextView) layout.findViewById(R.id.tv_time);
                holder.tv_content = (TextView) layout
                        .findViewById(R.id.tv_content);
                holder.tv_name = (TextView) layout.findViewById(R.id.tv_name);
                holder.ll_content = (LinearLayout) layout
                        .findViewById(R.id.ll_content);
                holder.iv_imgload = (ImageView) layout
                        .findViewById(R.id.iv_imgload);

                layout.setTag(holder);
            } else {
                holder = (ViewHolder) layout.getTag();
            }
            // Binding runs on every getView, new or recycled.
            initView(position, holder);
            return layout;
        }

        private void initView(final int position, final ViewHolder holder) {
            // talkfrom decides the side: a match with the user's sid draws on the right.
            String mysid = getParse().isNull(
                    list.get(position).get("talkfrom"));
            String imgurl = "";
            if (messagetype != null && messagetype.equals("qunMessage")) {
                imgurl = getString(R.string.ip)
                        + getParse().isNull(list.get(position).get("img"));
            } else {
                imgurl = getString(R.string.ip)
                        + getParse().isNull(list.get(position).get("pic"));
            }

            String str = "";
            if (messagetype != null && messagetype.equals("qunMessage")) {
                str = getParse().isNull(list.get(position).get("msg"));
            } else {
                str = getParse().isNull(list.get(position).get("content"));
            }
            // The body is a JSON string holding either "text" or "img".
            JSONObject js = null;
            String content = null;
            String image = null;
            // getString throws when the key is absent, so a body like {"img":"/a.jpg"} fails on
            // "text" and the catch reads "img". A body that is not JSON, or has neither key,
            // leaves both values null.
            try {
                js = new JSONObject(str);
                content = js.getString("text");
                if (content == null) {
                    image = js.getString("img");
                }
            } catch (JSONException e) {
                try {
                    js = new JSONObject(str);
                    image = js.getString("img");
                } catch (JSONException e1) {
                    content = null;
                    image = null;
                }
            }

            // Own messages get the right-hand avatar, the chatto background and right gravity;
            // others get the left-hand versions and chatfrom.
            if (getParse().isNull(user.get("sid")).equals(mysid)) {
                holder.img_my.setVisibility(View.VISIBLE);
                holder.img_other.setVisibility(View.GONE);
                // Image messages hide the text view and load the picture from the R.string.ip
                // prefix plus the stored path.
                if (image != null) {
                    holder.tv_content.setVisibility(View.GONE);
                    holder.iv_imgload.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(MyApplication.context.getString(R.string.ip) + image,
                            holder.iv_imgload, options);
                } else {
                    holder.tv_content.setVisibility(View.VISIBLE);
                    holder.iv_imgload.setVisibility(View.GONE);
                    holder.tv_content.setBackgroundResource(R.drawable.chatto_bg);
                    holder.tv_name.setGravity(Gravity.RIGHT);
                }
                imageLoader.displayImage(imgurl, holder.img_my, optionsR,
                        animateFirstListener);
                holder.ll_content.setGravity(Gravity.RIGHT);
            } else {
                holder.img_my.setVisibility(View.GONE);
                holder.img_other.setVisibility(View.VISIBLE);
                if (image != null) {
                    holder.tv_content.setVisibility(View.GONE);
                    holder.iv_imgload.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(MyApplication.context.getString(R.string.ip) + image,
                            holder.iv_imgload, options);
                } else {
                    holder.tv_content.setVisibility(View.VISIBLE);
                    holder.iv_imgload.setVisibility(View.GONE);
                    holder.tv_content
                            .setBackgroundResource(R.drawable.chatfrom_bg);
                    holder.tv_name.setGravity(Gravity.LEFT);
                }
                imageLoader.displayImage(imgurl, holder.img_other, optionsR,
                        animateFirstListener);
                holder.ll_content.setGravity(Gravity.LEFT);
            }

            // Group rows show the sender's uname and use createdate; one-on-one rows hide the name
            // and use CreateDate.
            if (messagetype != null && messagetype.equals("qunMessage")) {
                if (image == null) {
                    holder.tv_content.setText(content);
                    holder.tv_name.setVisibility(View.VISIBLE);
                    holder.tv_name.setText(getParse().isNull(list.get(position).get("uname")));
                }
                holder.tv_time.setText(getParse().isNull(list.get(position).get(
                        "createdate")));
            } else {
                if (image == null) {
                    holder.tv_content.setText(content);
                    holder.tv_name.setVisibility(View.GONE);
                }
                holder.tv_time.setText(getParse().isNull(list.get(position)
                        .get("CreateDate")));
            }

            // Tapping an image parses the body again and opens ShowImageActivity with the full
            // URL.
            holder.iv_imgload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = "";
                    if (messagetype != null && messagetype.equals("qunMessage")) {
                        str = getParse().isNull(list.get(position).get("msg"));
                    } else {
                        str = getParse().isNull(
                                list.get(position).get("content"));
                    }
                    JSONObject js = null;
                    String image = null;
                    try {
                        js = new JSONObject(str);
                        image = js.getString("img");
                    } catch (JSONException e) {
                    }

                    String url = MessageFragmentActivity.this.getString(R.string.ip) + image;

                    Intent intent = new Intent(getApplicationContext(), ShowImageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("url", url);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        /**
         * Caches the row's views so a recycled row avoids repeated findViewById calls.
         */
        class ViewHolder {
            ImageView img_other;
            ImageView img_my;
            TextView tv_time;
            TextView tv_content;
            TextView tv_name;
            LinearLayout ll_content;
            ImageView iv_imgload;
        }
    }

    // ------------------------------------------------回调成功后执行-------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent data) {
        // Request 4 is the camera, whose photo path was stored in MyApplication.fileUri by
        // startXiangJi before it launched the camera intent.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4
                && resultCode == RESULT_OK && MyApplication.fileUri != null) {
            // 如果是拍照成功
            BitmapFactory.Options op1 = new BitmapFactory.Options();
            // Decodes at 1/16 scale only to check that the file holds an image; a null bitmap ends
            // the method.
            op1.inSampleSize = 16;
            Bitmap bm1 = BitmapFactory.decodeFile(
                    MyApplication.fileUri.getPath(), op1);
            if (bm1 == null) {
                return;
            }
            // The File goes into the button's tag for the 16384 branch to upload.
            if (iv_uploadimg != null) {
                iv_uploadimg.setTag(MyApplication.fileUri);
                utils.showToast(getApplicationContext(),
                        "拍照图片可能较大，发送稍有延迟~");
                // The first step of sending an image: this request's 16384 reply supplies the lock
                // and licence ids the upload needs.
                new GetDataThread(
                        getApplicationContext(),
                        "AFU2012/PostFilesTS.aspx?DeviceToken="
                                + utils.getDeviceId(getApplicationContext())
                                + "&AppName=1", handler,
                        16384,
                        39321,
                        39320, false).start();
            }
        }

        // Request 5 is the gallery; only the first selected entry's imagePath is used, in line
        // with maxImg.
        if (requestCode == 5
                && resultCode == RESULT_OK) {
            // 如果是图片选择成功
            ArrayList<Map<String, Object>> photoList = (ArrayList<Map<String, Object>>) data
                    .getSerializableExtra("selectedList");
            if (photoList != null && photoList.size() > 0
                    && iv_uploadimg != null) {
                // The path string is stored in the tag, then the same lock request as for the
                // camera starts.
                iv_uploadimg.setTag(getParse().isNull(
                        photoList.get(0).get("imagePath")));
                new GetDataThread(
                        getApplicationContext(),
                        "AFU2012/PostFilesTS.aspx?DeviceToken="
                                + utils.getDeviceId(getApplicationContext())
                                + "&AppName=1", handler,
                        16384,
                        39321,
                        39320, false).start();
            }
        }
    }

    private void showDialog(int requestCodeXiangJi, int requestCodeXiangCe,
                            ArrayList<Map<String, Object>> photoList) {
        // A screen-wide dialog that slides up from the bottom and can be cancelled.
        AddImageDialog dialog = new AddImageDialog(this, R.style.Theme_dialog,
                width, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(true);
        dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setOnDialogClickListener(new MyOnDialogClickListener(
                requestCodeXiangJi, requestCodeXiangCe, photoList));
        dialog.show();
    }

    /** 对话框里的按钮 点击监听器 */
    class MyOnDialogClickListener implements AddImageDialog.OnDialogClickListener {
        /**
         * Holds the request codes and preselected list for the dialog's buttons.
         */
        private int requestCodeXiangJi;
        private int requestCodeXiangCe;
        private ArrayList<Map<String, Object>> photoList;

        public MyOnDialogClickListener(int requestCodeXiangJi,
                                       int requestCodeXiangCe, ArrayList<Map<String, Object>> photoList) {
            this.requestCodeXiangJi = requestCodeXiangJi;
            this.requestCodeXiangCe = requestCodeXiangCe;
            this.photoList = photoList;
        }

        @Override
        public void dialogClick(Dialog dialog, View v) {
            switch (v.getId()) {
                // -----Dialog里选择图片的点击事件-------
                case R.id.tv_in_the_to_xiangce: // 进入到相册界面
                    dialog.dismiss();
                    // The gallery screen gets the current selection and a limit of maxImg, which
                    // is 1.
                    Intent in2 = new Intent(getApplicationContext(), AddImgFragmentActivity01.class);
                    in2.putExtra("selectedList", photoList);
                    in2.putExtra("maxImg", maxImg);
                    startActivityForResult(in2, requestCodeXiangCe);
                    overridePendingTransition(R.anim.up_in, R.anim.down_out);
                    break;
                // The camera path is taken in startXiangJi with the camera request code.
                case R.id.tv_in_the_to_xiangji: // 开启相机
                    dialog.dismiss();
                    startXiangJi(requestCodeXiangJi);
                    break;
                case R.id.tv_cancel: // 取消
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    /** 进入到本地相机 */
    private void startXiangJi(int requestCode) {
        // Needs mounted external storage; otherwise only a toast is shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 开启本地相机
            MyApplication.fileUri = null;
            // Creates the TALRANIX_images folder under external storage when it is missing.
            MyApplication.fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/TALRANIX_images");

            if (!MyApplication.fileUri.exists()) {
                MyApplication.fileUri.mkdirs();
            }

            // A timestamped .jpeg name; the File stays in MyApplication.fileUri so
            // onActivityResult can find the photo once the camera returns.
            MyApplication.fileUri = new File(MyApplication.fileUri.getPath() + "/" + System.currentTimeMillis() + ".jpeg");
            Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full-size photo to that file.
            in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MyApplication.fileUri));
            startActivityForResult(in, requestCode);
        } else {
            utils.showToast(getApplicationContext(), "该设备不支持");
        }
    }
}
