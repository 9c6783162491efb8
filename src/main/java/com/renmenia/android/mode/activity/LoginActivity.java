/*
 * Login screen: btnLogin validates input, disables the form and, on a new thread, either logs in
 * directly or first runs the same update check as the splash screen. A successful login stores the
 * account and packed password in SettingShareData, clears saved devices when the account changed,
 * and opens the main screen. Request failures and error replies restore the form through
 * refreshForLoginError. A long press on the logo opens a dialog that toggles
 * MyConstants.isDebugMode and persists it under "IsTestMode".
 */
package com.renmenia.android.mode.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.renmenia.android.MainActivity_;
import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.mode.data.DetectData;
import com.renmenia.android.mode.interfaces.ConfirmCallBack;
import com.renmenia.android.mode.interfaces.ILeftButton;
import com.renmenia.android.mode.net.entity.AppVersion;
import com.renmenia.android.mode.net.response.CheckAppVersionResponse;
import com.renmenia.android.mode.net.response.LoginResponse;
import com.renmenia.android.utils.DialogUtils;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.SettingShareData;
import com.renmenia.android.utils.SystemUtils;
import com.renmenia.android.utils.ToastUtils;
import com.renmenia.android.view.ChangeModeDialog;
import com.renmenia.android.view.ChangeModeDialog.OnInputClick;
import com.renmenia.android.view.CustomRelativeLayout;
import com.renmenia.android.view.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity implements ILeftButton {

	@ViewById
	ImageView ivLoading1, ivLoading2;
	@ViewById
	RelativeLayout rlBottomLayout, rlLoginInfo, rlLoginControl;
	@ViewById
	CustomRelativeLayout rlLogin;

	@ViewById
	RoundImageView ivLogo;
	@ViewById
	EditText etPhoneNum, etPassWord;
	@ViewById
	Button btnLogin, btnForgetPass, btnRegister;

	/**
	 * Hold the last submitted credentials so checkAppVersion's callbacks can pass them on to
	 * login.
	 */
	String account;
	String password;
	SettingShareData settingShareData = null;
	/**
	 * Set only when the user declines an optional upgrade. From then on, btnLogin skips the
	 * version check for the life of this activity.
	 */
	private boolean isCancelUpgrade = false;

	@AfterViews
	void initAfterViews() {
		SystemUtils.setStatusBarByRes(this, R.drawable.bg_statusbar_device);

		// btnLogin is excluded from the typeface applied to the rest of rlLogin.
		List<Integer> exceptFontIds = new ArrayList<Integer>();
		exceptFontIds.add(btnLogin.getId());
		mApp.setTextFace(rlLogin, exceptFontIds);
		settingShareData = SettingShareData.getInstance(LoginActivity.this);

	}

	private void testCode() {
		for (short i = 0x0200; i <= 0x05FF; i++) {
			String temp = DetectData.countData(i);
			Log.e("testCode", Kit.byte2List(Kit.short2Byte(i)) + " " + temp);
		}

	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		super.overridePendingTransition(R.anim.push_bottom_in, exitAnim);
	}

	@Click
	void btnLogin() {

		MobclickAgent.onEvent(this, "000000001");
		account = etPhoneNum.getText().toString();
		password = etPassWord.getText().toString();
		// Checks run in order: empty account, empty password, fewer than 6 characters, more than
		// 16. The first match shows its toast and sends no request; for example, a 5-character
		// password triggers the length message.
		if (TextUtils.isEmpty(account)) {
			showToast("请输入注册手机号");
		} else if (TextUtils.isEmpty(password)) {
			showToast("请输入您的密码");
		} else if (password.length() < 6) {
			showToast("请输入密码6-16位数字或英文");
		} else if (password.length() > 16) {
			showToast("请输入密码6-16位数字或英文");
		} else {
			// The form is disabled and the spinner shown before any request, so further taps
			// cannot start another login while one is pending.
			enableViews(false);
			btnLogin.setVisibility(View.INVISIBLE);
			ivLoading1.setVisibility(View.VISIBLE);
			ivLoading2.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.progress_login);
			ivLoading2.startAnimation(animation);

			new Thread(new Runnable() {
				@Override
				public void run() {
					// isCancelUpgrade decides whether the version check runs first.
					if (isCancelUpgrade) {
						login(account, password);
					} else {
						checkAppVersion(Kit.getAppVersionName(context));
					}
				}
			}).start();

		}

	}

	private void login(final String account, final String password) {

		String lang = MyConstants.Lang;
		String platform = MyConstants.Platform;
		String timestamp = Kit.getHttpTimestamp();
		// The token is built from the password as typed through Kit.getHttpToken; only the packed
		// form is stored below.
		String token = Kit.getHttpToken(password, timestamp);
		String appVersion = Kit.getAppVersionName(context);

		String subUrl = String.format("/users/%s/login?lang=%s&timestamp=%s&token=%s&platform=%s&appversion=%s", account,
				lang, timestamp, token, platform, appVersion);
		String url = MyConstants.BASE_URL + subUrl;
		Kit.logRequest(url);
		Request request = new Request(url);
		request.setMethod(HttpMethod.Post);

		mApp.httpHelper.execute(request, new HttpModelHandler<LoginResponse>() {

			@Override
			protected void onFailure(HttpException e, Response rsp) {
				Log.e("【Login】", "exception: " + e);
				refreshForLoginError();
			}

			@Override
			protected void onSuccess(LoginResponse response, Response rsp) {
				Kit.logResponse(rsp.getString());
				if (response.isSuccess()) {
					Log.e("【Login】", "isSuccess");
					// Compares with the previously saved account. A different account (or none
					// saved) clears both saved devices; the same account keeps them.
					String lastAccount = settingShareData.getKeyValueString("account_num", "");
					if (lastAccount.equals(account)) {
					} else {
						mApp.cleanLeftDevice();
						mApp.cleanRightDevice();
					}

					settingShareData.setKeyValue("account_num", account);
					// Saved in packed form rather than as typed, under the same preference file
					// that supplies the account field in onResume.
					settingShareData.setKeyValue("account_pass", Kit.packPassword(password));

					JPushInterface.setDebugMode(true);
					JPushInterface.init(context);

					mApp.initForLogin(response.result);

					// Starts the main screen and then finishes, so this screen is removed from the
					// back stack.
					MainActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
					finish();
				} else {
					Log.e("【Login】", "errorInfo:" + response.errorMsgForDeveloper);
					ToastUtils.show(context, response.errorMsgForUser);
					refreshForLoginError();
				}
			}
		});
	}

	/**
	 * Same update flow as the splash screen, but failures restore the form instead of navigating.
	 * Declining an optional update sets isCancelUpgrade and logs in.
	 */
	private void checkAppVersion(final String localVersion) {
		String subUrl = String.format("/updateinfo?lang=%s&version=%s&platform=android", MyConstants.Lang, localVersion);
		String url = MyConstants.BASE_URL + subUrl;
		Kit.logRequest(url);
		Request request = new Request(url);
		request.setMethod(HttpMethod.Get);

		mApp.httpHelper.execute(request, new HttpModelHandler<CheckAppVersionResponse>() {
			@Override
			protected void onFailure(HttpException e, Response rsp) {
				Log.e("【checkAppVersion】", "exception: " + e);
				ToastUtils.show(context, R.string.error_no_network);
				refreshForLoginError();
			}

			@Override
			protected void onSuccess(CheckAppVersionResponse response, Response rsp) {
				Kit.logResponse(rsp.getString());
				if (response.isSuccess()) {
					final AppVersion result = response.result;
					if (result.forceUpdate) {// 强制更新
						DialogUtils.showUpgradeDialog(context, getResources().getString(R.string.notice_app_forceupgrade),
								new ConfirmCallBack() {
									@Override
									public void onConfirm() {
										Kit.downLoadApk(context, result.updateURL);
									}

									@Override
									public void onCancel() {
										finish();
									}
								}, true);
					} else {
						int sub = Kit.compareVersion(result.latestVersion, localVersion);
						Log.e("checkAppVersion", "sub:" + sub);
						if (sub > 0) {
							DialogUtils.showUpgradeDialog(context, getResources().getString(R.string.notice_app_upgrade),
									new ConfirmCallBack() {
										@Override
										public void onConfirm() {
											Kit.downLoadApk(context, result.updateURL);
										}

										@Override
										public void onCancel() {
											isCancelUpgrade = true;
											login(account, password);
										}
									}, false);
						} else {
							login(account, password);
						}
					}
				} else {
					String errorInfo = response.errorMsgForDeveloper;
					Log.e("【checkAppVersion】", "errorInfo:" + errorInfo);
					ToastUtils.show(context, response.errorMsgForUser);
					refreshForLoginError();
				}
			}
		});
	}

	/**
	 * Reverses the loading state: it shows the button, hides and clears the spinner animation, and
	 * re-enables the inputs. It also empties the password so it must be retyped, while the account
	 * stays.
	 */
	private void refreshForLoginError() {
		btnLogin.setVisibility(View.VISIBLE);
		ivLoading2.setVisibility(View.GONE);
		ivLoading2.setAnimation(null);
		ivLoading1.setVisibility(View.GONE);
		enableViews(true);

		etPassWord.setText("");
	}

	@Click
	void btnRegister() {
		MobclickAgent.onEvent(this, "000000002");
		RegisterActivity_.intent(this).start();
	}

	@Click
	void btnForgetPass() {
		MobclickAgent.onEvent(this, "000000003");
		ForgetPassActivity_.intent(this).start();
	}

	@Override
	public void inVokeLeft(TextView left, TextView left1) {
		left.setVisibility(View.GONE);
		left1.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refills the account field whenever the screen resumes, using the value saved by the last
		// successful login.
		etPhoneNum.setText(settingShareData.getKeyValueString("account_num", ""));
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	/**
	 * One flag drives both locking the form during a request and unlocking it afterward: the two
	 * text fields are enabled or disabled, and the three buttons toggle their clickability.
	 */
	private void enableViews(boolean flag) {
		etPhoneNum.setEnabled(flag);
		etPassWord.setEnabled(flag);
		btnLogin.setClickable(flag);
		etPhoneNum.setClickable(flag);
		btnRegister.setClickable(flag);
		btnForgetPass.setClickable(flag);
	}

	@LongClick
	void ivLogo() {
		showChangeModeDialog(context, onInputClick);
	}

	OnInputClick onInputClick = new OnInputClick() {

		@Override
		public void confirm(String password) {
			// Only an exact match flips the mode. The new value is saved so it persists, and the
			// toast names the mode now active. Any other entry leaves the mode unchanged.
			if (password.equals("666666")) {
				MyConstants.isDebugMode = !MyConstants.isDebugMode;
				SettingShareData.getInstance(context).setKeyValue("IsTestMode", MyConstants.isDebugMode);
				ToastUtils.show(context, "已切换为" + (MyConstants.isDebugMode ? "测试" : "正式"));
			} else {
				ToastUtils.show(context, "授权码错误！");
			}
		}

		@Override
		public void cancel() {
		}
	};
	public void showChangeModeDialog(Context context, OnInputClick onInputClick) {
		ChangeModeDialog dialog = new ChangeModeDialog(context, onInputClick);

		// Dialog width is 80% of mApp.widthPixels, truncated to an int; for example, 1080 px gives
		// 864.
		dialog.setWidth((int) (mApp.widthPixels * 0.8f));

		dialog.show();
	}
}
