package com.renmenia.android.mode.activity;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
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
import com.renmenia.android.mode.net.response.CommonResponse;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.ThreadPool;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_register)
public class RegisterActivity extends BaseActivity {

	@ViewById
	TextView tvTitle;
	@ViewById
	RelativeLayout rlRegister;

	@ViewById
	EditText etPhoneNum;
	@ViewById
	EditText etVerifyCode;
	@ViewById
	EditText etCardNumber;
	@ViewById
	EditText etCheckCode;
	@ViewById
	EditText etPassWord;
	@ViewById
	EditText etConfirmPass;
	@ViewById
	Button btnGetVerifyCode;
	@ViewById
	Button btnNextStep;

	Handler handler = new Handler();
	private volatile int time = -1;
	private volatile boolean isRun = true;
	private volatile int countdown; // 当前计时线程的序号，旧线程见到新序号即退出

	@AfterViews
	void initAfterViews() {
		ArrayList<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(tvTitle.getId());
		mApp.setTextFace(rlRegister, viewIds);
		tvTitle.setText(getResources().getString(R.string.register));
	}

	@Click
	void title_left() {
		hideKeyboard();
		finish();
	}

	@Click
	void btnNextStep() {
		final String spnePhone = etPhoneNum.getText().toString().trim();
		String spneVerifyCode = etVerifyCode.getText().toString().trim();
		String spneCardNum = etCardNumber.getText().toString().trim();
		String spneCheckCode = etCheckCode.getText().toString().trim();
		String spnePassWord = etPassWord.getText().toString().trim();
		String spneConfirmPass = etConfirmPass.getText().toString().trim();

		if (TextUtils.isEmpty(spnePhone)) {
			showToast("手机号码不可为空");
		} else if (spnePhone.length() != 11) {
			showToast("请输入正确的手机号");
		} else if (TextUtils.isEmpty(spneVerifyCode)) {
			showToast("请输入验证码");
		} else if (TextUtils.isEmpty(spneCardNum)) {
			showToast("请输入会员卡号");
		} else if (TextUtils.isEmpty(spneCheckCode)) {
			showToast("请输入校验码");
		} else if (TextUtils.isEmpty(spnePassWord)) {
			showToast("请输入密码6-16位数字或英文");
		} else if (TextUtils.isEmpty(spneConfirmPass)) {
			showToast("请输入确认密码");
		} else if (spnePassWord.length() < 6) {
			showToast("请输入密码6-16位数字或英文");
		} else if (spnePassWord.length() > 16) {
			showToast("请输入密码6-16位数字或英文");
		} else if (spneConfirmPass.length() < 6) {
			showToast("请输入密码6-16位数字或英文");
		} else if (spneConfirmPass.length() > 16) {
			showToast("请输入密码6-16位数字或英文");
		} else if (!spnePassWord.equals(spneConfirmPass)) {
			showToast("您输入的密码不一致");
		} else {
			final UserInfo userInfo = new UserInfo();
			userInfo.username = spnePhone;
			// md5+Salt值
			userInfo.encryptedPassword = Kit.md5(spnePassWord + "SALT_PLACEHOLDER");
			userInfo.userMemberCard = spneCardNum;
			mApp.userInfo = userInfo;
			
			String url = MyConstants.BASE_URL + String.format("/users?lang=%s&verifycode=%s&checksum=%s", MyConstants.Lang, spneVerifyCode, spneCheckCode);
			Request request = new Request(url);
			request.setHttpBody(new JsonBody(userInfo));
			request.setMethod(HttpMethod.Post);
			Kit.logRequest(request.toString());
			mApp.httpHelper.execute(request, new HttpModelHandler<CommonResponse>() {
				@Override
				protected void onSuccess(CommonResponse resposne, Response rsp) {
					Kit.logResponse(rsp.getString());
					if (resposne.isSuccess()) {
						Log.e("【Login】", "isSuccess");
						PerfectInfoActivity_.intent(context).cellphone(spnePhone).start();
						finish();
					} else {
						showToast(resposne.errorMsgForUser);
					}
				}

				@Override
				protected void onFailure(HttpException e, Response rsp) {
					Log.e("【Login】", "exception: " + e);
					showToast(R.string.error_no_network);
				}
			});
		}
	}

	@Click
	void btnGetVerifyCode() {
		MobclickAgent.onEvent(RegisterActivity.this, "000000005");
		String sCellphone = etPhoneNum.getText().toString();
		if (TextUtils.isEmpty(sCellphone)) {
			showToast("手机号码不可为空");
		} else if (sCellphone.length() != 11) {
			showToast("请输入正确的手机号");
		} else {
			calcTime();
			enabledViews(false);
			String url = MyConstants.BASE_URL + String.format("/users/%s/registration/verifycode?lang=%s", sCellphone, MyConstants.Lang);
			Request request = new Request(url);
			request.setMethod(HttpMethod.Get);
			Kit.logRequest(request.toString());
			MyApplication.getInstance().httpHelper.execute(request, new HttpModelHandler<CommonResponse>() {
				@Override
				protected void onSuccess(CommonResponse resposne, Response rsp) {
					enabledViews(true);
					Kit.logResponse(rsp.getString());
					if (resposne.isSuccess()) {
						Log.e("【Login】", "isSuccess");
						showToast("验证码已发送");
					} else {
						isRun = false;
						btnGetVerifyCode.setEnabled(true);
						btnGetVerifyCode.setText("获取验证码");
						enabledViews(true);
						showToast(resposne.errorMsgForUser);
					}
				}

				@Override
				protected void onFailure(HttpException e, Response rsp) {
					Log.e("【Login】", "exception: " + e);
					isRun = false;
					btnGetVerifyCode.setEnabled(true);
					btnGetVerifyCode.setText("获取验证码");
					enabledViews(true);
				}
			});
		}
	}

	/** 获取验证码计时 */
	public void calcTime() {
		etVerifyCode.setEnabled(true);
		isRun = true;
		time = 60;
		btnGetVerifyCode.setEnabled(false);
		final int id = ++countdown;
		ThreadPool.getInstance().exeRun(new Thread(new Runnable() {
			@Override
			public void run() {
				while (isRun && id == countdown) {
					if (time > 0) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								btnGetVerifyCode.setText(time + "s");
							}
						});
						time--;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								btnGetVerifyCode.setEnabled(true);
								btnGetVerifyCode.setText("获取验证码");
							}
						});
						break;
					}
				}
			}
		}));
	}

	/* 启用/禁用控件 */
	private void enabledViews(boolean status) {
		etPhoneNum.setEnabled(status);
		etPassWord.setEnabled(status);
		etConfirmPass.setEnabled(status);
		btnGetVerifyCode.setClickable(status);
		btnNextStep.setClickable(status);
	}
}
