/*
 * Paged help list shown in an ExpandableListView inside a CustomScrollView that supports header
 * and footer refresh. pageNumber holds the next page to request. A header refresh resets it to 0
 * and reloads from the start; a footer refresh requests the current value. Each non-empty response
 * is appended to parentList and handed to the adapter, and pageNumber is then incremented.
 * lastExpandItem lets only one group stay expanded: expanding a new group collapses the previous
 * one, and both events update the adapter's tag state.
 */
package com.renmenia.android.mode.activity;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.adapter.UseHelpDataExpandAdapter;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.mode.interfaces.OnRefreshFooterListener;
import com.renmenia.android.mode.interfaces.OnRefreshHeadListener;
import com.renmenia.android.mode.net.entity.UserHelpItem;
import com.renmenia.android.mode.net.response.UserHelpItemResponse;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.view.CustomScrollView;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_user_help)
public class UserHelpActivity extends BaseActivity implements OnRefreshFooterListener, OnRefreshHeadListener {

    @ViewById
    CustomScrollView customeExpandView;
    @ViewById
    ExpandableListView elUseHelp;
    @ViewById
    ImageView ivState;
    @ViewById
    LinearLayout llUserHelp;
    @ViewById
    TextView tvTitle;

    int[] useHelpTitle, useHelpContent;
    ArrayList<UserHelpItem> parentList = new ArrayList<UserHelpItem>();
    ArrayList<String> childList = new ArrayList<String>();
    UseHelpDataExpandAdapter useHelpDataExpandAdapter = null;
    /**
     * -1 means no group has been expanded yet, so the first expansion collapses nothing.
     */
    int lastExpandItem = -1;

    /**
     * Page 0 means a fresh load that replaces the list; any other value appends. It only advances
     * after a non-empty page arrives.
     */
    protected int pageNumber = 0;
    /**
     * Holds the list position used to restore scrolling after an appended page.
     */
    protected int pagePosition = 0;

