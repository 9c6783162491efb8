/*
 * Runs the forgot-password screen: the user enters an 11-character phone number, asks for a
 * verification code, then submits the number with the code. Once the server accepts the code, the
 * screen opens ResetPassActivity_ with both values and closes itself. Asking for a code starts a
 * 60-second countdown on the send button. A pooled worker thread runs the countdown and posts each
 * tick to the UI through handler. The fields time, isRun and countdown are shared between that
 * thread and the UI thread, and a failed send calls resetView to stop the countdown early.
 */
package com.renmenia.android.mode.activity;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.renmenia.android.utils.ThreadPool;
import com.renmenia.android.utils.ToastUtils;
import com.renmenia.android.view.ClearEditText;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_forget_pass)
public class ForgetPassActivity extends BaseActivity {

    @ViewById
    RelativeLayout rlForgetPass;

    @ViewById
    TextView tvTitle;

    @ViewById
    ClearEditText etPhoneNum;

    @ViewById
    LinearLayout llVerifyCode;
    @ViewById
    ClearEditText etVerifyCode;
    @ViewById
    Button btnGetVerifyCode;
    /**
     * Created along with the activity, so it is bound to that thread's looper, the UI thread, and
     * the countdown thread reaches the button only through runnables posted here.
     */
    Handler handler = new Handler();

    /**
     * Seconds left in the countdown: -1 until the first calcTime, 60 when a countdown starts, and
     * 0 once resetView stops it.
     */
    private volatile int time = -1;
    /**
     * Cleared by resetView to end a running countdown loop; calcTime sets it again before it
     * starts a new one.
     */
    private volatile boolean isRun = true;
    /**
     * Number of the latest countdown thread; an older thread that sees a newer number returns.
     */
    private volatile int countdown;

    @AfterViews
    void initAfterViews() {
        List<Integer> list = new ArrayList<Integer>();
        list.add(tvTitle.getId());
        mApp.setTextFace(rlForgetPass, list);
        tvTitle.setText(getResources().getString(R.string.forget_pass_title));
    }

    @Click
    void title_left() {
        hideKeyboard();
        finish();
    }

    @Click
    void btnGetVerifyCode() {
        // The analytics event is sent on every tap, before validation, so taps with a bad number
        // are counted too.
        MobclickAgent.onEvent(this, "000000005");

        String cellphone = etPhoneNum.getText().toString();

        // Only emptiness and length are checked, so any 11-character input passes, digits or not;
        // other lengths get the wrong-number toast and send nothing.
        if (TextUtils.isEmpty(cellphone)) {
            showToast("手机号码不可为空");
        } else if (cellphone.length() != 11) {
            showToast("请输入正确的手机号");
        } else {
            // The countdown starts before the request is sent, so the button is disabled at once;
            // the failure paths in getVerifyCode undo this through resetView.
            calcTime();
            getVerifyCode(cellphone);
        }
    }

    private void getVerifyCode(String cellphone) {
        // Example: 12345678901 gives /users/12345678901/forgettingpwd/verifycode?lang= followed by
        // MyConstants.Lang, and BASE_URL is then put in front.
        String temUrl = String.format("/users/%s/forgettingpwd/verifycode?lang=%s", cellphone,
                MyConstants.Lang);
        temUrl = MyConstants.BASE_URL + temUrl;

        Kit.logRequest(temUrl);
        Request get = new Request(temUrl);
        get.setMethod(HttpMethod.Get);
        mApp.httpHelper.execute(get, new HttpModelHandler<CommonResponse>() {

            @Override
            protected void onFailure(HttpException e, Response rsp) {
                Log.e("【getVerifyCode】", "exception: " + e);
                ToastUtils.show(ForgetPassActivity.this.context, R.string.error_no_network);
                // A network failure stops the countdown, so the user can ask for a code again
                // right away.
                resetView();
            }

            @Override
            protected void onSuccess(CommonResponse res, Response rsp) {
                Kit.logResponse(rsp.getString());
                // On success the countdown keeps running; when the server refuses, the user sees
                // the server's message and the button is enabled again.
                if (res.isSuccess()) {
                    showToast("验证码已发送");
                } else {
                    Log.e("【getVerifyCode】", "errorInfo:" + res.errorMsgForDeveloper);
                    ToastUtils.show(ForgetPassActivity.this.context, res.errorMsgForUser);
                    resetView();
                }
            }
        });

    }

