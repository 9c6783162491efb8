/*
 * Shows the free-terms page. It sets the title, then loads MyConstants.URL_FreeTerms into a
 * WebView with JavaScript and wide-viewport layout enabled, and keeps link navigation inside that
 * WebView. The back control in the title bar just finishes the activity.
 */
package com.renmenia.android.mode.activity;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_free_terms)
public class FreeTermsActivity extends BaseActivity {

	@ViewById
	LinearLayout llFreeTerms;
	@ViewById
	TextView tvTitle;
	@ViewById
	WebView wbFreeTerms;

	View.OnTouchListener webViewOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			return true;
		}
	};
	
	/**
	 * Loading the URL in the same view and returning true keeps every link the user follows inside
	 * this screen, so no other app is asked to open it.
	 */
	WebViewClient webClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	};
	
	@SuppressLint("SetJavaScriptEnabled")
	@AfterViews
	void initAfterViews() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(tvTitle.getId());
		mApp.setTextFace(llFreeTerms, list);
		tvTitle.setText(getResources().getString(R.string.free_terms));

		wbFreeTerms.getSettings().setJavaScriptEnabled(true);
		// Lets the page's viewport meta tag set the layout width.
		wbFreeTerms.getSettings().setUseWideViewPort(true);
		wbFreeTerms.setVerticalFadingEdgeEnabled(false);
		wbFreeTerms.loadUrl(MyConstants.URL_FreeTerms);
		wbFreeTerms.setWebViewClient(webClient);

	}

	@Click
	void title_left() {
		finish();
	}
}
