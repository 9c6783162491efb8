/*
 * Shows the foot-sampling history for one day by loading a text report from the server and a chart
 * web page for the same date. On startup it picks yesterday. Tapping the date label opens a
 * picker, and the chosen day takes the same route. Both routes go through loadHistoryData, which
 * starts the report request and loads the chart URL into the WebView. The WebView runs JavaScript,
 * skips the cache, renders in software and swallows every touch, so the chart cannot be interacted
 * with.
 */
package com.renmenia.android.mode.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.renmenia.android.mode.interfaces.WellCallBack;
import com.renmenia.android.mode.net.response.GetSamplingReportResponse;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.Settings;
import com.renmenia.android.utils.TimeUtil;
import com.renmenia.android.view.DateSelector;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_sampling_pelmatic_history)
public class SamplingPelmaticHistoryActivity extends BaseActivity {

    @ViewById
    LinearLayout llLeftAndRight, llTempHistory;
    @ViewById
    RelativeLayout rlDailyBottom, rlLeftDate;
    @ViewById
    TextView tvSelectedDay, tvSelectedDayReport;
    @ViewById
    WebView wbHistoryCurve;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here also
     * run on the main thread and may touch views.
     */
    private Handler handler = new Handler();

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    void initAfterViews() {
        // 开启javascript支持
        wbHistoryCurve.getSettings().setJavaScriptEnabled(true);
        // 自适应屏幕
        wbHistoryCurve.getSettings().setUseWideViewPort(true);
        wbHistoryCurve.setVerticalFadingEdgeEnabled(false);
        // With LOAD_NO_CACHE, each date's chart page is fetched from the network instead of being
        // served from the WebView cache.
        wbHistoryCurve.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The listener returns true for every event, so taps, scrolls and zoom gestures never
        // reach the page.
        wbHistoryCurve.setOnTouchListener(webViewOnTouchListener);
        wbHistoryCurve.setWebViewClient(webClient);
        // Renders this view with a software layer instead of a hardware one.
        wbHistoryCurve.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // 延迟加载数据
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initLoadData();
            }
        }, 1);
    }

    private void initLoadData() {
        // Subtracting 86400000 ms (24 × 60 × 60 × 1000) gives the same clock time one day earlier,
        // so a current time of 10:00 on the 5th becomes 10:00 on the 4th.
        long yesterdayTime = new Date().getTime() - 86400000L;
        Date date = new Date(yesterdayTime);
        // One format of the date goes to the server requests and the other is shown on the label;
        // the picker callback converts between them.
        String selectedDate = TimeUtil.getDateStringByYMD(date);
        String cnDate = TimeUtil.getDateStringByCNYMD(date);
        tvSelectedDay.setText(cnDate);
        loadHistoryData(selectedDate);
    }

    @Click
    void ibBack() {
        finish();
    }

    @Click
    void tvSelectedDay() {
        // The picker returns the chosen date as display text. That text is written to the label
        // first and then parsed back with getDateByCNYMD. If parsing throws, the label still shows
        // the new text but no data is loaded, and only a stack trace is printed.
        DateSelector dateSelector = new DateSelector(this, new WellCallBack() {
            @Override
            public void contentBack(String content) {
                tvSelectedDay.setText(content);
                try {
                    Date date = TimeUtil.getDateByCNYMD(content);
                    String selectedDate = TimeUtil.getDateStringByYMD(date);
                    loadHistoryData(selectedDate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Shows the picker popup centred over the activity's content root, shifted 200 px upward.
        dateSelector.showAtLocation(findViewById(android.R.id.content), Gravity.CENTER, 0, -200);
    }

    /*
     * Description： 获取历史数据
     */
    private void loadHistoryData(String selectedDate) {
        Log.e("【loadHistoryData】", "selectedDate:" + selectedDate);
        // 获取历史报告数据
        getSamplingReport(selectedDate);
        // 加载历史数据网页
        String dateArray = "[" + selectedDate + "," + selectedDate + "]";
        // The chart URL carries the user id, the username, the date array and the pelmatic
        // sampling mode as query parameters.
        String url = MyConstants.BASE_HTML_URL + "?userID=" + mApp.userInfo.userid + "&serverDayTime=" + dateArray
                + "&userName=" + mApp.userInfo.username + "&SamplingMode=" + Settings.SamplingMode_Pelmatic;
        Log.e(Kit.getLine(), url);
        wbHistoryCurve.loadUrl(url);
        wbHistoryCurve.requestFocus();
    }

    /*
     * Description： 得到取样报告信息
     */
    private void getSamplingReport(String datetime) {
        // /messages/{username}/datetime/{datetime}
        String url = MyConstants.BASE_URL
                + String.format("/messages/%s/datetime/%s?lang=%s&measurepart=foot", mApp.userInfo.username, datetime,
                MyConstants.Lang);
        Kit.logRequest(url);
        Request request = new Request(url);
        request.setMethod(HttpMethod.Get);
        // The request is asynchronous. On failure the report label shows the no-network text. On
        // success it shows the server's message in the colour the server returns.
        mApp.httpHelper.execute(request, new HttpModelHandler<GetSamplingReportResponse>() {

            @Override
            protected void onFailure(HttpException cause, Response response) {
                Log.e("【getSamplingReport】", "exception: " + cause);
                tvSelectedDayReport.setText(R.string.error_no_network);
            }

            @Override
            protected void onSuccess(GetSamplingReportResponse response, Response responseInfo) {
                Kit.logResponse(responseInfo.getString());
                tvSelectedDayReport.setText(response.result.msg);
                tvSelectedDayReport.setTextColor(Kit.int2Color(response.result.color));
            }
        });
    }

    /**
     * 拦截WebView的触摸事件
     */
    private View.OnTouchListener webViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true marks the event as consumed, so the WebView's own touch handling
            // never runs.
            return true;
        }
    };

    /**
     * 在点击请求的是链接才会调用，重写此方法返回true表明点击网页里面的链接还是在当前的webview里跳转，不跳到浏览器那边。
     */
    private WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads the link in this same WebView and returns true, so navigation never leaves the
            // app for a browser.
            view.loadUrl(url);
            return true;
        }
    };
}
