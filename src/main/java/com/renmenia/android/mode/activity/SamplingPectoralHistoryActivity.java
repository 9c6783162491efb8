/*
 * Shows pectoral-mode history in two tabs. The daily tab shows a report for one chosen date:
 * yesterday at start, later any date picked in DateSelector. For that date, wbHistoryDaily loads a
 * page and an HTTP request fills tvSelectedDayReport with a coloured summary. The monthly tab
 * loads a page into wbHistoryMonth for a month count chosen in the spinner and a side chosen with
 * two check boxes. Tab clicks only swap visibility. The monthly page loads when the spinner or the
 * side changes, or when the tab is opened before any monthly load has happened.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

import java.util.ArrayList;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_sampling_pectoral_history)
public class SamplingPectoralHistoryActivity extends BaseActivity {
    @ViewById
    LinearLayout llTempHistory;
    @ViewById
    RelativeLayout rlLeftDate;
    @ViewById
    RelativeLayout rlDailyBottom;
    @ViewById
    RelativeLayout rlMonthBottom;
    @ViewById
    TextView tvSelectedDay;
    @ViewById
    TextView tvSelectedDayReport;
    @ViewById
    TextView tvDailyHistory;
    @ViewById
    TextView tvMonthHistory;
    @ViewById
    TextView tvMonthReport;
    @ViewById
    View vDailyFlag;
    @ViewById
    View vMonthFlag;
    @ViewById
    WebView wbHistoryDaily;
    @ViewById
    WebView wbHistoryMonth;
    @ViewById
    CheckBox cbSideSelectorLeft;
    @ViewById
    CheckBox cbSideSelectorRight;
    @ViewById
    Spinner spMonthSelector;

    private ArrayAdapter<CharSequence> adapter;
    /**
     * Sent as monthcount. Spinner position p maps to 6 - p: position 0 gives 6, position 2 gives
     * 4.
     */
    private int selectedMonth = 6; // 6个月前
    private static final String Side_Left = "left";
    private static final String Side_Right = "right";
    /**
     * Sent as part in the monthly URL; left until a side box is clicked.
     */
    private String selectedSide = Side_Left;

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    void initAfterViews() {
        // 初始化修改字体
        ArrayList<Integer> items = new ArrayList<>();
        items.add(tvDailyHistory.getId());
        items.add(tvMonthHistory.getId());
        mApp.setTextFace(llTempHistory, items);

        // 月历史WebView初始化
        wbHistoryMonth.getSettings().setJavaScriptEnabled(true);
        wbHistoryMonth.getSettings().setUseWideViewPort(true);
        wbHistoryMonth.setVerticalFadingEdgeEnabled(false);
        wbHistoryMonth.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wbHistoryMonth.setOnTouchListener(webViewOnTouchListener);
        wbHistoryMonth.setWebViewClient(webClient);
        wbHistoryMonth.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // 日历史WebView初始化
        initWebView(wbHistoryDaily);

        adapter = ArrayAdapter.createFromResource(context, R.array.item_selector_month, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMonthSelector.setAdapter(adapter);
        // Any selection, including the first one reported after the adapter is set, reloads the
        // monthly page and sets monthDetailFlag.
        spMonthSelector.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.e("onItemSelected", "position:" + position);
                selectedMonth = 6 - position;
                searchMonthData(selectedMonth, selectedSide);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 异步初始化
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag limits the default daily load to one run. Posting the call defers it
                // until initAfterViews has returned.
                if (!dailyDetailFlag) {
                    dailyDetailFlag = true;
                    initLoadData();
                }
            }
        }, 1);
    }

    private Handler handler = new Handler();
    private boolean dailyDetailFlag = false;
    /**
     * Set by every searchMonthData call, so opening the monthly tab does not reload a page that is
     * already loaded.
     */
    private boolean monthDetailFlag = false;

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(WebView wb) {
        wb.setVerticalScrollBarEnabled(true);
        wb.setHorizontalScrollBarEnabled(true);
        wb.getSettings().setSupportZoom(true);
        wb.getSettings().setBuiltInZoomControls(true);
        wb.getSettings().setJavaScriptEnabled(true);
        wb.getSettings().setDomStorageEnabled(true);
        wb.getSettings().setUseWideViewPort(true);
        wb.getSettings().setLoadWithOverviewMode(true);
        wb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * 初始化默认数据
     */
    private void initLoadData() {
        // Yesterday is now minus 86,400,000 ms; run at noon on the 10th, it gives the 9th. The YMD
        // string goes to the queries and the CN string goes to the label, the same format
        // DateSelector returns.
        Date yesterday = new Date(new Date().getTime() - 24 * 60 * 60 * 1000);
        String searchDate = TimeUtil.getDateStringByYMD(yesterday);
        String selectedDate = TimeUtil.getDateStringByCNYMD(yesterday);
        tvSelectedDay.setText(selectedDate);
        loadHistoryData(searchDate);
    }

    @Click
    void ibBack() {
        finish();
    }

    /**
     * 历史日报告
     */
    @Click
    void rlDailyHistory() {
        // Each step checks the current state first, so repeated clicks change nothing. The tab
        // markers use INVISIBLE and keep their space; the bottom bars use GONE.
        if (vDailyFlag.getVisibility() != View.VISIBLE)
            vDailyFlag.setVisibility(View.VISIBLE);
        if (vMonthFlag.getVisibility() == View.VISIBLE)
            vMonthFlag.setVisibility(View.INVISIBLE);
        if (rlMonthBottom.getVisibility() == View.VISIBLE)
            rlMonthBottom.setVisibility(View.GONE);
        if (rlDailyBottom.getVisibility() != View.VISIBLE)
            rlDailyBottom.setVisibility(View.VISIBLE);
    }

    /**
     * 历史月报告
     */
    @Click
    void rlMonthHistory() {
        if (vMonthFlag.getVisibility() != View.VISIBLE)
            vMonthFlag.setVisibility(View.VISIBLE);
        if (vDailyFlag.getVisibility() == View.VISIBLE)
            vDailyFlag.setVisibility(View.INVISIBLE);
        if (rlDailyBottom.getVisibility() == View.VISIBLE)
            rlDailyBottom.setVisibility(View.GONE);
        if (rlMonthBottom.getVisibility() != View.VISIBLE)
            rlMonthBottom.setVisibility(View.VISIBLE);

        if (!monthDetailFlag)
            searchMonthData(selectedMonth, selectedSide);
    }

    private String getMonthUrl(int month, String side) {
        StringBuffer sb = new StringBuffer();
        // The base constant is followed directly by "userid=". For month 6 and the left side the
        // result ends in "userid=<id>&monthcount=6&part=left".
        sb.append(MyConstants.URL_HistoryMonthPectoral).append("userid=")
                .append(mApp.userInfo.userid).append("&monthcount=")
                .append(month).append("&part=").append(side);
        Log.e("getMonthUrl", sb.toString());
        return sb.toString();
    }

    /**
     * 加载月报告
     */
    private void searchMonthData(int month, String side) {
        wbHistoryMonth.loadUrl(getMonthUrl(month, side));
        wbHistoryMonth.requestFocus();
        monthDetailFlag = true;
    }

    @Click
    void tvSelectedDay() {
        // The callback gets the date in the label's CN format, parses it and reloads in YMD
        // format. If parsing throws, the label has already changed but nothing loads.
        DateSelector dateSelector = new DateSelector(this, new WellCallBack() {

            @Override
            public void contentBack(String content) {
                tvSelectedDay.setText(content);
                try {
                    Date selectDate = TimeUtil.getDateByCNYMD(content);
                    String timeStr = TimeUtil.getDateStringByYMD(selectDate);
                    loadHistoryData(timeStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The selector is centred over the content root and shifted 200 px up.
        dateSelector.showAtLocation(this.findViewById(android.R.id.content), Gravity.CENTER, 0, -200);

    }

    private View.OnTouchListener webViewOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consuming every touch means the monthly WebView never receives scroll, zoom or tap
            // gestures.
            return true;
        }
    };
    private WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links open inside the same WebView instead of being handed to another app.
            view.loadUrl(url);
            return true;
        }
    };

    /**
     * 加载日历史报告
     */
    private void loadHistoryData(String selectedDate) {
        Log.e("【loadHistoryData】", "selectedDate:" + selectedDate);
        // The summary request and the page load run independently; the summary arrives
        // asynchronously.
        getSamplingReport(selectedDate);

        // serverDayTime is a one-day range with the same date at both ends, for example "[d,d]".
        StringBuffer arrayList = new StringBuffer("[");
        arrayList.append(selectedDate).append(",").append(selectedDate).append("]");
        StringBuffer sb = new StringBuffer(MyConstants.BASE_HTML_URL);
        sb.append("?userID=").append(mApp.userInfo.userid)
                .append("&serverDayTime=").append(arrayList.toString())
                .append("&userName=").append(mApp.userInfo.username)
                .append("&SamplingMode=").append(Settings.SamplingMode_Pectoral);
        Log.e(Kit.getLine(), sb.toString());
        wbHistoryDaily.loadUrl(sb.toString());
        wbHistoryDaily.requestFocus();
    }

    /**
     * 获取测试报告
     */
    private void getSamplingReport(String datetime) {
        // The path carries the username and the date; measurepart=bra is fixed for this screen. A
        // failure shows the no-network text, and a success sets the text and colour from
        // response.result.
        String url = MyConstants.BASE_URL + String.format("/messages/%s/datetime/%s?lang=%s&measurepart=bra",
                mApp.userInfo.username, datetime, MyConstants.Lang);
        Kit.logRequest(url);
        Request request = new Request(url);
        request.setMethod(HttpMethod.Get);
        mApp.httpHelper.execute(request, new HttpModelHandler<GetSamplingReportResponse>() {
            @Override
            protected void onFailure(HttpException e, Response res) {
                Log.e("【getSamplingReport】", "exception: " + e);
                tvSelectedDayReport.setText(R.string.error_no_network);
            }

            @Override
            protected void onSuccess(GetSamplingReportResponse response, Response res) {
                Kit.logResponse(res.getString());
                tvSelectedDayReport.setText(response.result.msg);
                tvSelectedDayReport.setTextColor(Kit.int2Color(response.result.color));
            }
        });
    }

    @Click
    void cbSideSelectorLeft() {
        // Each side handler sets the side, reloads the monthly page and then sets both boxes
        // explicitly. The two boxes therefore act as a radio pair, and clicking the box already
        // chosen leaves it checked.
        selectedSide = Side_Left;
        searchMonthData(selectedMonth, selectedSide);
        cbSideSelectorLeft.setChecked(true);
        cbSideSelectorRight.setChecked(false);
    }

    @Click
    void cbSideSelectorRight() {
        selectedSide = Side_Right;
        searchMonthData(selectedMonth, selectedSide);
        cbSideSelectorRight.setChecked(true);
        cbSideSelectorLeft.setChecked(false);
    }
}
