/*
 * Shows a pull-to-refresh list of type "0" messages fetched from the server one page at a time
 * into a MyHintAdapter. The constructor inflates the layout, registers itself for head and footer
 * refresh, attaches the adapter and loads page 0. headRefresh restarts from page 0 and
 * refreshFooter advances one page. Both then call loadData, whose HTTP callbacks either hand the
 * results to the adapter or roll page back to tempPage.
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
import com.renmenia.android.mode.adapter.MyHintAdapter;
import com.renmenia.android.mode.interfaces.OnRefreshFooterListener;
import com.renmenia.android.mode.interfaces.OnRefreshHeadListener;
import com.renmenia.android.mode.net.response.GetMessageResponse;
import com.renmenia.android.utils.Kit;

public class MsgHintLayout extends LinearLayout implements
OnRefreshFooterListener, OnRefreshHeadListener {
	/**
	 * page is what loadData requests; tempPage is the page to fall back to when a load fails or
	 * comes back empty.
	 */
	int page = 0;
	int tempPage=0;
	MyHintAdapter adapter;
	Context mContext;
	ListView listView;
	CustomScrollView xlistview;
	public MsgHintLayout(Context context) {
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
		listView.setAdapter(adapter = new MyHintAdapter(this.mContext));

		loadData();
	}
	public void loadData() {
		// The URL carries the user name and session id from MyApplication's userInfo, so that must
		// be set before this view is built or refreshed.
		String url = MyConstants.BASE_URL
				+ String.format("/messages/%s?sid=%s&page=%s&lang=%s&msgtype=%s",
						MyApplication.getInstance().userInfo.username,
						MyApplication.getInstance().userInfo.sessionid,
						page + "", MyConstants.Lang,"0");
		try {
			Request request = new Request(url);
			request.setMethod(HttpMethod.Get);
            Kit.logRequest(request.toString());
			Log.e("【loadData】", "GetMessageResponse 0");
			MyApplication.getInstance().httpHelper.execute(request,
					new HttpModelHandler<GetMessageResponse>() {
						@Override
						protected void onFailure(HttpException e, Response rsp) {
							// A failure rolls page back; e.g. after refreshFooter moves from 2 to
							// 3, a failed load leaves page at 2, so the next footer pull asks for
							// 3 again.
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
								Log.e("【loadData】", "isSuccess");
								// An empty later page means nothing more to load, so page falls back
								// and the next load-more asks for the same page again; an empty page 0
								// empties the list.
								if (response.result.isEmpty() && page != 0) {
									restorePage();
								}else{
									// The flag is true for the first page and false for later
									// pages, so the adapter can tell a fresh list from a further
									// page.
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
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void restorePage() {
		this.page = this.tempPage;
	}
	@Override
	public void headRefresh() {
		this.page = 0;
		// Zeroing tempPage too means a failed refresh still falls back to page 0.
		this.tempPage=0;
		loadData();
		// resetPull is scheduled as soon as the request is sent, not when it completes.
		resetPull();
	}
	@Override
	public void refreshFooter() {
		// Saves the current page before advancing, so restorePage can undo the step.
		this.tempPage = page;
		page = page + 1;
		loadData();
		resetPull();
	}
	/**
	 * The Handler binds to the looper of the thread that constructs this view.
	 */
	Handler handler=new Handler();
	private void resetPull(){
		// Calls pullShow after 10,000 ms, whatever the response, so the pull state is reset even
		// when no callback arrives.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				xlistview.pullShow();
			}
		}, 10000);
	}
}
