/*
 * Hosts three tab fragments in one container and publishes itself and the device fragment on
 * MyApplication so other code can reach them. init builds the fragments, adds them all hidden in
 * one transaction and shows the remembered tab. The tab clicks and onActivityResult all go through
 * showPage, which keeps the shown fragment, the selected tab and mApp.PageIndex in step. Logout
 * and firmware-check broadcasts are received while the activity lives, and onDestroy unregisters
 * them.
 */
package com.renmenia.android;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.renmenia.android.bluetooth.BluetoothDeviceHandler;
import com.renmenia.android.mode.activity.GuideDeviceConnectActivity_;
import com.renmenia.android.mode.activity.HelpDeviceConnectActivity_;
import com.renmenia.android.mode.fragment.DeviceFragment_;
import com.renmenia.android.mode.fragment.PersonalFragment_;
import com.renmenia.android.mode.fragment.TemperatureFragment_;
import com.renmenia.android.receiver.LoginOutReceiver;
import com.renmenia.android.utils.ActivityResult;
import com.umeng.analytics.MobclickAgent;

/**
 * The main screen: the device, temperature and personal tabs. Each tab's fragment is added once
 * and kept attached; the tab bar shows one at a time.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends FragmentActivity {

	@ViewById
	View bottom_layout;
	@ViewById
	TextView tvDevice, tvTemperature, tvPersonal;
	@ViewById
	View ivMessageNotify;

	MyApplication mApp;
	/**
	 * pages and tabs share indexes (0 device, 1 temperature, 2 personal), and showPage walks both
	 * with one index.
	 */
	Fragment[] pages;
	TextView[] tabs;
	LoginOutReceiver loginOutReceiver;
	/**
	 * Each Action_CheckFirmware broadcast calls mApp.checkFirmware with this activity; it is
	 * registered at the end of init.
	 */
	BroadcastReceiver checkFirmwareReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mApp.checkFirmware(MainActivity.this);
		}
	};

	@AfterViews
	void init() {
		mApp = (MyApplication) getApplication();
		mApp.mainActivity = this;
		// Kept on the application so that onActivityResult can reach the device fragment later
		// through mApp.
		mApp.deviceFragment = DeviceFragment_.builder().build();
		pages = new Fragment[] { mApp.deviceFragment, TemperatureFragment_.builder().build(), PersonalFragment_.builder().build() };
		tabs = new TextView[] { tvDevice, tvTemperature, tvPersonal };
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (Fragment page : pages) {
			// Every page is added and hidden at once, so switching tabs only toggles visibility
			// and each fragment keeps its state.
			transaction.add(R.id.home_layout, page).hide(page);
		}
		transaction.commit();
		// PageIndex lives on the application, so a new MainActivity in the same process reopens
		// the last tab; a negative value falls back to tab 0.
		showPage(mApp.PageIndex < 0 ? 0 : mApp.PageIndex);
		ivMessageNotify.setVisibility(View.GONE);
		loginOutReceiver = new LoginOutReceiver(this);
		registerReceiver(loginOutReceiver, new IntentFilter(MyConstants.LOGIN_OUT_ACTION));
		registerReceiver(checkFirmwareReceiver, new IntentFilter(BluetoothDeviceHandler.Action_CheckFirmware));
	}

	@Click
	void tvDevice() {
		showPage(0);
	}

	@Click
	void tvTemperature() {
		showPage(1);
	}

	@Click
	void tvPersonal() {
		showPage(2);
	}

	/**
	 * One transaction shows pages[index] and hides the rest. An index outside 0 to 2 hides every
	 * page and selects no tab, yet is still stored in PageIndex.
	 */
	void showPage(int index) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < pages.length; i++) {
			if (i == index) {
				transaction.show(pages[i]);
			} else {
				transaction.hide(pages[i]);
			}
			tabs[i].setSelected(i == index);
		}
		transaction.commit();
		mApp.PageIndex = index;
	}

	public void optBottomTab(boolean show) {
		bottom_layout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showGuideDeviceConnectActivity() {
		GuideDeviceConnectActivity_.intent(this).startForResult(ActivityResult.Code_FirstConnect);
	}

	public void showHelpDeviceConnectActivity() {
		HelpDeviceConnectActivity_.intent(this).startForResult(ActivityResult.Code_ConnectHelp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request and result codes are not checked; only the extras decide, and a null intent does
		// nothing.
		if (data == null) {
			return;
		}
		// Both extras may be set, in which case the rescan runs first and then the temperature tab
		// shows.
		if (data.getBooleanExtra(ActivityResult.Extra_IsRescan, false)) {
			mApp.deviceFragment.btnConnectDevice();
		}
		if (data.getBooleanExtra(ActivityResult.Extra_IsShowTemp, false)) {
			showPage(1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Set only in init next to both registrations, so it guards both unregister calls when
		// init never ran.
		if (loginOutReceiver != null) {
			unregisterReceiver(loginOutReceiver);
			unregisterReceiver(checkFirmwareReceiver);
		}
		// A newer MainActivity may already have replaced the reference in its own init, so it is
		// cleared only while it still points here.
		if (mApp != null && mApp.mainActivity == this) {
			mApp.mainActivity = null;
		}
		super.onDestroy();
	}
}
