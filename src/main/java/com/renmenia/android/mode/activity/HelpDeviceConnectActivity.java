/*
 * Shows connection help with a link to customer service, and a button that returns result code 2
 * with IsRescan set to the calling activity before closing.
 */
package com.renmenia.android.mode.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmenia.android.R;
import com.renmenia.android.mode.base.BaseActivity;
import com.renmenia.android.utils.Kit;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_help_device_connect)
public class HelpDeviceConnectActivity extends BaseActivity {
	@ViewById
	ViewGroup root;

	@ViewById
	TextView tvTitle;
	@ViewById
	TextView tvShowContactus;

	@AfterViews
	void initAfterViews() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(tvTitle.getId());
		mApp.setTextFace(root, list);
		tvTitle.setText(getResources().getString(R.string.help_title));

		Kit.addUnderLine(tvShowContactus);
	}

	@Click
	void title_left() {
		finish();
	}

	@Click
	void tvShowContactus() {
		CustomerServiceActivity_.intent(context).start();
	}

	@Click
	void btnConnectDevice() {
		// Result code 2 differs from the guide screen's 1, so a caller that starts both can tell
		// which one answered; leaving through title_left sets no result.
		Intent intent = new Intent();
		intent.putExtra("IsRescan", true);
		setResult(2, intent);
		finish();
	}
}
