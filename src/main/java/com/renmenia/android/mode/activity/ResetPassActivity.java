/*
 * Sets a new password for the phone number and verification code passed in as extras. It checks
 * the two entries, hashes the password with Kit.packPassword and sends a PUT. The phone and code
 * go in the URL path and the hashed password in the query. On success it toasts and closes;
 * otherwise it shows the server's user message or a network-error toast.
 */
package com.renmenia.android.mode.activity;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.mode.net.response.CommonResponse;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.ToastUtils;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_reset_pass)
public class ResetPassActivity extends BaseActivity {

	@ViewById
	TextView tvTitle;
	@ViewById
	RelativeLayout rlResetPass;
	@ViewById
	Button btnConfirm;
	@ViewById
	EditText etNewPass;
	@ViewById
	EditText etConfirmNewPass;

	/**
	 * Both extras stay empty strings unless the launching intent supplies them.
	 */
	@Extra
	String cellphone = "";
	@Extra
	String verifyCode = "";
	
	@AfterViews
	void initAfterViews() {
		ArrayList<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(tvTitle.getId());
		mApp.setTextFace(rlResetPass, viewIds);
		tvTitle.setText(getResources().getString(R.string.forget_pass_title));
	}

	@Click
	void title_left() {
		hideKeyboard();
		finish();
	}

	@Click
	void btnConfirm() {
		String password = etNewPass.getText().toString();
		String password_confirm = etConfirmNewPass.getText().toString();
		// The first password is checked against the 6-character minimum, the confirmation against
		// the 16-character maximum, and equality is required. A 17-character pair therefore fails
		// the maximum check on the confirmation.
		if (TextUtils.isEmpty(password)) {
			showToast("请输入新密码");
		} else if (TextUtils.isEmpty(password_confirm)) {
			showToast("请输入确认密码");
		} else if (password.length() < 6) {
			showToast("请输入密码6-16位数字或英文");
		} else if (password_confirm.length() > 16) {
			showToast("请输入密码6-16位数字或英文");
		} else if (!password.equals(password_confirm)) {
			showToast("您输入的密码不一致");
		} else {
			resetPassword(cellphone, password, verifyCode);
		}
	}

	/** 重置会员密码 */
	private void resetPassword(String cellphone, String password, String verifyCode) {
		String enPassWord = Kit.packPassword(password);
		// Built from the hashed password only; the plain text from the field never reaches the
		// URL.
		String url = MyConstants.BASE_URL + String.format("/users/%s/resetingnewpwd/%s?pwd=%s&lang=%s", cellphone, verifyCode, enPassWord, MyConstants.Lang);
		// Kit.logRequest masks the password
		Kit.logRequest(url);
		Request request = new Request(url);
		request.setMethod(HttpMethod.Put);
		mApp.httpHelper.execute(request, new HttpModelHandler<CommonResponse>() {
			@Override
			protected void onFailure(HttpException e, Response rsp) {
				Log.e("【resetPassword】", "exception: " + e);
				ToastUtils.show(context, R.string.error_no_network);
			}

			@Override
			protected void onSuccess(CommonResponse response, Response rsp) {
				Kit.logResponse(rsp.getString());
				if (response.isSuccess()) {
					showToast("修改密码完成");
					finish();
				} else {
					// The developer-facing message goes to the log while the user-facing one is
					// shown as a toast.
					Log.e("【resetPassword】", "errorInfo:" + response.errorMsgForDeveloper);
					ToastUtils.show(context, response.errorMsgForUser);
				}
			}
		});
	}
}
