/*
 * Settings screen that shows the app version, opens the password editor, logs the user out and
 * checks the server for updates. The version check runs only outside debug mode. It sends the
 * local version name to the update endpoint and then picks one of three dialogs: forced upgrade,
 * optional upgrade, or "no upgrade needed". Logout ends the session and disconnects devices, then
 * starts the login screen, broadcasts LOGIN_OUT_ACTION to any registered receivers and closes this
 * screen.
 */
package com.renmenia.android.mode.activity;

import android.content.Intent;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.renmenia.android.MyApplication;
import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.mode.interfaces.ConfirmCallBack;
import com.renmenia.android.mode.net.entity.AppVersion;
import com.renmenia.android.mode.net.response.CheckAppVersionResponse;
import com.renmenia.android.utils.DialogUtils;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.ToastUtils;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_setting)
public class SettingActivity extends BaseActivity {

    @ViewById
    LinearLayout llLoginOut, llSetting;
    @ViewById
    TextView tvCurVersion, tvTitle;

    @AfterViews
    void initAfterViews() {
        // The title's id is passed to setTextFace together with the root layout llSetting.
        ArrayList<Integer> idList = new ArrayList<Integer>();
        idList.add(tvTitle.getId());
        mApp.setTextFace(llSetting, idList);
        tvTitle.setText(getResources().getString(R.string.setting));
        // In debug mode the version label gets a "Test Mode: " prefix, so builds can be told apart
        // on screen.
        if (MyConstants.isDebugMode) {
            tvCurVersion.setText("Test Mode: " + Kit.getAppVersionName(this));
        } else {
            tvCurVersion.setText(Kit.getAppVersionName(this));
        }
    }

    @Click
    void title_left() {
        finish();
    }

    @Click
    void rlCurrentVersion() {
        // In debug mode tapping the version row does nothing, so no update check is made.
        if (!MyConstants.isDebugMode) {
            checkAppVersion(Kit.getAppVersionName(context));
        }
    }

    @Click
    void rlModifyPassInfo() {
        // Starts the password screen with FLAG_ACTIVITY_NEW_TASK.
        ModifyPasswordActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
    }

    @Click
    void btnLoginOut() {
        DialogUtils.showConfirmDialog(context, getResources().getString(R.string.login_out_notice), true, new ConfirmCallBack() {

            @Override
            public void onConfirm() {
                // Session logout and device disconnection happen before the login screen starts.
                MyApplication.getInstance().logout();
                mApp.disconnectDevices();
                LoginActivity_.intent(context).start();
                // The LOGIN_OUT_ACTION broadcast lets other components registered for it react to
                // the logout; this screen then finishes itself.
                Intent exitIntent = new Intent();
                exitIntent.setAction(MyConstants.LOGIN_OUT_ACTION);
                sendBroadcast(exitIntent);
                finish();
            }

            @Override
            public void onCancel() {
                // Nothing to do
            }
        });
    }

    /**
     * 检测软件是否需要升级
     *
     * @param localVersion 本地版本号
     */
    private void checkAppVersion(final String localVersion) {
        // /updateinfo?lang={lang}&version={appVersion}&platform=android
        String url = MyConstants.BASE_URL
                + String.format("/updateinfo?lang=%s&version=%s&platform=android", MyConstants.Lang, localVersion);
        Kit.logRequest(url);
        Request request = new Request(url);
        request.setMethod(HttpMethod.Get);
        mApp.httpHelper.execute(request, new HttpModelHandler<CheckAppVersionResponse>() {

            @Override
            protected void onFailure(HttpException e, Response response) {
                Log.e("【checkAppVersion】", "exception: " + e);
                ToastUtils.show(context, R.string.error_no_network);
            }

            @Override
            protected void onSuccess(CheckAppVersionResponse response, Response rsp) {
                Kit.logResponse(rsp.getString());
                // When isSuccess() is false, the developer error text is logged and only the
                // user-facing error is toasted; no dialog appears.
                if (response.isSuccess()) {
                    final AppVersion result = response.result;
                    // forceUpdate takes precedence. When it is set, the upgrade dialog is shown
                    // without comparing versions at all.
                    if (result.forceUpdate) {
                        // The final argument is true here and false for the optional upgrade
                        // below, which is what separates the forced dialog from the optional one.
                        DialogUtils.showUpgradeDialog(context, getResources().getString(R.string.notice_app_forceupgrade), new ConfirmCallBack() {

                            @Override
                            public void onConfirm() {
                                // Confirming starts the APK download from the server-supplied
                                // updateURL.
                                Kit.downLoadApk(context, result.updateURL);
                            }

                            @Override
                            public void onCancel() {
                                // Nothing to do
                            }
                        }, true);
                    } else {
                        // As used here, a positive result means the server's latestVersion is
                        // newer than the local one. Only then is an upgrade offered; zero or
                        // negative leads to the no-upgrade notice.
                        int sub = Kit.compareVersion(result.latestVersion, localVersion);
                        Log.e("checkAppVersion", "sub:" + sub);
                        if (sub > 0) {
                            DialogUtils.showUpgradeDialog(context, getResources().getString(R.string.notice_app_upgrade), new ConfirmCallBack() {

                                @Override
                                public void onConfirm() {
                                    Kit.downLoadApk(context, result.updateURL);
                                }

                                @Override
                                public void onCancel() {
                                    // Nothing to do
                                }
                            }, false);
                        } else {
                            // An informational dialog; both confirm and cancel do nothing.
                            DialogUtils.showConfirmDialog(context, getResources().getString(R.string.notice_app_noupgrade), false, new ConfirmCallBack() {

                                @Override
                                public void onConfirm() {
                                }

                                @Override
                                public void onCancel() {
                                    // Nothing to do
                                }
                            });
                        }
                    }
                } else {
                    Log.e("【checkAppVersion】", "errorInfo:" + response.errorMsgForDeveloper);
                    ToastUtils.show(context, response.errorMsgForUser);
                }
            }
        });
    }
}