    @AfterViews
    void initAfterViews() {
        ArrayList<Integer> idList = new ArrayList<Integer>();
        idList.add(tvTitle.getId());

        mApp.setTextFace(llUserHelp, idList);
        tvTitle.setText(getResources().getString(R.string.use_help));

        useHelpDataExpandAdapter = new UseHelpDataExpandAdapter(this);
        elUseHelp.setAdapter(useHelpDataExpandAdapter);
        // 刷新
        useHelpDataExpandAdapter.notifyDataSetChanged();

        // FOCUS_AFTER_DESCENDANTS gives child views first chance at focus. The group indicator
        // arrow and the dividers are removed.
        elUseHelp.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        elUseHelp.setGroupIndicator(null);
        elUseHelp.setDivider(null);

        // 设置下拉刷新数据
        customeExpandView.setFootView(true);
        customeExpandView.setOnRefreshFooterListener(this);
        customeExpandView.setOnRefreshHeadListener(this);

        customeExpandView.setModelName(getClass().getName());

        elUseHelp.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // 当前的位置不是打开位置并且打开的位置不为空的时候
                if (lastExpandItem >= 0 && lastExpandItem != groupPosition) {
                    // 收起上次展开的项
                    elUseHelp.collapseGroup(lastExpandItem);
                }
                // 设置打开的位置
                lastExpandItem = groupPosition;

                Log.e("STATUS", "展开");
                // The adapter is told which group is expanded so it can track open and closed
                // state per group.
                useHelpDataExpandAdapter.setTags(groupPosition, true);
            }
        });

        elUseHelp.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {

                Log.e("STATUS", "关闭");
                // This runs both for user collapses and for the automatic collapse done in the
                // expand listener.
                useHelpDataExpandAdapter.setTags(groupPosition, false);
            }
        });

        getUserHelp(pageNumber);
    }

    @Click
    void title_left() {
        finish();
    }

    /**
     * 获取用户帮助列表
     *
     * @param page 页码
     */
    private void getUserHelp(int page) {
        String url = MyConstants.BASE_URL
                + String.format("/users/helplists?sid=%s&lang=%s&page=%s", mApp.userInfo.sessionid, MyConstants.Lang,
                String.valueOf(page));
        Request request = new Request(url);
        request.setMethod(HttpMethod.Get);
        Kit.logRequest(request.toString());
        mApp.httpHelper.execute(request, new HttpModelHandler<UserHelpItemResponse>() {

            @Override
            protected void onFailure(HttpException cause, Response response) {
                Log.e("【getUserHelp】", "exception: " + cause);
                showToast(R.string.error_no_network);
                // pullShow is called on both failure and success, so the scroll view is notified
                // however the request ends.
                customeExpandView.pullShow();
            }

            @Override
            protected void onSuccess(UserHelpItemResponse jsonBean, Response responseInfo) {
                customeExpandView.pullShow();
                Log.e("【getUserHelp】", "response:" + responseInfo.getString());
                // The result list is loaded before isSuccess() is checked, so an unsuccessful
                // response still reaches loadUserHelp and the error toast comes after.
                loadUserHelp(jsonBean.result);
                if (!jsonBean.isSuccess()) {
                    showToast(jsonBean.errorMsgForUser);
                }
            }

            private void loadUserHelp(ArrayList<UserHelpItem> userHelpItemList) {
                boolean isHistory = false;
                // Any page after the first is treated as history, meaning it is appended instead
                // of replacing the list.
                if (pageNumber != 0) {
                    isHistory = true;
                }
                // An empty page changes nothing. pageNumber is not incremented, so the next footer
                // refresh asks for the same page again.
                if (!userHelpItemList.isEmpty()) {
                    if (pageNumber == 0) {
                        if (useHelpDataExpandAdapter != null) {
                            useHelpDataExpandAdapter.clear();
                        }
                    }
                    // A fresh load empties both lists and resets the counters before the new items
                    // are added.
                    if (!isHistory) {
                        parentList.clear();
                        childList.clear();
                        pageNumber = 0;
                        pagePosition = 0;
                    } else {
                        // Remembers one before the last visible row. For example, last visible 9
                        // gives pagePosition 8, and setSelection(pagePosition + 1) later scrolls
                        // back to row 9.
                        pagePosition = elUseHelp.getLastVisiblePosition() - 1;
                    }
                    Log.e("param", "pageNumber：" + pageNumber + "pagePosition:" + pagePosition + "parentListSize:"
                            + parentList.size() + "childListSize" + childList.size());
                    // Advancing here means the next footer refresh requests the page after the one
                    // just received.
                    pageNumber++;
                    Log.e("param", "pageNumber：" + pageNumber);
                    parentList.addAll(userHelpItemList);
                    // Appends the helpContext of every item in parentList to childList.
                    for (int i = 0; i < parentList.size(); i++) {
                        childList.add(parentList.get(i).helpContext);
                    }
                    if (useHelpDataExpandAdapter != null) {
                        // Only the items from this response are passed to the adapter, not the
                        // whole parentList.
                        useHelpDataExpandAdapter.setGroupData(userHelpItemList);
                    }
                    useHelpDataExpandAdapter.notifyDataSetChanged();
                    if (!isHistory) {
                        // A fresh load scrolls to the top; an appended page keeps the user at the
                        // row they were viewing.
                        elUseHelp.setSelection(0);
                    } else {
                        elUseHelp.setSelection(pagePosition + 1);
                    }
                }
            }
        });
    }

    @Override
    public void headRefresh() {
        // Resetting to 0 makes the response take the fresh-load branch, which clears the lists
        // before repopulating.
        pageNumber = 0;
        getUserHelp(pageNumber);

    }

    @Override
    public void refreshFooter() {
        // Requests pageNumber as it stands, which is the first page not yet loaded.
        getUserHelp(pageNumber);
    }
}
