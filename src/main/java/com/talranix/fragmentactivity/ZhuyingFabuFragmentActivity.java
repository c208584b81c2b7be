/*
 * Lets a user publish a new product or edit an existing one, with a name, a price range, a
 * description and one image. In edit mode, getData fills the form from the product map passed in
 * the launching Intent. Picking an image from the camera or the album stores its path as the tag
 * of iv_imgload. Submitting runs a chain of background threads whose results come back to
 * handlerMessage: fetch upload credentials, upload the file, then post the product. An edit that
 * picks no new image skips straight to the product post and reuses the old image path. The shared
 * ProgressDialog pd stays up across the chain and is dismissed when a step ends it.
 */
package com.talranix.fragmentactivity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnClickListenerDialog;
import com.talranix.dialog.AddImageDialog;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.thread.PostFileThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ZhuyingFabuFragmentActivity extends MyBaseFragmentActivity implements
        OnClickListenerDialog {

    private MyTitleBar mtb_title; // 标题栏
    private EditText edt_name; // 产品名称
    private EditText edt_lowprice; // 最小价格
    private EditText edt_highprice; // 最大价格
    private EditText edt_content; // 产品描述
    private ImageView iv_imgload; // 拍照&上传
    private TextView tv_submit; // 提交按钮
    private int width; // 手机屏幕宽度
    /**
     * Set from the credential response, then sent as LicenseID in both the upload URL and its form
     * fields.
     */
    private String licenseId; // 上传图片参数
    /**
     * Set from the credential response and sent as AppLockID with the file upload.
     */
    private String lockId; // 上传图片参数
    /**
     * Server path of the uploaded image, read from the upload response and posted as field_3.
     */
    private String ImagePath; // 上传图片参数
    /**
     * Passed to the album picker as "maxImg", so only one image is selected.
     */
    private final int maxImg = 1; // 最大上传图片张数

    /**
     * Only its "token" entry is read; it is posted with every product request.
     */
    private Map<String, Object> user;
    /**
     * Created once in init and reused for every request, so each submit dismisses a showing dialog
     * before setting a new message.
     */
    private ProgressDialog pd;
    // 判断点击是都是编辑按钮
    private String isbianji;
    /**
     * The product being edited, with keys title, pricemin, pricemax, desc, img and id. Only read
     * in edit mode.
     */
    private Map<String, Object> zhuying;

    @Override
    protected boolean isToken() {
        return true;
    }

    @Override
    protected boolean isUserMapNull() {
        return false;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.fragmentactivity_yewufabu);
        user = ((MyApplication) getApplication()).getUser_2();
        // Full screen width, later used as the width of the bottom image-source dialog.
        width = getWindowManager().getDefaultDisplay().getWidth();
        pd = new ProgressDialog(this);
        // 判断点击是都是编辑按钮
        isbianji = (String) getIntent().getSerializableExtra("isbianji");
        // Unchecked cast: the extra must be a serializable Map, or this throws ClassCastException.
        zhuying = (Map<String, Object>) getIntent().getSerializableExtra(
                "zhuying");
    }

    @Override
    protected void initView() {
        mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
        edt_name = (EditText) findViewById(R.id.edt_name);
        edt_lowprice = (EditText) findViewById(R.id.edt_lowprice);
        edt_highprice = (EditText) findViewById(R.id.edt_highprice);
        edt_content = (EditText) findViewById(R.id.edt_content);
        iv_imgload = (ImageView) findViewById(R.id.iv_imgload);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
    }

    @Override
    protected void setViewData() {
        mtb_title.setText(getString(R.string.zhuyingfabu_zh));
        mtb_title.setTopHeight(statusBarHeight);

        // Makes all four inputs focusable by touch and by key.
        edt_name.setFocusable(true);
        edt_name.setFocusableInTouchMode(true);
        edt_lowprice.setFocusable(true);
        edt_lowprice.setFocusableInTouchMode(true);
        edt_highprice.setFocusable(true);
        edt_highprice.setFocusableInTouchMode(true);
        edt_content.setFocusable(true);
        edt_content.setFocusableInTouchMode(true);
    }

    @Override
    protected void initEvent() {
        // 标题栏点击事件
        mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });
        // 点击图片上传
        iv_imgload.setOnClickListener(this);
        // 提交按钮
        tv_submit.setOnClickListener(this);
    }

    @Override
    protected void getData() {
        // Prefills the form only in edit mode with a non-empty product map; otherwise the form
        // starts empty.
        if (isbianji != null && isbianji.equals("isbianji") && zhuying != null
                && zhuying.size() > 0) {
            edt_name.setText(getParse().isNull(zhuying.get("title")));
            String pricestrlow = getParse().isNull(zhuying.get("pricemin"));
            // Drops the last four characters of the stored price, so "25.500" (length 6) becomes
            // substring(0, 2) = "25".
            String newpricestrlow = pricestrlow.substring(0,
                    pricestrlow.length() - 4);
            edt_lowprice.setText(newpricestrlow);
            String pricestrhigh = getParse().isNull(zhuying.get("pricemax"));
            String newpricestrhigh = pricestrhigh.substring(0,
                    pricestrhigh.length() - 4);
            edt_highprice.setText(newpricestrhigh);
            edt_content.setText(getParse().isNull(zhuying.get("desc")));
            // Shows the existing image from the server, but does not set the tag. An edit that
            // picks no new image therefore leaves the tag empty, and onClick takes the direct edit
            // path.
            imageLoader.displayImage(
                    MyApplication.context.getString(R.string.ip)
                            + getParse().isNull(zhuying.get("img")),
                    iv_imgload, options);
        }
    }

    @Override
    protected void handlerMessage(Message msg) {
        // Every message ends at pd.dismiss() below (a failed request as 39321 or 39320 too) unless
        // a case returns early. Only a started file upload or publish returns early.
        switch (msg.what) {
            // 获取上传图片url成功
            case 16384:
                // Step 2 of the chain: the credential response. The first "result" entry must
                // carry code "200" and non-empty AppLockID and text values.
                Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> resultList = Resolve
                        .getInstance().getList(mapXML, "result");
                if (resultList != null && resultList.size() > 0) {
                    if ("200".equals(resultList.get(0).get("code"))) {
                        lockId = getParse().isNull(
                                resultList.get(0).get("AppLockID"));
                        licenseId = getParse().isNull(
                                resultList.get(0).get("text"));
                        if (!lockId.equals("") && !licenseId.equals("")) {
                            ArrayList<String> imgPathList = new ArrayList<String>();
                            imgPathList.add(getParse().isNull(
                                    iv_imgload.getTag()));
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("AppLockID", lockId);
                            map.put("LicenseID", licenseId);
                            // Step 3: uploads the tagged image as image/jpeg. Success comes back
                            // as 16385 and failure as 16387.
                            new PostFileThread(
                                    "AFU2012/PostFilesTS.aspx?LicenseID="
                                            + licenseId, map, imgPathList,
                                    16385,
                                    16387,
                                    -1,
                                    "image/jpeg", handler).start();
                            // 上传进行中，保留进度框
                            return;
                        }
                    } else {
                        // A non-200 code shows the server message, then also falls through to the
                        // generic failure toast below.
                        utils.showToast(getApplicationContext(),
                                getParse().isNull(resultList.get(0).get("msg")));
                    }
                }
                // Reached on a missing result list, a non-200 code, or empty credentials.
                utils.showToast(getApplicationContext(), "图片上传失败");
                break;
            // 上传图片成功
            case 16385:
                // Step 4: the upload result. The uploaded file's path comes from the first "item"
                // entry's SFilePath.
                Map<String, Map<String, Object>> uploadMapXML = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> uploadResultList = Resolve
                        .getInstance().getList(uploadMapXML, "result");
                if (uploadResultList != null && uploadResultList.size() > 0) {
                    if ("200".equals(getParse().isNull(
                            uploadResultList.get(0).get("code")))) {
                        ArrayList<Map<String, Object>> itemList = Resolve
                                .getInstance().getList(uploadMapXML, "item");
                        if (itemList != null && itemList.size() > 0) {
                            ImagePath = getParse().isNull(
                                    itemList.get(0).get("SFilePath"));
                            // 提交产品信息
                            if (!ImagePath.equals("")) {

                                // Builds the product post. Edit mode adds opt=edit and the product
                                // id as ReId, while add mode sends opt=add. The field_1, 3, 6, 7
                                // and 8 values are the name, the uploaded image path, the low
                                // price, the high price and the description.
                                Map<String, String> bd = new HashMap<String, String>();
                                if (isbianji != null
                                        && isbianji.equals("isbianji")) {
                                    bd.put("opt", "edit");
                                    bd.put("ReId",
                                            getParse().isNull(zhuying.get("id")));
                                } else {
                                    bd.put("opt", "add");
                                }
                                bd.put("token",
                                        getParse().isNull(user.get("token")));
                                bd.put("field_1",
                                        getParse().isNull(edt_name.getText()));
                                bd.put("field_3", ImagePath);
                                bd.put("field_6",
                                        getParse().isNull(
                                                edt_lowprice.getText()));
                                bd.put("field_7",
                                        getParse().isNull(
                                                edt_highprice.getText()));
                                bd.put("field_8",
                                        getParse().isNull(edt_content.getText()));
                                // Step 5: the publish result comes back as 16896. The early return
                                // keeps pd showing.
                                new PostDataThread("/AMAPI/OptProduct.aspx", bd,
                                        handler,
                                        16896,
                                        39321).start();
                                return;
                            }
                        }
                        // A "200" response without an item or with an empty SFilePath ends here
                        // without a toast, and only dismisses pd.
                        break;
                    } else {
                        utils.showToast(getApplicationContext(),
                                getParse().isNull(uploadResultList.get(0).get("msg")));
                        break;
                    }
                }
                utils.showToast(getApplicationContext(), "批量上传图片失败!");
                break;
            // 上传图片出错
            case 16387:
                utils.showToast(getApplicationContext(), "图片上传失败");
                break;
            // 提交产品信息结果
            case 16896:
                // The final publish result. Code "200" returns RESULT_OK to the caller and closes
                // the screen. Otherwise it shows the server message, or a generic failure when no
                // result is present.
                Map<String, Map<String, Object>> publishMapXML = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> publishResultList = Resolve
                        .getInstance().getList(publishMapXML, "result");
                if (publishResultList != null && publishResultList.size() > 0) {
                    if ("200".equals(publishResultList.get(0).get("code"))) {
                        utils.showToast(getApplicationContext(), "发布成功！");
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(R.anim.left_in,
                                R.anim.right_out);
                        // Breaking still reaches pd.dismiss below, so the dialog is closed before
                        // the activity goes away.
                        break;
                    } else {
                        utils.showToast(getApplicationContext(),
                                getParse().isNull(publishResultList.get(0).get("msg")));
                    }
                } else {
                    utils.showToast(getApplicationContext(), "发布失败！");
                }
                break;

        }
        pd.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 提交
            case R.id.tv_submit:
                // isPost shows its own toast on invalid input, so a failed check just does nothing
                // further.
                if (isPost()) {
                    // An edit with no newly picked image posts the product directly and sends the
                    // existing image path from zhuying as field_3. No upload is needed.
                    if (getParse().isNull(iv_imgload.getTag()).equals("")
                            && isbianji != null && isbianji.equals("isbianji")) {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                        pd.setMessage("更改信息中...");
                        pd.setCancelable(false);
                        pd.show();

                        // 提交产品信息
                        Map<String, String> bd = new HashMap<String, String>();
                        bd.put("opt", "edit");
                        bd.put("token", getParse().isNull(user.get("token")));
                        bd.put("ReId", getParse().isNull(zhuying.get("id")));
                        bd.put("field_1", getParse().isNull(edt_name.getText()));
                        bd.put("field_3", getParse().isNull(zhuying.get("img")));
                        bd.put("field_6",
                                getParse().isNull(edt_lowprice.getText()));
                        bd.put("field_7",
                                getParse().isNull(edt_highprice.getText()));
                        bd.put("field_8",
                                getParse().isNull(edt_content.getText()));
                        // The result arrives as 16896 in handlerMessage, the same as the last step
                        // of the upload path.
                        new PostDataThread("/AMAPI/OptProduct.aspx", bd,
                                handler, 16896,
                                39321).start();
                    } else {
                        // 没有选择图片
                        if (getParse().isNull(iv_imgload.getTag()).equals("")) {
                            utils.showToast(getApplicationContext(), "请选择一张图片");
                        }
                        else{
                            if (pd.isShowing()) {
                                pd.dismiss();
                            }
                            pd.setMessage("提交图片中...");
                            pd.setCancelable(false);
                            pd.show();
                            // 1.获取上传地址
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
                break;
            // 点击图片上传
            case R.id.iv_imgload:
                // The image first plays a scale animation. The source dialog opens only when it
                // ends, so the two never overlap.
                animation = AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.my_scale_10_8);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        iv_imgload.clearAnimation();
                        // Request codes 4 (camera) and 5 (album) must match the checks in
                        // onActivityResult. No preselected photos are passed.
                        showDialog(4,
                                5, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                iv_imgload.startAnimation(animation);
                break;
            default:
                break;
        }
    }

    /**
     * 显示弹出框
     */
    private void showDialog(int requestCodeXiangJi, int requestCodeXiangCe,
                            ArrayList<Map<String, Object>> photoList) {
        // A full-width dialog anchored to the screen bottom, whose clicks go to
        // MyOnDialogClickListener.
        AddImageDialog dialog = new AddImageDialog(this, R.style.Theme_dialog,
                width, LayoutParams.MATCH_PARENT);
        dialog.setCancelable(true);
        dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setOnDialogClickListener(new MyOnDialogClickListener(
                requestCodeXiangJi, requestCodeXiangCe, photoList));
        dialog.show();
    }

    /**
     * 调用相机
     *
     * @param requestCode
     */
    private void startXiangJi(int requestCode) {
        // The camera writes to external storage, so this needs mounted storage; otherwise only a
        // toast is shown.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            MyApplication.fileUri = null;
            MyApplication.fileUri = new File(Environment
                    .getExternalStorageDirectory().getPath() + "/TALRANIX_images");
            if (!MyApplication.fileUri.exists()) {
                // Creates the image folder on first use.
                MyApplication.fileUri.mkdirs();
            }
            // A millisecond timestamp gives each shot its own file, for example
            // TALRANIX_images/<millis>.jpeg. The path is kept in MyApplication.fileUri so that
            // onActivityResult can read it back.
            MyApplication.fileUri = new File(MyApplication.fileUri.getPath()
                    + "/" + System.currentTimeMillis() + ".jpeg");
            Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera saves the full image to this file instead of returning a thumbnail in the
            // result Intent.
            in.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(MyApplication.fileUri));
            startActivityForResult(in, requestCode);
        } else {
            utils.showToast(getApplicationContext(), "该设备不支持");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 相机
        if (requestCode == 4
                && resultCode == RESULT_OK) {
            if (MyApplication.fileUri != null) {
                BitmapFactory.Options op = new BitmapFactory.Options();
                // Decodes at 1/16 of the width and height, only to check that the file is a
                // readable image. On failure the tag is left unchanged.
                op.inSampleSize = 16;
                Bitmap bm = BitmapFactory.decodeFile(
                        MyApplication.fileUri.getPath(), op);
                if (bm == null) {
                    return;
                }
                if (iv_imgload != null) {
                    // The tag holds the File itself. Submit later reads it back through
                    // getParse().isNull as the upload path.
                    iv_imgload.setTag(MyApplication.fileUri);
                    imageLoader.displayImage(
                            "file://" + getParse().isNull(iv_imgload.getTag()),
                            iv_imgload, options);
                }
            }
        }
        // 相册
        else if (requestCode == 5
                && resultCode == RESULT_OK) {
            ArrayList<Map<String, Object>> photoList = (ArrayList<Map<String, Object>>) data
                    .getSerializableExtra("selectedList");
            if (photoList != null && photoList.size() > 0) {
                if (iv_imgload != null) {
                    iv_imgload.setTag(getParse().isNull(
                            photoList.get(0).get("imagePath")));
                    imageLoader.displayImage(
                            "file://" + getParse().isNull(iv_imgload.getTag()),
                            iv_imgload, options);
                }
            }
        }
    }

    @Override
    public void determine() {
    }

    @Override
    public void cancel() {
    }

    /**
     * 是否可以提交数据
     */
    private boolean isPost() {
        // Checks run in order, and only the first failure's message is shown.
        boolean canPost = false;
        if (edt_name.getText() == null || edt_name.getText().toString().length() == 0) {
            utils.showToast(getApplicationContext(), "请输入产品名称");
        } else if (edt_lowprice.getText() == null || edt_lowprice.getText().toString().length() == 0) {
            utils.showToast(getApplicationContext(), "请输入正确价格范围");
        } else if (edt_highprice.getText() == null || edt_highprice.getText().toString().length() == 0) {
            utils.showToast(getApplicationContext(), "请输入正确价格范围");
        } else if (getParse().parseInt(edt_lowprice.getText()) >= getParse().parseInt(edt_highprice.getText())) {
            utils.showToast(getApplicationContext(), "最大值应该大于最小值");
        } else if (edt_content.getText() == null || edt_content.getText().toString().length() == 0) {
            utils.showToast(getApplicationContext(), "请输入描述");
        } else {
            canPost = true;
        }
        return canPost;
    }

    /**
     * 自定义类------------弹出框点击事件
     */
    class MyOnDialogClickListener implements AddImageDialog.OnDialogClickListener {

        private int requestCodeXiangJi;
        private int requestCodeXiangCe;
        private ArrayList<Map<String, Object>> photoList;

        public MyOnDialogClickListener(int requestCodeXiangJi,
                                       int requestCodeXiangCe,
                                       ArrayList<Map<String, Object>> photoList) {
            this.requestCodeXiangJi = requestCodeXiangJi;
            this.requestCodeXiangCe = requestCodeXiangCe;
            this.photoList = photoList;
        }

        @Override
        public void dialogClick(Dialog dialog, View v) {
            switch (v.getId()) {
                // 点击打开相机
                case R.id.tv_in_the_to_xiangji:
                    dialog.dismiss();
                    // The dialog is dismissed before either picker opens, so it does not stay
                    // behind the launched screen.
                    startXiangJi(requestCodeXiangJi);
                    break;
                // 点击打开相册
                case R.id.tv_in_the_to_xiangce:
                    dialog.dismiss();
                    Intent in = new Intent(getApplicationContext(),
                            AddImgFragmentActivity01.class);
                    // Hands the current selection and the one-image limit to the album picker. Its
                    // result arrives under requestCodeXiangCe.
                    in.putExtra("selectedList", photoList);
                    in.putExtra("maxImg", maxImg);
                    startActivityForResult(in, requestCodeXiangCe);
                    overridePendingTransition(R.anim.up_in, R.anim.down_out);
                    break;
                // 点击取消
                case R.id.tv_cancel:
                    dialog.dismiss();
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen with the same transition as the title-bar arrow, and the
        // event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回上一个页面
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
