/*
 * Shows a device-connection guide and returns the user's choice to the calling activity with
 * result code 1. The start button sets IsRescan, and the ignore link sets IsShowTemp. Showing the
 * screen records the guide as seen through mApp.setGuidedDeviceConnect, whichever way the user
 * leaves it.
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

@EActivity(R.layout.activity_guide_device_connect)
public class GuideDeviceConnectActivity extends BaseActivity {

	@ViewById
	ViewGroup root;

	@ViewById
	TextView tvTitle;

	@ViewById
	TextView tvIgnore;

	@ViewById
	TextView tvPowerupError;

	@AfterViews
	void initAfterViews() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(tvTitle.getId());
		mApp.setTextFace(root, list);
		tvTitle.setText(getResources().getString(R.string.guide_device_connect_title));

		// Both text links are drawn underlined so they read as tappable.
		Kit.addUnderLine(tvIgnore);
		Kit.addUnderLine(tvPowerupError);

		mApp.setGuidedDeviceConnect();
	}

	@Click
	void title_left() {
		finish();
	}

	@Click
	void btnStart() {
		Intent intent = new Intent();
		intent.putExtra("IsRescan", true);
		setResult(1, intent);
		finish();
	}

	@Click
	void tvIgnore() {
		Intent intent = new Intent();
		intent.putExtra("IsShowTemp", true);
		setResult(1, intent);
		finish();
	}

	@Click
	void tvPowerupError() {
		// Opens the power-up help on top without finishing, so back returns here with no result
		// set yet.
		HelpPowerupErrorActivity_.intent(context).start();
	}
}
