/*
 * Drives the app's screens through AppHost against a FakeServer started fresh for each test. logIn
 * walks the guide, the login form and the device-connect guide to reach MainActivity_, and await
 * polls the host until the wanted screen is on top. tearDown finishes screens from the top until
 * none is left, so no activity carries over, then stops the server. The last test builds a bare
 * FragmentActivity instead of launching the app, to exercise BaseFragmentManager's back stack on
 * its own.
 */
package com.renmenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renmenia.android.host.AppHost;
import com.renmenia.android.host.FakeServer;
import com.renmenia.android.mode.activity.AboutUsActivity_;
import com.renmenia.android.mode.activity.GuideActivity_;
import com.renmenia.android.mode.activity.GuideDeviceConnectActivity_;
import com.renmenia.android.mode.activity.InstructionsActivity_;
import com.renmenia.android.mode.activity.LoginActivity_;
import com.renmenia.android.mode.activity.MessageClassActivity_;
import com.renmenia.android.mode.activity.ModifyPasswordActivity_;
import com.renmenia.android.mode.activity.PersonInfoActivity_;
import com.renmenia.android.mode.activity.SettingActivity_;
import com.renmenia.android.mode.base.BaseFragmentManager;
import com.renmenia.android.mode.fragment.DeviceFragment_;
import com.renmenia.android.mode.fragment.PersonalFragment_;
import com.renmenia.android.mode.fragment.TemperatureFragment_;
import com.renmenia.android.utils.Kit;

