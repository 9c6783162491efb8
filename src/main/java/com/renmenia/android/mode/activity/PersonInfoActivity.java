/*
 * Shows and edits the signed-in user's profile (name, birthday, sex, address, avatar) together
 * with period settings (start date, period length, cycle length). The single button btnEt switches
 * between view and edit mode through its label; isEdit reads that label, and the row click
 * handlers open their pickers only in edit mode. Leaving edit mode copies the fields into the
 * shared UserInfo and calls changeInfo, which first posts the stored period start date and then
 * PUTs the profile, closing the screen on success. The avatar flow goes from the popup, through
 * onClick, to onActivityResult, which saves the image and stores its path under the headPath
 * preference key that onResume reads back. Period values are kept in SettingShareData under
 * "ycsdate", "cqday" and "cqzq".
 */
package com.renmenia.android.mode.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.JsonBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.renmenia.android.MyApplication;
import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.mode.data.UserInfo;
import com.renmenia.android.mode.interfaces.WellCallBack;
import com.renmenia.android.mode.net.response.CommonResponse;
import com.renmenia.android.utils.ImageTools;
import com.renmenia.android.utils.ImageUtils;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.SettingShareData;
import com.renmenia.android.utils.SystemUtils;
import com.renmenia.android.view.DateSelectView;
import com.renmenia.android.view.OnceSelect;
import com.renmenia.android.view.RoundImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 修改个人信息
 */
