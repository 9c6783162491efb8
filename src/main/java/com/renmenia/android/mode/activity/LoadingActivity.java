/*
 * Splash screen that, from API 19 up, runs a chain of asynchronous requests before leaving.
 * getUrlSet fetches server addresses and may replace MyConstants.BASE_URL. checkAppVersion then
 * asks for update info from that possibly new base, and tryAutoLogin silently logs in with stored
 * credentials. A successful login opens the main screen through showMain, while failures and
 * missing credentials end in waitForLoading, which opens the guide or login screen. Both exits are
 * timed against startTime, and all delayed posts share one Handler that onDestroy clears.
 */
package com.renmenia.android.mode.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.renmenia.android.MyApplication;
import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.interfaces.ConfirmCallBack;
import com.renmenia.android.mode.net.entity.AppVersion;
import com.renmenia.android.mode.net.response.CheckAppVersionResponse;
import com.renmenia.android.mode.net.response.LoginResponse;
import com.renmenia.android.mode.net.response.UrlSetResponse;
import com.renmenia.android.utils.DialogUtils;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.SettingShareData;
import com.renmenia.android.utils.SystemUtils;
import com.renmenia.android.utils.ToastUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_loading)
public class LoadingActivity extends Activity {
	@ViewById
	RelativeLayout rlLoading;
	@ViewById
	ImageView ivLoading2;
	@ViewById
	TextView tvVersion;

	private Context context;
	private MyApplication mApp;

	/**
	 * Splash duration in milliseconds used only by waitForLoading. Debug mode drops it to 1 ms so
	 * the fallback path leaves at once, while Min_LoadingTime stays 3000 and the login path still
	 * waits.
	 */
	private long LoadingTime = 3000;
	private final long Min_LoadingTime = 3000;

	private Handler handler = new Handler();

	/**
	 * Set when the activity object is constructed, so both delays are measured from creation, not
	 * from when the requests finish.
	 */
	private long startTime = System.currentTimeMillis();

	@AfterViews
	void initAfterView() {
		mApp = (MyApplication) getApplication();
		context = this;

		tvVersion.setText("v" + Kit.getAppVersionName(context));

		// Below API 19 no request is sent and no timer is posted. The splash stays until the user
		// confirms the dialog, which finishes the activity.
		if (Build.VERSION.SDK_INT < 19) {
			String info = "您的系统版本过低，\n运行此软件需要4.4及以上的系统。";
			DialogUtils.showConfirmDialog(context, info, false, new ConfirmCallBack() {
				@Override
				public void onConfirm() {
					finish();
				}

				@Override
				public void onCancel() {
				}
			});
		} else {
			SystemUtils.setTranslucentStatus(this, true);
			// Application setup comes before the requests, which all go through mApp.httpHelper.
			mApp.initForLoading();
			mApp.setTextFace(rlLoading, null);

			Animation animation = AnimationUtils.loadAnimation(LoadingActivity.this, R.anim.progress_loading);
			ivLoading2.startAnimation(animation);

			if (MyConstants.isDebugMode) {
				LoadingTime = 1L;
			}

			// Starts the request chain. Each callback triggers the next step, so nothing after
			// this line waits on results.
			getUrlSet(Kit.getAppVersionName(context));
		}
	}

