/*
 * Lets the signed-in user change the login password. btnModifyPass checks the three fields locally
 * and only then calls passNet. passNet sends a PUT with a copy of the user record carrying the new
 * packed password, and puts the old packed password in the URL. On success the shared user record
 * takes the new password, devices are disconnected, the login screen is opened and a logout
 * broadcast is sent before this screen closes. On failure a toast is shown and nothing local
 * changes.
 */
package com.renmenia.android.mode.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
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
import com.renmenia.android.mode.net.response.CommonResponse;
import com.renmenia.android.utils.Kit;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 修改登陆密码页面
 *
 */
@EActivity(R.layout.activity_modify_password)
public class ModifyPasswordActivity extends BaseActivity {

    @ViewById
    TextView tvTitle;
    @ViewById
    LinearLayout llModifyPass;

    @ViewById
    EditText etOldPass, etNewPass, etConfirmNewPass;
    @ViewById
    Button btnModifyPass;

    @AfterViews
    void initAfterViews() {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        idList.add(btnModifyPass.getId());
        idList.add(tvTitle.getId());
        mApp.setTextFace(llModifyPass, idList);
        tvTitle.setText(getResources().getString(R.string.modify_pass));
    }

    @Click
    void title_left() {
        hideKeyboard();    // 隐藏键盘
        finish();
    }

    @Click
    public void btnModifyPass() {
        String oldPass = etOldPass.getText().toString();
        String newPass = etNewPass.getText().toString();
        String cfmPass = etConfirmNewPass.getText().toString();

        // Checks run in order and stop at the first failure: empty fields first, then the 6 to 16
        // character range for the new and confirmation passwords, then equality. For example, a
        // new password "abc12" (5 characters) stops at the length check before any mismatch check.
        if (TextUtils.isEmpty(oldPass)) {
            showToast("请输入您的旧密码");
        } else if (TextUtils.isEmpty(newPass)) {
            showToast("请输入您的新密码");
        } else if (TextUtils.isEmpty(cfmPass)) {
            showToast("请输入您的确认新密码");
        } else if (newPass.length() < 6) {
            showToast("请输入密码6-16位数字或英文");
        } else if (newPass.length() > 16) {
            showToast("请输入密码6-16位数字或英文");
        } else if (cfmPass.length() < 6) {
            showToast("请输入密码6-16位数字或英文");
        } else if (cfmPass.length() > 16) {
            showToast("请输入密码6-16位数字或英文");
        } else if (!newPass.equals(cfmPass)) {
            showToast("您输入的密码不一致");
        } else {

            passNet(oldPass, newPass);
        }
    }

    private void passNet(String oldpwd, String pwd) {
        // Round-trips the shared user record through Gson to get a separate copy. This way
        // mApp.userInfo keeps the old password unless the server accepts the change.
        final UserInfo userInfo = new Gson().fromJson(new Gson().toJson(mApp.userInfo), UserInfo.class);
        userInfo.encryptedPassword = Kit.packPassword(pwd);
        // The query carries the old password packed with Kit.packPassword, while the request body
        // carries the new one.
        String url = MyConstants.BASE_URL
                + String.format("/users/%s?lang=%s&pwd=%s", MyApplication
                .getInstance().userInfo.username, MyConstants.Lang, Kit
                .packPassword(oldpwd));
        Request request = new Request(url);
        request.setHttpBody(new JsonBody(userInfo));
        request.setMethod(HttpMethod.Put);
        Kit.logRequest(url);

        mApp.httpHelper.execute(request, new HttpModelHandler<CommonResponse>() {
            @Override
            protected void onFailure(HttpException e, Response rsp) {
                Log.e("【Login】", "exception: " + e);
                showToast(R.string.error_no_network);
            }

            @Override
            protected void onSuccess(CommonResponse response, Response rsp) {
                Kit.logResponse(rsp.getString());
                if (response.isSuccess()) {
                    Log.e("【Login】", "isSuccess");
                    // Only now is the shared record updated, copying the value already packed into
                    // the request body.
                    mApp.userInfo.encryptedPassword = userInfo.encryptedPassword;
                    // The account must log in again: devices are disconnected, the login screen is
                    // started and LOGIN_OUT_ACTION is broadcast before this screen finishes.
                    mApp.disconnectDevices();
                    LoginActivity_.intent(context).start();
                    Intent exitIntent = new Intent();
                    exitIntent.setAction(MyConstants.LOGIN_OUT_ACTION);
                    sendBroadcast(exitIntent);
                    finish();
                } else {
                    showToast(response.errorMsgForUser);
                }
            }


        });
    }


}
