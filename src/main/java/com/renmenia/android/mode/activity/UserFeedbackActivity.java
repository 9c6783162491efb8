/*
 * Feedback form whose input box is sized to a quarter of the screen height. The title bar's
 * right-hand button is turned into a submit button. Submitting trims the text, and if it is empty
 * shows a toast without sending. Otherwise it POSTs the text as a JSON body to the user's
 * feedbacks endpoint with the session id. On a successful reply the box is cleared; on a failed
 * reply or network error the text stays so it can be sent again.
 */
package com.renmenia.android.mode.activity;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.content.JsonBody;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.mode.net.request.UserFeedback;
import com.renmenia.android.mode.net.response.CommonResponse;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.view.ClearEditText;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_user_back)
public class UserFeedbackActivity extends BaseActivity {

    @ViewById
    ClearEditText etUserFeedBack;
    @ViewById
    LinearLayout llUserback;
    @ViewById
    TextView title_right, tvTitle;

    @AfterViews
    void initAfterViews() {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        idList.add(tvTitle.getId());
        layoutParam();
        mApp.setTextFace(llUserback, idList);
        tvTitle.setText(getResources().getString(R.string.use_feedback));
        // title_right is hidden by default in the shared title bar layout only as far as this call
        // makes it visible; its click is handled by title_right() below.
        title_right.setVisibility(View.VISIBLE);
        title_right.setText(getResources().getString(R.string.commit));
    }

    private void layoutParam() {
        // 设置输入框高度
        LinearLayout.LayoutParams etUserFeedBackParam = (LinearLayout.LayoutParams) etUserFeedBack.getLayoutParams();
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Sets the height to 25% of the screen's pixel height, truncated to int. For example, 1920
        // px gives 480 px.
        etUserFeedBackParam.height = (int) (screenHeight * 0.25);
    }

    @Click
    void title_left() {
        // The keyboard is hidden before the screen closes.
        hideKeyboard();
        finish();
    }

    @Click
    void title_right() {
        // Trimming means text made only of spaces or newlines counts as empty and is rejected.
        String content = etUserFeedBack.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToast("反馈信息不能为空");
        } else {
            commitFeedback(content);
        }
    }

    /**
     * 提交用户反馈
     *
     * @param content 反馈内容
     */
    private void commitFeedback(String content) {
        // /users/{username}/feedbacks
        String url = MyConstants.BASE_URL
                + String.format("/users/%s/feedbacks?sid=%s&lang=%s", mApp.userInfo.username, mApp.userInfo.sessionid,
                MyConstants.Lang);
        UserFeedback userFeedback = new UserFeedback();
        userFeedback.feedback = content;
        // The UserFeedback object, with only its feedback field set, is serialised as the JSON
        // request body and sent with POST.
        JsonBody httpBody = new JsonBody(userFeedback);
        Request request = new Request(url);
        request.setHttpBody(httpBody, HttpMethod.Post);
        Kit.logRequest(request.toString());
        mApp.httpHelper.execute(request, new HttpModelHandler<CommonResponse>() {

            @Override
            protected void onFailure(HttpException cause, Response response) {
                Log.e("【commitFeedback】", "exception: " + cause);
                showToast(R.string.error_no_network);
            }

            @Override
            protected void onSuccess(CommonResponse jsonBean, Response responseInfo) {
                Log.e("【commitFeedback】", "response:" + responseInfo.getString());
                // The HTTP call can succeed while the server still reports an error; isSuccess()
                // tells the two apart, and errorMsgForUser is shown in the failure toast.
                if (jsonBean.isSuccess()) {
                    showToast("反馈提交成功");
                    // The input is cleared only after the server reports success.
                    etUserFeedBack.setText("");
                } else {
                    showToast("反馈提交失败: " + jsonBean.errorMsgForUser);
                }
            }
        });
    }

}