    @Click
    void btnNextStep() {
        String cellphone = etPhoneNum.getText().toString();
        String verifyCode = etVerifyCode.getText().toString();

        // The checks run in this order, so an empty number and a wrong-length number show the same
        // toast, and an empty code is reported before a wrong length.
        if (TextUtils.isEmpty(cellphone)) {
            showToast("请输入正确的手机号");
        } else if (TextUtils.isEmpty(verifyCode)) {
            showToast("请输入验证码");
        } else if (cellphone.length() != 11) {
            showToast("请输入正确的手机号");
        } else {
            checkVerifyCode(cellphone, verifyCode);
        }
    }

    private void checkVerifyCode(final String cellphone, final String verifyCode) {
        String temUrl = String.format("/users/%s/verifycodevalidity/%s?util=forgettingpwd&lang=%s",
                cellphone, verifyCode, MyConstants.Lang);
        temUrl = MyConstants.BASE_URL + temUrl;

        Kit.logRequest(temUrl);
        Request get = new Request(temUrl);
        get.setMethod(HttpMethod.Get);
        mApp.httpHelper.execute(get, new HttpModelHandler<CommonResponse>() {

            @Override
            protected void onFailure(HttpException e, Response rsp) {
                Log.e("【checkVerifyCode】", "exception: " + e);
                // Unlike getVerifyCode, a failure here leaves the countdown and button as they
                // are, so the user can just tap next again.
                ToastUtils.show(ForgetPassActivity.this.context, R.string.error_no_network);
            }

            @Override
            protected void onSuccess(CommonResponse res, Response rsp) {
                Kit.logResponse(rsp.getString());
                if (res.isSuccess()) {
                    // Passes the checked number and code on to the reset screen and finishes this
                    // one, so back does not return to it.
                    ResetPassActivity_.intent(ForgetPassActivity.this.context).cellphone(cellphone).verifyCode(verifyCode).start();
                    finish();
                } else {
                    Log.e("【checkVerifyCode】", "errorInfo:" + res.errorMsgForDeveloper);
                    ToastUtils.show(ForgetPassActivity.this.context, res.errorMsgForUser);
                }
            }
        });
    }

    /**
     * Stops any running countdown at its next loop check and puts the send button back in its
     * enabled state at once.
     */
    private void resetView() {
        time = 0;
        isRun = false;
        btnGetVerifyCode.setEnabled(true);
        btnGetVerifyCode.setText("获取验证码");
    }

    /**
     * Each call takes a new id from countdown, so a thread from an earlier call sees the newer
     * number and exits instead of ticking the same button. Each pass posts a label update, lowers
     * time by one and sleeps one second; after 60 passes time is 0, so the thread posts the
     * enabled button and returns.
     */
    public void calcTime() {
        // Enables the code field once a code has been asked for.
        etVerifyCode.setEnabled(true);
        isRun = true;
        time = 60;
        btnGetVerifyCode.setEnabled(false);
        final int id = ++countdown;
        ThreadPool.getInstance().exeRun(new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked about once a second, so resetView or a newer calcTime ends this loop
                // within roughly a second.
                while (isRun && id == countdown) {
                    if (time > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Reads time when the posted runnable runs on the UI thread, not
                                // when it was queued.
                                btnGetVerifyCode.setText(time + "s");
                            }
                        });
                        time--;
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                btnGetVerifyCode.setEnabled(true);
                                btnGetVerifyCode.setText("获取验证码");
                            }
                        });
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the sleep short; the loop carries on.
                        e.printStackTrace();
                    }
                }
            }
        }));
    }
}