@EActivity(R.layout.activity_personnal_info)
public class PersonInfoActivity extends BaseActivity implements
        OnClickListener {

    /**
     * Divisor for the camera photo's width and height, so a 4000x3000 capture is stored as
     * 800x600.
     */
    private static final int SCALE = 5;
    /**
     * Assigned in initAfterViews before initUploadPop inflates the popup with it; null until then.
     */
    LayoutInflater inflater = null;
    @ViewById
    LinearLayout llPersonInfo;
    @ViewById
    TextView tvMyTitle;
    @ViewById
    ImageView zqValueTv, ycValue;
    @ViewById
    ImageView cqValueTv;
    @ViewById
    RoundImageView ivUserHeadView;
    @ViewById
    EditText personNameEt, addressEt;
    @ViewById
    TextView tvPersonAge, tvPersonSex, tvPersonAddress, ycDateTv,
            cqDaysTv, cqZqTv;
    @ViewById
    ImageView ivBack, ivPersonSex, ivPersonName, ivPersonAge, ivPersonAddress;
    @ViewById
    Button btnEt;
    @ViewById
    RelativeLayout ycRl, cqRl, zqRl;
    /* 修改头像(上传照片) */
    private final int REQUEST_SYSTEM_CAMERA_CODE = 0x00;// 请求相机
    private final int REQUEST_PHOTO_SET_CODE = 0x01;// 请求相册
    /**
     * Ends in a slash so file names are appended directly. The camera writes image.jpg here and
     * onActivityResult reads it back; saved avatars also go here.
     */
    private final String HEAD_VIEW_SAVE_PATH = Environment
            .getExternalStorageDirectory() + "/bra/";
    private PopupWindow uploadPicPop;
    private View uploadPicView;
    private Button share_takep, share_album, share_cancle;
    File headViewDir = null;
    /**
     * Random name of the most recent gallery image written by onActivityResult.
     */
    String fileName = "";
    File headFile = null;
    SettingShareData settingShareData = null;
    /**
     * Preference key, not a file path, under which the avatar file path is stored. initAfterViews
     * replaces it with a per-username key, so each account keeps its own avatar.
     */
    public String headPath = "head_view_path";

    SimpleDateFormat dateFormat;
    DateSelectView dateSelector;
    /**
     * Built once in initWindow; ycRl calls it without a null check, so initWindow must run first.
     */
    DateSelectView dateSelectorYC;
    /**
     * Created anew in cqRl each time the picker is not already showing.
     */
    OnceSelect onSelectCQDay;
    /**
     * Created anew in zqRl each time the picker is not already showing.
     */
    OnceSelect onSelectCQhz;
    OnceSelect onSelectSex;
    /**
     * Written to userInfo.userSex as text when the profile is saved.
     */
    int userSex = 1; // 1 女 2 男
    /**
     * True when the stored birthday is the -1 marker; passed to the birthday picker.
     */
    boolean isBirth; // 是否未设置出生日期
    boolean isYcStart; // 是否没有月经开始日期
    UserInfo userInfo;
    /**
     * Birthday text in yyyy-MM-dd form, or empty when unset. btnEt parses it back to milliseconds
     * on save.
     */
    String userAge;

    /**
     * Shows or hides the three period rows together; called with true for female and false for
     * male.
     */
    public void optYcShow(boolean show) {
        ycRl.setVisibility(show ? View.VISIBLE : View.GONE);
        cqRl.setVisibility(show ? View.VISIBLE : View.GONE);
        zqRl.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Created here so it is ready before any view callback. The yyyy-MM-dd pattern is used both to
     * show the birthday and to parse it back.
     */
    public PersonInfoActivity() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Order matters: inflater is set before initUploadPop uses it, initWindow builds the pickers
     * before any row can be tapped, and getUserInfo then fills the fields.
     */
    @AfterViews
    void initAfterViews() {
        // 初始化
        userInfo = mApp.userInfo;

        // With no user in memory here, headPath keeps its default key.
        if (mApp.userInfo != null)
            headPath = "renmenia_" + mApp.userInfo.username;
        ArrayList<Integer> idList = new ArrayList<Integer>();
        idList.add(tvMyTitle.getId());
        mApp.setTextFace(llPersonInfo, idList);
        inflater = LayoutInflater.from(this);

        initUploadPop();
        // The name stays read-only until btnEt switches to edit mode.
        personNameEt.setEnabled(false);
        initWindow();
        // 获取用户信息
        getUserInfo();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, including after the camera or gallery, so the avatar
        // and period values are reread from preferences each time.
        super.onResume();
        // 创建文件夹
        headViewDir = new File(HEAD_VIEW_SAVE_PATH);
        if (!headViewDir.exists()) {
            // Creates the folder and its parents so the camera output and saved avatars have
            // somewhere to go.
            headViewDir.mkdirs();
        }

        // 初始化头像图标
        settingShareData = SettingShareData.getInstance(this);
        // An empty default means no avatar was saved. The default drawable is shown both when
        // nothing is stored and when the stored file no longer exists.
        String head_path = settingShareData.getKeyValueString(headPath, "");

        if (!TextUtils.isEmpty(head_path)) {
            File headFile = new File(head_path);
            if (headFile.exists()) {
                ivUserHeadView.setImageBitmap(BitmapFactory
                        .decodeFile(head_path));
            } else {
                ivUserHeadView.setImageDrawable(getResources().getDrawable(
                        R.drawable.my_head_default));
            }
        } else {
            ivUserHeadView.setImageDrawable(getResources().getDrawable(
                    R.drawable.my_head_default));
        }

        // "6天" and "28天" are shown until the user picks a value; cqRl and zqRl use the same
        // defaults.
        cqDaysTv.setText(settingShareData.getKeyValueString("cqday", "6天"));
        cqZqTv.setText(settingShareData.getKeyValueString("cqzq", "28天"));
        // With no start date stored the label is cleared. Otherwise the stored value is shown, and
        // today's date is only a fallback if the key is empty on the second read.
        if (TextUtils.isEmpty(settingShareData.getKeyValueString("ycsdate", ""))) {
            ycDateTv.setText("");
            isYcStart = true;
        } else {
            isYcStart = false;
            ycDateTv.setText(settingShareData.getKeyValueString("ycsdate",
                    dateFormat.format(new Date())));
        }
    }

    private void getUserInfo() {
        // Restores mApp if it is null and loads the user from local storage when none is in
        // memory. The lines below then read the user without a null check.
        if (mApp == null)
            mApp = MyApplication.getInstance();
        if (mApp.userInfo == null) {
            // Both references point at the same object, so the edits made in btnEt also change the
            // application's copy.
            userInfo = mApp.userInfo = mApp.readLocalUserInfo();
        }
        personNameEt.setText(mApp.userInfo.userRealname);
        Log.e("UserInfo", "UserInfo:" + mApp.userInfo.userRealname + "---"
                + mApp.userInfo.birthday + "----" + mApp.userInfo.userSex);
        // -1 marks a birthday that was never set.
        if (mApp.userInfo.birthday == -1) {
            tvPersonAge.setText("");
            isBirth = true;
        } else {
            isBirth = false;
            tvPersonAge.setText(dateFormat.format(mApp.userInfo.birthday));
        }
        userAge = isBirth ? "" : dateFormat.format(mApp.userInfo.birthday);// 默认用户年龄，未设置时为空
        // "1" and "0" are both shown as female with the period rows visible, and userSex keeps its
        // default of 1. Any other value, including null, is shown as male and sets userSex to 2.
        if ("1".equals(mApp.userInfo.userSex)||"0".equals(mApp.userInfo.userSex)) {
            tvPersonSex.setText("女");
            optYcShow(true);
        } else {
            tvPersonSex.setText("男");
            userSex = 2;
            optYcShow(false);
        }
        tvPersonAddress.setText(mApp.userInfo.address);
    }

    /**
     * 上传照片提示选择拍照或从相册选择
     */
    private void initUploadPop() {
        // The popup view is inflated once and reused for every avatar change.
        uploadPicView = inflater.inflate(R.layout.pop_upload_pic, null);
        share_takep = (Button) uploadPicView.findViewById(R.id.share_takep);
        share_album = (Button) uploadPicView.findViewById(R.id.share_album);
        share_cancle = (Button) uploadPicView.findViewById(R.id.share_cancle);
        RelativeLayout rlModifyHeadImage = (RelativeLayout) uploadPicView
                .findViewById(R.id.rlModifyHeadImage);
        mApp.setTextFace(rlModifyHeadImage, null);
        // Background alpha 75 out of 255, so the screen behind shows through.
        uploadPicView.getBackground().setAlpha(75);
        // Full-screen popup; tapping its backdrop (rlModifyHeadImage) dismisses it.
        uploadPicPop = new PopupWindow(uploadPicView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, false);
        uploadPicPop.setBackgroundDrawable(null);
        uploadPicPop.setOutsideTouchable(true);
        uploadPicPop.setFocusable(true);

        rlModifyHeadImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                uploadPicPop.dismiss();

            }
        });

        // All three buttons are handled by this activity's onClick, which switches on the view id.
        share_takep.setOnClickListener(this);
        share_album.setOnClickListener(this);
        share_cancle.setOnClickListener(this);
    }


    /**
     * 弹出框
     *
     * @param pop
     */
    public void showPop(PopupWindow pop) {
        System.gc();
        if (pop != null) {
            // Uses the input-method animation, and is anchored to the avatar view only to reach
            // its window, then centred.
            pop.setAnimationStyle(android.R.style.Animation_InputMethod);
            pop.update();
            pop.showAtLocation(ivUserHeadView, Gravity.CENTER, 0, 0);
        }
        System.gc();
    }

    /**
     * 相机、相册回调处理方法
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SYSTEM_CAMERA_CODE:
                // The camera wrote its result to the fixed file named in EXTRA_OUTPUT, so the
                // image is read from that path and not from the intent. A cancelled capture gives
                // null, and the break leaves the avatar unchanged.
                Bitmap bitmap1 = resultCode == RESULT_OK ? BitmapFactory.decodeFile(HEAD_VIEW_SAVE_PATH + "image" + ".jpg") : null;
                // 未拍照时没有图片
                if (bitmap1 == null) {
                    break;
                }
                // Integer division by SCALE. The original is recycled right after, because only
                // the scaled copy is shown and saved.
                Bitmap newmap = ImageTools.zoomBitmap(bitmap1, bitmap1.getWidth() / SCALE,
                        bitmap1.getHeight() / SCALE);
                bitmap1.recycle();
                ivUserHeadView.setImageBitmap(newmap);
                String name = String.valueOf(System.currentTimeMillis());
                ImageTools.savePhotoToSDCard(newmap, HEAD_VIEW_SAVE_PATH, name);
                // The stored path adds ".png" to the timestamp name, so it must match the file
                // name that savePhotoToSDCard writes.
                String filePath = HEAD_VIEW_SAVE_PATH + name + ".png";
                SettingShareData.getInstance(this).setKeyValue(headPath,
                        filePath);
                break;
            case REQUEST_PHOTO_SET_CODE:
                // data is null when the gallery is cancelled, and then nothing changes.
                if (data != null) {
                    Uri uri = data.getData();
                    ContentResolver cr = getContentResolver();
                    try {
                        // The first compressed bitmap is shown at once. A second compression is
                        // then saved as a quality-100 JPEG under a fresh UUID name, so every pick
                        // creates a new file.
                        Bitmap bitmap = ImageUtils.compressImageFromFile(cr,
                                uri);
                        ivUserHeadView.setImageBitmap(bitmap);
                        bitmap = ImageUtils.compressImage(bitmap); // 最终保存的图像。
                        fileName = UUID.randomUUID() + ".jpg";
                        File file2 = new File(HEAD_VIEW_SAVE_PATH, fileName);
                        FileOutputStream fout = new FileOutputStream(file2);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                        fout.close();
                        String path = HEAD_VIEW_SAVE_PATH + fileName;
                        // Uses the settingShareData set in onResume and the same key as the camera
                        // branch.
                        settingShareData.setKeyValue(headPath, path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        System.gc();
    }

    @Click
    public void btnEt() {
        // The label is the mode state: "编辑" means view mode, and entering edit mode needs a
        // network connection; "保存" means the user is saving.
        if (btnEt.getText().toString().equals("编辑")) {
            if (!SystemUtils.isNetworkAvailable(this)) {
                showToast("网络异常,稍候重试！");
            } else {
                // Entering edit mode shows the edit indicators, unlocks the name and swaps the
                // address label for an EditText filled with the current address.
                btnEt.setText("保存");
                ivPersonName.setVisibility(View.VISIBLE);
                ivPersonAge.setVisibility(View.VISIBLE);
                ivPersonSex.setVisibility(View.VISIBLE);
                ivPersonAddress.setVisibility(View.VISIBLE);

                /* 月经相关 */
                ycValue.setVisibility(View.VISIBLE);
                cqValueTv.setVisibility(View.VISIBLE);
                zqValueTv.setVisibility(View.VISIBLE);
                /* 月经相关 */
                personNameEt.setEnabled(true);
                addressEt.setVisibility(View.VISIBLE);
                tvPersonAddress.setVisibility(View.GONE);
                addressEt.setText(tvPersonAddress.getText().toString());
            }
        } else {
            // Leaving edit mode copies the address text back to the label before userInfo reads
            // it, then hides the edit controls.
            HideKeyboard(btnEt);
            btnEt.setText("编辑");
            personNameEt.setEnabled(false);
            tvPersonAddress.setText(addressEt.getText().toString());
            addressEt.setVisibility(View.GONE);
            tvPersonAddress.setVisibility(View.VISIBLE);
            ivPersonName.setVisibility(View.GONE);
            ivPersonAge.setVisibility(View.GONE);
            ivPersonSex.setVisibility(View.GONE);
            ivPersonAddress.setVisibility(View.GONE);
            /* 月经相关 */
            ycValue.setVisibility(View.GONE);
            cqValueTv.setVisibility(View.GONE);
            zqValueTv.setVisibility(View.GONE);
            /* 月经相关 */
            userInfo.userRealname = personNameEt.getText().toString();
            userInfo.address = tvPersonAddress.getText().toString();
            try {
                // If no birthday was ever picked, userAge is empty and parse throws. The exception
                // is caught and the birthday stays at -1.
                userInfo.birthday = dateFormat.parse(userAge).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The sex is sent as a string. For example, a stored "0" shows as female, userSex
            // stays 1, and "1" is sent.
            userInfo.userSex = userSex + "";
            // Sends the period date and the profile; the screen closes only if the profile update
            // succeeds.
            changeInfo();
        }
    }

    @Click
    void ivUserHeadView() {

        // The avatar can be changed in either mode, since there is no isEdit check here.
        showPop(uploadPicPop);
        HideKeyboard(btnEt);
    }

    /**
     * 响应拍照、相册选择
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_takep:// 拍照
                // The capture always overwrites image.jpg in the save folder, which
                // onActivityResult then reads. The popup is closed after the launch.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri imageUri = Uri.fromFile(new File(HEAD_VIEW_SAVE_PATH,
                        "image.jpg"));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, REQUEST_SYSTEM_CAMERA_CODE);
                closePop(uploadPicPop);
                break;
            case R.id.share_album:// 相册
                Intent in = new Intent();
                in.setType("image/*");
                in.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(in, REQUEST_PHOTO_SET_CODE);
                closePop(uploadPicPop);
                break;
            case R.id.share_cancle:// 取消
                closePop(uploadPicPop);
                break;
            default:
                break;
        }
    }

    /**
     * 关闭窗口
     *
     * @param pop
     */
    public void closePop(PopupWindow pop) {
        // Dismisses only a popup that is actually showing.
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }
    }

    @Click
    void ivBack() {
        // The finish waits 500 ms while the keyboard is hidden at once.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 500);
        HideKeyboard(btnEt);
    }

    @Click
    void rlPersonAge() {
        // Does nothing in view mode.
        if (!isEdit())
            return;
        // Prevents stacking pickers. A new picker is built each time with the current isBirth. Its
        // result goes into userAge, which btnEt parses with dateFormat, so it must be yyyy-MM-dd
        // text.
        if (dateSelector != null && dateSelector.isShowing())
            return;
        dateSelector = new DateSelectView(PersonInfoActivity.this,
                new WellCallBack() {
                    @Override
                    public void contentBack(String content) {
                        tvPersonAge.setText(content);
                        userAge = content;
                    }
                }, "取消", DateSelectView.Mode.Birthday, isBirth);
        HideKeyboard(btnEt);
        dateSelector.showAtLocation(getWindow().getDecorView().getRootView(),
                Gravity.BOTTOM, 0, 0);
    }

    @Click
    void rlPersonSex() {
        if (!isEdit())
            return;
        HideKeyboard(btnEt);
        // Opens only when the picker is not already showing; onSelectSex comes from initWindow.
        if (onSelectSex == null || !onSelectSex.isShowing()) {
            onSelectSex.showAtLocation(
                    inflater.inflate(R.layout.activity_modify_perinfo, null),
                    Gravity.BOTTOM, 0, 0);
        }
    }

    @Click
    public void ycRl() {
        if (!isEdit())
            return;
        HideKeyboard(btnEt);
        // The chosen date is saved to preferences at once in initWindow's callback. It reaches the
        // server only when the profile is saved, through mensesInfo.
        if (!dateSelectorYC.isShowing()) {
            dateSelectorYC.showAtLocation(getWindow().getDecorView()
                    .getRootView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Builds the period-start and sex pickers once; it must run before ycRl or rlPersonSex can be
     * used.
     */
    public void initWindow() {
        dateSelectorYC = new DateSelectView(PersonInfoActivity.this,
                new WellCallBack() {
                    @Override
                    public void contentBack(String content) {
                        ycDateTv.setText(content);
                        // Stored at once under "ycsdate", which onResume and mensesInfo read back.
                        settingShareData.setKeyValue("ycsdate", content);
                    }
                }, "取消", DateSelectView.Mode.Menses);
        onSelectSex = new OnceSelect(PersonInfoActivity.this,
                new WellCallBack() {
                    @Override
                    public void contentBack(String content) {
                        tvPersonSex.setText(content);
                        // Any choice other than "男" sets female and shows the period rows.
                        if (content.equals("男")) {
                            userSex = 2;// 1 女 2 男
                            optYcShow(false);
                        } else {
                            userSex = 1;// 1 女 2 男
                            optYcShow(true);
                        }
                    }
                }, 0);
    }

    @Click
    public void cqRl() {
        if (!isEdit())
            return;
        HideKeyboard(btnEt);
        if (onSelectCQDay == null || !onSelectCQDay.isShowing()) {
            // 初始化默认选项
            String saved = SettingShareData.getInstance(mApp).getKeyValueString(
                    "cqday", "6天");
            // Drops the trailing "天" and parses the number, so "6天" gives 6. Stored values come
            // from this list, so they always have that form.
            int index = Integer.valueOf(saved.substring(0, saved.length() - 1));
            // Fifteen options, "1天" to "15天". The saved number is passed as the index unchanged.
            String[] days = new String[15];
            for (int i = 0; i < days.length; i++) {
                days[i] = (i + 1) + "天";
            }
            // Dims the window to 40% before the picker is shown.
            Kit.setWindowAlpha(this, 0.4f);
            onSelectCQDay = new OnceSelect(PersonInfoActivity.this,
                    new WellCallBack() {
                        @Override
                        public void contentBack(String content) {
                            cqDaysTv.setText(content);
                            // Saved at once under "cqday" and shown again by onResume.
                            SettingShareData.getInstance(mApp).setKeyValue(
                                    "cqday", content);
                        }
                    }, days, index);
            onSelectCQDay.showAtLocation(inflater.inflate(
                    R.layout.activity_modify_perinfo, null), Gravity.BOTTOM, 0,
                    0);
        }

    }

    @Click
    public void zqRl() {
        if (!isEdit())
            return;
        HideKeyboard(btnEt);
        if (onSelectCQhz == null || !onSelectCQhz.isShowing()) {
            // 初始化默认选项
            String saved = SettingShareData.getInstance(mApp).getKeyValueString(
                    "cqzq", "28天");
            int index = Integer.valueOf(saved.substring(0, saved.length() - 1));
            // 76 options, "15天" to "90天". The index is passed as the saved number minus 14, so
            // "28天" gives 14, the same offset from the list's first value as cqRl uses.
            String[] days = new String[76];
            for (int i = 0; i < days.length; i++) {
                days[i] = (i + 15) + "天";
            }
            Kit.setWindowAlpha(this, 0.4f);
            onSelectCQhz = new OnceSelect(PersonInfoActivity.this,
                    new WellCallBack() {
                        @Override
                        public void contentBack(String content) {
                            cqZqTv.setText(content);
                            SettingShareData.getInstance(mApp).setKeyValue(
                                    "cqzq", content);
                        }
                    }, days, index - 14);
            onSelectCQhz.showAtLocation(inflater.inflate(
                    R.layout.activity_modify_perinfo, null), Gravity.BOTTOM, 0,
                    0);
        }
    }

    // ---------------------------------请求-------------------------------------
    public void changeInfo() {
        // The period-date request is only started here; changeInfo does not wait for its result
        // before sending the profile.
        mensesInfo();
        // Takes the username from the application's user and the password from userInfo; after
        // getUserInfo these are the same object.
        String url = MyConstants.BASE_URL + String.format(
                "/users/%s?lang=%s&pwd=%s",
                MyApplication.getInstance().userInfo.username,
                MyConstants.Lang,
                userInfo.encryptedPassword);
        Request request = new Request(url);
        // The whole UserInfo is serialized as the JSON body of a PUT.
        request.setHttpBody(new JsonBody(userInfo));
        request.setMethod(HttpMethod.Put);
        Kit.logRequest(url);
        mApp.httpHelper.execute(request,
                new HttpModelHandler<CommonResponse>() {
                    @Override
                    protected void onFailure(HttpException e, Response rsp) {
                        Log.e("【Login】", "exception: " + e);
                    }

                    @Override
                    protected void onSuccess(CommonResponse data,
                                             Response rsp) {
                        Kit.logResponse(rsp.getString());
                        // Only a success closes the screen. A server error shows its message, and
                        // a network failure is only logged, so the user stays on the page in view
                        // mode.
                        if (data.isSuccess()) {
                            Log.e("【Login】", "isSuccess");
                            finish();
                        } else {
                            showToast(data.errorMsgForUser);
                        }
                    }
                });
    }


    // 上传月经开始日期
    public void mensesInfo() {
        // Nothing is sent when no start date is stored.
        String date = settingShareData.getKeyValueString("ycsdate", "");
        if (TextUtils.isEmpty(date)) {
            return;
        }
        // Removing the dashes turns yyyy-MM-dd into yyyyMMdd. The parse-and-format round trip
        // normalizes it; if parsing fails, the dash-free text is sent as it is.
        date = date.replaceAll("-", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        try {
            Date date2 = format.parse(date);
            date = format.format(date2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String url = MyConstants.BASE_URL + String.format(
                "/users/%s/menses?sid=%s&date=%s",
                MyApplication.getInstance().userInfo.username,
                MyApplication.getInstance().userInfo.sessionid,
                date);
        Request request = new Request(url);
        request.setMethod(HttpMethod.Post);
        Kit.logRequest(request.toString());
        mApp.httpHelper.execute(request,
                new HttpModelHandler<CommonResponse>() {
                    @Override
                    protected void onFailure(HttpException e, Response rsp) {
                        Log.e("【menses】", "exception: " + e);
                    }

                    @Override
                    protected void onSuccess(CommonResponse data,
                                             Response rsp) {
                        Kit.logResponse(rsp.getString());
                        if (data.isSuccess()) {
                            Log.e("【menses】", "isSuccess");
                        } else {
                            showToast(data.errorMsgForUser);
                        }
                    }
                });
    }

    /**
     * Edit mode is read from the button label, so the label must be exactly "保存" for the pickers
     * to open.
     */
    private boolean isEdit() {
        return btnEt.getText().toString().equals("保存");
    }

    /**
     * Static. It uses the view's context and window token, and hides the keyboard only when the
     * input method reports it is active.
     */
    public static void HideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0); // 隐藏键盘
        }
    }
}
