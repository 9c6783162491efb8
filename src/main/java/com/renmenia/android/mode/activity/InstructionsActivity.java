/*
 * Shows the instructions page in a zoomable WebView that fits the page to the screen width. If no
 * connection is available when the screen opens, it shows a no-network panel instead.
 */
package com.renmenia.android.mode.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renmenia.android.MyConstants;
import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_instructions)
public class InstructionsActivity extends BaseActivity {

	@ViewById
	LinearLayout llInstructions;

	@ViewById
	TextView tvTitle;
	@ViewById
	TextView tvNoNetwork;
	
	@ViewById
	RelativeLayout rlNoNet;

	@ViewById
	WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@AfterViews
	void initAfterViews() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(tvTitle.getId());
		mApp.setTextFace(llInstructions, list);
		tvTitle.setText(getResources().getString(R.string.instructions));

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);

		WebSettings set = webView.getSettings();
		set.setUseWideViewPort(true);
		// Together with the wide viewport, overview mode zooms out so the page's full width fits
		// on screen when it first loads.
		set.setLoadWithOverviewMode(true);
		set.setBuiltInZoomControls(true); // 使用内置缩放机制
		set.setSupportZoom(true);

		// Network state is checked only once, here. If the network is down, the page is never
		// requested and the panel stays until the screen is opened again.
		if (!SystemUtils.isNetworkAvailable(context)) {
			rlNoNet.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		} else {
			webView.loadUrl(MyConstants.URL_Instructions);
		}
	}

	@Click
	void title_left() {
		finish();
	}
}
