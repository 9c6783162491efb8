/*
 * Shows one message passed in the myMessage extra: its title, creation date, content and, if set,
 * the date of the analysed data it refers to. When showWebView is true it also loads a chart page
 * for that date into a WebView that ignores touches. Opening the screen always sends a PUT marking
 * the message read on the server, and the result is only logged.
 */
package com.renmenia.android.mode.activity;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.renmenia.android.mode.net.entity.UserMessage;
import com.renmenia.android.mode.net.response.CommonResponse;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_my_message_detail)
public class MyMessageDetailActivity extends BaseActivity {
    @ViewById
    TextView tvTitle, tvMsgTitle, tvMsgTime, tvMsgContent, tvParserDate;

    @ViewById
    RelativeLayout rlMyMsgDetail;

    @ViewById
    WebView webView;

    @Extra
    UserMessage myMessage;

    @Extra
    boolean showWebView;

    /**
     * dateFormat is used for text shown to the user; date gives the compact day value put in the
     * chart page's query.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");

    SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");


    // 消费所有触摸事件，网页不响应用户操作
    View.OnTouchListener webViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    };

    WebViewClient webClient = new WebViewClient() {
        // Loads followed links inside this WebView instead of handing them to another app.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    };
    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    void initAfterViews() {
        // Reloads the locally saved user when the shared record is null, because both the chart
        // URL and the read request need its fields.
        if(mApp.userInfo == null)
            mApp.userInfo = mApp.readLocalUserInfo();

        if (showWebView) {
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.setVerticalFadingEdgeEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setOnTouchListener(webViewOnTouchListener);
            webView.setWebViewClient(webClient);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // The query names the user and repeats the analysed day as both entries of the
            // bracketed serverDayTime list, followed by SamplingMode_Pectoral and viewmode 1.
            String url = MyConstants.BASE_HTML_URL + "?userID=" +
                    mApp.userInfo.userid +
                    "&serverDayTime=[" +
                    date.format(myMessage.dateOfAnalyzedData)+","+date.format(myMessage.dateOfAnalyzedData) +
                    "]&userName=" +
                    mApp.userInfo.username +
                    "&SamplingMode=" +
                    Settings.SamplingMode_Pectoral+"&viewmode=1";
            webView.loadUrl(url);
            Log.d("url", url);
        }else{
            // GONE, so the hidden web view takes no space in the layout.
            webView.setVisibility(View.GONE);
        }
        ArrayList<Integer> idList = new ArrayList<Integer>();
        idList.add(tvTitle.getId());
        mApp.setTextFace(rlMyMsgDetail, idList);
        tvTitle.setText(getResources().getString(R.string.message_detail));
        tvMsgTitle.setText(myMessage.title);
        tvMsgTime.setText(dateFormat.format(myMessage.createDatetime));
        tvMsgContent.setText(myMessage.content);
        // With no analysis date (null or 0) the line is hidden but keeps its layout space, since
        // it is set INVISIBLE rather than GONE.
        if (myMessage.dateOfAnalyzedData == null || myMessage.dateOfAnalyzedData == 0) {
            tvParserDate.setVisibility(View.INVISIBLE);
        } else {
            tvParserDate.setText("分析结果来自于" + dateFormat.format(myMessage.dateOfAnalyzedData) + "体温数据");
        }

        // Marks the message read using the session id. This runs every time the screen opens,
        // whether or not the web view is shown.
        String url = MyConstants.BASE_URL + String.format("/messages/%s/read?sid=%s", myMessage.mid, mApp.userInfo.sessionid);

        Request req = new Request(url);
        req.setMethod(HttpMethod.Put);
        Kit.logRequest(req.toString());
        mApp.httpHelper.execute(req, new HttpModelHandler<CommonResponse>() {
            @Override
            protected void onFailure(HttpException e, Response rsp) {
                // Failure is only logged; the screen shows no error.
                Log.e("【Login】", "exception: " + e);
            }

            @Override
            protected void onSuccess(CommonResponse response, Response rsp) {
                Kit.logResponse(rsp.getString());
                if (response.isSuccess()) {
                    Log.e("【Login】", "isSuccess");
                }
            }
        });
    }

    @Click
    void title_left() {
        finish();
    }

}