	/**
	 * Queries the base server with the language and the local app version. A network failure still
	 * continues to checkAppVersion against the unchanged BASE_URL. A server-down reply only shows
	 * its message and stops the chain, leaving the splash on screen.
	 */
	private void getUrlSet(final String localVersion) {
		String subUrl = String.format("/?lang=%s&appversion=%s", MyConstants.Lang, localVersion);
		String url = MyConstants.BASE_URL + subUrl;
		Kit.logRequest(url);

		Request request = new Request(url);
		request.setMethod(HttpMethod.Get);

		mApp.httpHelper.execute(request, new HttpModelHandler<UrlSetResponse>() {
			@Override
			protected void onFailure(HttpException e, Response rsp) {
				Log.e("【getUrlSet】", "exception: " + e);
				ToastUtils.show(context, R.string.error_no_network);
				checkAppVersion(localVersion);
			}

			@Override
			protected void onSuccess(UrlSetResponse response, Response rsp) {
				Kit.logResponse(rsp.getString());
				if (response.isServerDown) {
					ToastUtils.show(context, response.serverDownMsg);
				} else {
					if (!TextUtils.isEmpty(response.userBaseURL)) {
						// Overwrites the global base URL, so checkAppVersion and later requests
						// use the address from this response. The other two URLs are replaced only
						// when the response gives non-empty values.
						MyConstants.BASE_URL = response.userBaseURL;
						if (!TextUtils.isEmpty(response.showTemperatureURL)) {
							MyConstants.BASE_HTML_URL = response.showTemperatureURL;
						}
						if (!TextUtils.isEmpty(response.showHelpPageURL)) {
							MyConstants.URL_Instructions = response.showHelpPageURL;
						}
						checkAppVersion(localVersion);
					} else {
						String errorInfo = "userBaseURL = null";
						Log.e("【getUrlSet】", "errorInfo:" + errorInfo);
						ToastUtils.show(context, "网络异常，获取连接地址为空");
						waitForLoading();
					}
				}
			}
		});
	}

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
				waitForLoading();
			}

			@Override
			protected void onSuccess(CheckAppVersionResponse response, Response rsp) {
				Kit.logResponse(rsp.getString());
				if (response.isSuccess()) {
					final AppVersion result = response.result;
					// On a forced update, confirming starts the APK download without leaving the
					// splash, and cancelling closes it, so the app cannot proceed past this point.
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
						// Only a positive result offers the optional update. Zero or negative goes
						// straight to auto-login, and declining the dialog also continues with
						// tryAutoLogin.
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
											tryAutoLogin();
										}
									}, false);
						} else {
							tryAutoLogin();
						}
					}
				} else {
					String errorInfo = response.errorMsgForDeveloper;
					Log.e("【checkAppVersion】", "errorInfo:" + errorInfo);
					ToastUtils.show(context, response.errorMsgForUser);
					waitForLoading();
				}
			}
		});
	}

	/**
	 * Both the stored account and password must be non-empty; otherwise no login is attempted and
	 * the timed fallback runs.
	 */
	protected void tryAutoLogin() {
		String account = mApp.getAccount();
		String password = mApp.getPassword();
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password))
			silentLogin(account, password);
		else {
			waitForLoading();
		}

	}

	private void silentLogin(String account, String password) {
		String lang = MyConstants.Lang;
		String platform = MyConstants.Platform;
		String timestamp = Kit.getHttpTimestamp();
		// The token is Kit.md5 of the stored value followed by the timestamp, so it differs for
		// each request timestamp.
		String token = Kit.md5(password + timestamp);// 保存的已是 Kit.packPassword(密码)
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
				Log.e("【silentLogin】", "exception: " + e);
				waitForLoading();
			}

			@Override
			protected void onSuccess(LoginResponse response, Response rsp) {
				Kit.logResponse(rsp.getString());
				if (response.isSuccess()) {
					Log.e("【silentLogin】", "isSuccess");
					JPushInterface.setDebugMode(true);
					JPushInterface.init(context);

					mApp.initForLogin(response.result);

					// Example: a login finishing 1200 ms after startTime gives 3000 − 1200 = 1800
					// ms, which is posted. Finishing at 3500 ms gives −500, so showMain runs at
					// once. Because Min_LoadingTime is used, debug mode does not shorten this
					// path.
					long delay = (startTime + Min_LoadingTime) - System.currentTimeMillis();
					if (delay > 0) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								showMain();
							}
						}, delay);
					} else {
						showMain();
					}
				} else {
					Log.e("【silentLogin】", "errorInfo:" + response.errorMsgForUser);
					waitForLoading();
				}
			}
		});
	}

	protected void showMain() {
		// Starts the main screen and then finishes so the splash is not left in the back stack.
		MainActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
		finish();
	}

	private void waitForLoading() {
		// Clamped to at least 1 ms so navigation always goes through the handler. For example, a
		// failure at 4000 ms gives −1000, which is raised to 1.
		long delay = (startTime + LoadingTime) - System.currentTimeMillis();
		if (delay < 1) {
			delay = 1;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLoadingFinished();
			}
		}, delay);
	}

	private void onLoadingFinished() {
		// The "isGuide" flag defaults to false when never set, which sends the user to the guide
		// screen; true goes to login.
		boolean isGuide = SettingShareData.getInstance(context).getKeyValueBoolean("isGuide", false);
		if (isGuide) {
			LoginActivity_.intent(context).start();
		} else {
			GuideActivity_.intent(context).start();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Drops pending showMain and onLoadingFinished runnables, so a destroyed splash does not
		// start another activity later.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		// Replaces whatever enter animation callers pass with push_bottom_in, while keeping their
		// exit animation.
		super.overridePendingTransition(R.anim.push_bottom_in, exitAnim);
	}
}