/** The first-run guide, the main screen's tabs and rules, and the personal tab's rows. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	FakeServer server;
	AppHost host;

	@Before
	public void setUp() throws Exception {
		server = new FakeServer();
		server.start();
		host = new AppHost();
	}

	@After
	public void tearDown() {
		// Only the top screen is finished, and the host runs after each finish, so the next screen
		// down becomes top until the stack is empty.
		while (host.top() != null) {
			host.top().finish();
			host.run(0);
		}
		server.stop();
	}

	/** Runs until the given screen shows; the app's HTTP calls take real time. */
	void await(Class<?> screen) {
		// At most 40 steps of 250 ms, 10 s of host time; if the screen never shows, the assert
		// below fails with host.screen() as its message.
		for (int i = 0; i < 40 && !screen.isInstance(host.top()); i++) {
			host.run(250);
		}
		assertTrue(host.screen(), screen.isInstance(host.top()));
	}

	@Test
	public void firstRunGuideOpensLoginAndIsSkippedNextTime() {
		host.launch(0);
		await(GuideActivity_.class);
		// The guide's button opens the login screen at once, so no wait is needed.
		host.click(R.id.btnImmediateExperience);
		assertTrue(host.screen(), host.top() instanceof LoginActivity_);
		// A second launch must reach the login screen rather than the guide again.
		host.launch(0);
		await(LoginActivity_.class);
	}

	/** Logs in as a user would; the first login shows the device-connect guide, whose "ignore" asks for the temperature tab. */
	MainActivity_ logIn() {
		// Registered with the packed password while the form below takes the plain one, so the
		// login only succeeds if the app packs the password itself.
		server.addUser("13800138000", Kit.packPassword("abc123"));
		host.launch(0);
		await(GuideActivity_.class);
		host.click(R.id.btnImmediateExperience);
		((EditText) host.top().findViewById(R.id.etPhoneNum)).setText("13800138000");
		((EditText) host.top().findViewById(R.id.etPassWord)).setText("abc123");
		host.click(R.id.btnLogin);
		await(GuideDeviceConnectActivity_.class);
		host.click(R.id.tvIgnore);
		return (MainActivity_) host.top();
	}

	/**
	 * Every fragment stays added and attached, because tabs switch by visibility; only the
	 * fragment of the shown class may have a visible view. The assert message is the fragment's
	 * class name.
	 */
	void assertShows(MainActivity main, Class<?> shown) {
		for (Fragment page : main.getSupportFragmentManager().getFragments()) {
			assertTrue(page.isAdded() && !page.isDetached());
			assertEquals(page.getClass().getSimpleName(), shown.isInstance(page), page.getView().isShown());
		}
	}

	@Test
	public void tabsSwitchFragmentsAndTheBarHides() {
		MainActivity main = logIn();
		// One fragment per tab: temperature, device and personal.
		assertEquals(3, main.getSupportFragmentManager().getFragments().size());
		assertShows(main, TemperatureFragment_.class);
		host.click(R.id.tvDevice);
		assertShows(main, DeviceFragment_.class);
		host.click(R.id.tvPersonal);
		assertShows(main, PersonalFragment_.class);
		host.click(R.id.tvTemperature);
		assertShows(main, TemperatureFragment_.class);
		// optBottomTab(false) hides the bottom bar and optBottomTab(true) shows it again.
		main.optBottomTab(false);
		assertFalse(main.findViewById(R.id.bottom_layout).isShown());
		main.optBottomTab(true);
		assertTrue(main.findViewById(R.id.bottom_layout).isShown());
	}

	@Test
	public void personalRowsOpenTheirScreensAndLogoutClosesMain() {
		MainActivity main = logIn();
		host.click(R.id.tvPersonal);
		// rows[i] must open screens[i], so the two arrays are kept in the same order.
		int[] rows = { R.id.rlPersonnalInfo, R.id.rlMyMessageInfo, R.id.rlModifyPassInfo, R.id.rlQa, R.id.rlAbout, R.id.rlSettingInfo };
		Class<?>[] screens = { PersonInfoActivity_.class, MessageClassActivity_.class, ModifyPasswordActivity_.class,
				InstructionsActivity_.class, AboutUsActivity_.class, SettingActivity_.class };
		for (int i = 0; i < rows.length; i++) {
			host.click(rows[i]);
			assertTrue(host.screen(), screens[i].isInstance(host.top()));
			// After the child screen finishes, the same MainActivity instance must be back on top,
			// not a new one.
			host.top().finish();
			host.run(500);
			assertEquals(main, host.top());
		}
		// The logout broadcast closes main; either state is accepted, since destruction may still
		// be pending after the run.
		host.app.sendBroadcast(new Intent(MyConstants.LOGIN_OUT_ACTION));
		host.run(500);
		assertTrue(main.isFinishing() || main.isDestroyed());
	}

	/** Back through a BaseFragmentManager stack shows each earlier page with its title, and leaves the first page to the activity. */
	@Test
	public void fragmentStackBackShowsEarlierPages() {
		// A bare FragmentActivity with title_layout supplies tvTitle, and the added home_layout
		// frame is the container named to BaseFragmentManager through setHomeView.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.setContentView(R.layout.title_layout);
		FrameLayout home = new FrameLayout(activity);
		home.setId(R.id.home_layout);
		activity.addContentView(home, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		BaseFragmentManager pages = new BaseFragmentManager(activity);
		pages.setHomeView(R.id.home_layout);
		Fragment first = new Fragment(), second = new Fragment(), third = new Fragment();
		pages.pushFragment(first, "一");
		pages.pushFragment(second, "二");
		// Pushed with no title, so after backing out of it the title must be the second page's.
		pages.pushFragment(third);
		// Runs the pending fragment transactions before any view is looked up or state is checked.
		host.run(0);
		TextView title = (TextView) activity.findViewById(R.id.tvTitle);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(pages.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		host.run(0);
		assertTrue(second.isAdded() && !third.isAdded());
		assertEquals("二", title.getText().toString());
		assertTrue(pages.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		host.run(0);
		assertTrue(first.isAdded() && !second.isAdded());
		assertEquals("一", title.getText().toString());
		// On the first page, back returns false, leaving the key to the activity, and the first
		// page stays added.
		assertFalse(pages.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		host.run(0);
		assertTrue(first.isAdded());
	}
}
