/*
 * Lists type "1" messages in a pull-to-refresh view, loading one server page at a time into a
 * MyMessageAdapter. Pulling the header reloads from page 0, and pulling the footer requests the
 * next page. Both go through loadData, whose HTTP callbacks either pass the results to the adapter
 * or undo the page step. The page counter and its saved copy, tempPage, are the state these
 * callbacks share.
 */
package com.renmenia.android.view;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.Request;
import com.litesuits.http.request.param.HttpMethod;
import com.litesuits.http.response.Response;
import com.litesuits.http.response.handler.HttpModelHandler;
import com.renmenia.android.MyApplication;
import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.adapter.MyMessageAdapter;
import com.renmenia.android.mode.interfaces.OnRefreshFooterListener;
import com.renmenia.android.mode.interfaces.OnRefreshHeadListener;
import com.renmenia.android.mode.net.response.GetMessageResponse;
import com.renmenia.android.utils.Kit;

public class NewsMsgLayout extends LinearLayout implements
OnRefreshFooterListener, OnRefreshHeadListener {
	int page = 0;
	/**
	 * restorePage copies tempPage back into page.
	 */
	int tempPage=0;
	MyMessageAdapter adapter;
	Context mContext;
	ListView listView;
	CustomScrollView xlistview;
	public NewsMsgLayout(Context context) {
		super(context);
		this.mContext=context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.create_listview_layout, this, true);
		xlistview = (CustomScrollView) findViewById(R.id.xlistview);
		xlistview.setModelName(this.getClass().getName());

		xlistview.setOnRefreshFooterListener(this);
		xlistview.setOnRefreshHeadListener(this);
		xlistview.setFootView(true);

		listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(adapter = new MyMessageAdapter(this.mContext));

		loadData();
	}
	public void loadData() {
		// The request uses the user name and session id from MyApplication's userInfo, which has
		// to be set before any load.
		String url = MyConstants.BASE_URL
				+ String.format("/messages/%s?sid=%s&page=%s&lang=%s&msgtype=%s",
						MyApplication.getInstance().userInfo.username,
						MyApplication.getInstance().userInfo.sessionid,
						page + "", MyConstants.Lang,"1");
		// Exceptions thrown while building or sending the request are not caught here, so they
		// reach the constructor or the refresh callback that called loadData.
		Request request = new Request(url);
		request.setMethod(HttpMethod.Get);
        Kit.logRequest(request.toString());
		MyApplication.getInstance().httpHelper.execute(request,
				new HttpModelHandler<GetMessageResponse>() {
					@Override
					protected void onFailure(HttpException e, Response rsp) {
						// Failure undoes the page step; if page went from 1 to 2, it returns to 1,
						// so the next footer pull retries page 2.
						Log.e("【loadData】", "exception: " + e);
						xlistview.pullShow();
						restorePage();
					}

					@Override
					protected void onSuccess(GetMessageResponse response, Response rsp) {
						xlistview.pullShow();
						Kit.logResponse(rsp.getString());
						if (response.isSuccess()) {
							Log.e("【loadData】", "size:" + response.result.size());
							// An empty later page rolls back the page, so repeated load-more keeps
							// asking for the same page; an empty page 0 empties the list.
							if (response.result.isEmpty() && page != 0) {
								restorePage();
							}else{
								// The first page is passed with true and later pages with false,
								// so the adapter can tell a fresh list from a further page.
								if(page == 0){
									adapter.setData(true, response.result);
								}else{
									adapter.setData(false, response.result);
								}
							}
						}else{
							restorePage();
						}
					}
				});
	}
	public void restorePage() {
		this.page = this.tempPage;
	}
	@Override
	public void headRefresh() {
		this.page = 0;
		// tempPage is zeroed so that a failed refresh restores page 0.
		this.tempPage=0;
		loadData();
		resetPull();
	}
	@Override
	public void refreshFooter() {
		// Saves the page before advancing so restorePage can restore it.
		this.tempPage = page;
		page = page + 1;
		loadData();
		resetPull();
	}
	Handler handler=new Handler();
	private void resetPull(){
		// Posts pullShow 10,000 ms later, whatever the request's outcome, on the looper of the
		// thread that created this view.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				xlistview.pullShow();
			}
		}, 10000);
	}
}
