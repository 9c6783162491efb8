/*
 * Runs the registration screen: it checks the typed fields, sends the user data as JSON to the
 * server's users endpoint, and on success opens the profile-completion screen with the phone
 * number. A separate button asks the server to text a verification code and starts a 60-second
 * countdown on the button. The countdown loop runs on a pooled worker thread and posts its label
 * changes through the handler. It shares time, isRun and countdown with the UI thread; request
 * callbacks clear isRun to stop the loop, and a newer calcTime call makes older loops quit.
 */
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

	/**
	 * Built during field setup with no Looper argument, so it binds to the thread constructing the
	 * activity, and posted runnables run there to touch the views.
	 */
	Handler handler = new Handler();
	/**
	 * Seconds left on the countdown: -1 until the first calcTime, reset to 60 there and
	 * decremented only by the worker loop.
	 */
	private volatile int time = -1;
	/**
	 * Loop guard: calcTime sets it true, and the failure paths of the verify-code request set it
	 * false to end the countdown early.
	 */
	private volatile boolean isRun = true;
	private volatile int countdown; // 当前计时线程的序号，旧线程见到新序号即退出

	@AfterViews
	void initAfterViews() {
		// Only the title's id is collected here and passed with the root layout to setTextFace.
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
		final String phone = etPhoneNum.getText().toString().trim();
		String verifyCode = etVerifyCode.getText().toString().trim();
		String cardNumber = etCardNumber.getText().toString().trim();
		String checkCode = etCheckCode.getText().toString().trim();
		String password = etPassWord.getText().toString().trim();
		String confirmPass = etConfirmPass.getText().toString().trim();

		// Checks run top to bottom and only the first failure shows a toast. For example, a
		// password "abc12" (5 characters) stops at the length check even if the confirmation
		// differs.
		if (TextUtils.isEmpty(phone)) {
			showToast("手机号码不可为空");
		} else if (phone.length() != 11) {
			showToast("请输入正确的手机号");
		} else if (TextUtils.isEmpty(verifyCode)) {
			showToast("请输入验证码");
		} else if (TextUtils.isEmpty(cardNumber)) {
			showToast("请输入会员卡号");
		} else if (TextUtils.isEmpty(checkCode)) {
			showToast("请输入校验码");
		} else if (TextUtils.isEmpty(password)) {
			showToast("请输入密码6-16位数字或英文");
		} else if (TextUtils.isEmpty(confirmPass)) {
			showToast("请输入确认密码");
		} else if (password.length() < 6) {
			showToast("请输入密码6-16位数字或英文");
		} else if (password.length() > 16) {
			showToast("请输入密码6-16位数字或英文");
		} else if (confirmPass.length() < 6) {
			showToast("请输入密码6-16位数字或英文");
		} else if (confirmPass.length() > 16) {
			showToast("请输入密码6-16位数字或英文");
		} else if (!password.equals(confirmPass)) {
			showToast("您输入的密码不一致");
		} else {
			// mApp.userInfo is assigned before the request is sent, whatever the server answers.
			final UserInfo userInfo = new UserInfo();
			userInfo.username = phone;
			// md5+Salt值
			userInfo.encryptedPassword = Kit.packPassword(password);
			userInfo.userMemberCard = cardNumber;
			mApp.userInfo = userInfo;
			
			// The verification code and check code go in the query string; phone, hashed password
			// and card number travel in the JSON body.
			String url = MyConstants.BASE_URL + String.format("/users?lang=%s&verifycode=%s&checksum=%s", MyConstants.Lang, verifyCode, checkCode);
			Request request = new Request(url);
			request.setHttpBody(new JsonBody(userInfo));
			request.setMethod(HttpMethod.Post);
			Kit.logRequest(request.toString());
			mApp.httpHelper.execute(request, new HttpModelHandler<CommonResponse>() {
				@Override
				protected void onSuccess(CommonResponse response, Response rsp) {
					Kit.logResponse(rsp.getString());
					if (response.isSuccess()) {
						Log.e("【Login】", "isSuccess");
						// phone is final so this callback can pass it on; the activity closes
						// after starting the next screen.
						PerfectInfoActivity_.intent(context).cellphone(phone).start();
						finish();
					} else {
						showToast(response.errorMsgForUser);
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
		// The analytics event is logged on every tap, before the phone number is checked.
		MobclickAgent.onEvent(RegisterActivity.this, "000000005");
		// Not trimmed, so leading or trailing spaces count toward the 11-character check.
		String cellphone = etPhoneNum.getText().toString();
		if (TextUtils.isEmpty(cellphone)) {
			showToast("手机号码不可为空");
		} else if (cellphone.length() != 11) {
			showToast("请输入正确的手机号");
		} else {
			// The countdown starts and inputs are locked before the request goes out. Success only
			// unlocks the inputs and leaves the countdown running.
			calcTime();
			enabledViews(false);
			String url = MyConstants.BASE_URL + String.format("/users/%s/registration/verifycode?lang=%s", cellphone, MyConstants.Lang);
			Request request = new Request(url);
			request.setMethod(HttpMethod.Get);
			Kit.logRequest(request.toString());
			MyApplication.getInstance().httpHelper.execute(request, new HttpModelHandler<CommonResponse>() {
				@Override
				protected void onSuccess(CommonResponse response, Response rsp) {
					enabledViews(true);
					Kit.logResponse(rsp.getString());
					if (response.isSuccess()) {
						Log.e("【Login】", "isSuccess");
						showToast("验证码已发送");
					} else {
						// Clearing isRun ends the loop at its next check without reaching its
						// reset branch, so the button is restored here instead.
						isRun = false;
						btnGetVerifyCode.setEnabled(true);
						btnGetVerifyCode.setText("获取验证码");
						enabledViews(true);
						showToast(response.errorMsgForUser);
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
		// Each call takes a new generation number; a loop from an earlier tap sees a different
		// countdown value and stops on its next pass.
		final int id = ++countdown;
		ThreadPool.getInstance().exeRun(new Thread(new Runnable() {
			@Override
			public void run() {
				// Each pass posts a label update, decrements time and sleeps one second. Starting
				// from 60, the label steps down to "1s", then about 60 seconds in the button is
				// re-enabled and the loop breaks.
				while (isRun && id == countdown) {
					if (time > 0) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Reads time when the runnable runs on the UI thread, not when it
								// was posted.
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
		// Only the phone and password fields and the two buttons are toggled. The buttons change
		// clickability, not enabled state; the verification-code and card fields keep their state.
		etPhoneNum.setEnabled(status);
		etPassWord.setEnabled(status);
		etConfirmPass.setEnabled(status);
		btnGetVerifyCode.setClickable(status);
		btnNextStep.setClickable(status);
	}
}
