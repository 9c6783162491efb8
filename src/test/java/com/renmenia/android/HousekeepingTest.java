/*
 * Runs the app's background jobs against a FakeServer started fresh for each test, with the saved
 * account already in the "setting" preferences. Tests move time in three ways: by firing the
 * scheduled alarm, by shifting the default time zone with atHour, or by setting the server's clock
 * skew. tearDown restores the zone and closes the Bluetooth singletons, the app's devices and the
 * server, so the next test starts from the same state. showing reads dialog text from
 * Robolectric's record of shown dialogs. reports polls the server, because the app sends error
 * reports asynchronously.
 */
package com.renmenia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renmenia.android.bluetooth.BluetoothConnectManager;
import com.renmenia.android.bluetooth.BluetoothManagerUtils;
import com.renmenia.android.bluetooth.DeviceInfo;
import com.renmenia.android.host.AppHost;
import com.renmenia.android.host.FakeServer;
import com.renmenia.android.host.FakeThermometer;
import com.renmenia.android.mode.activity.LoadingActivity_;
import com.renmenia.android.utils.CrashHandler;
import com.renmenia.android.utils.Kit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs without a screen of their own: reminders, error reports, silent housekeeping. */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {
	static final String PHONE = "13800000001", PW = "abc123";
	static final long HOUR = 3600000;
	/**
	 * Read when JUnit builds the test instance, before any test changes the default zone, so
	 * tearDown can restore it after atHour or the GMT+8 switch.
	 */
	final TimeZone zone = TimeZone.getDefault();
	FakeServer server;
	MyApplication app;
	SharedPreferences prefs;
	AppHost host;
	FakeThermometer device;

	@Before
	public void setUp() throws Exception {
		server = new FakeServer();
		server.start();
		// The server stores the packed password, the same form saved under account_pass, so the
		// automatic login at launch matches it.
		server.addUser(PHONE, Kit.packPassword(PW));
		app = (MyApplication) RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("setting", 0);
		// commit writes synchronously, so the values are in place before launch reads them; with
		// both guide flags set, launch expects MainActivity_ rather than a guide screen.
		prefs.edit().putBoolean("isGuide", true).putBoolean("IsGuided_DeviceConnect", true)
				.putString("account_num", PHONE).putString("account_pass", Kit.packPassword(PW)).commit();
	}

	@After
	public void tearDown() {
		// Only serverTimeAndHardwareInfo starts a thermometer; in the other tests this stays null.
		if (device != null)
			device.stop();
		// These Bluetooth managers are singletons that outlive the test, so their connections and
		// scan are closed here.
		BluetoothConnectManager.getInstance().closeAll();
		BluetoothManagerUtils.getInstance().stopScan(null);
		app.disconnectDevices();
		TimeZone.setDefault(zone);
		server.stop();
	}

	/** Starts the app, which logs the saved account in. */
	void launch() {
		host = new AppHost();
		host.launch(4000);
		assertEquals("MainActivity_", host.top().getClass().getSimpleName());
	}

	/** Moves the local clock's zone so that it is now the given hour of the day. */
	void atHour(int hour) {
		// Example: at 22:00 UTC, atHour(9) gives (9 - 22 + 36) % 24 - 12 = 11, a UTC+11 zone where
		// it is 9:00. Adding 36 keeps the dividend positive, so the offset always lies between -12
		// and +11 hours, and minutes stay as in UTC.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(new SimpleTimeZone(((hour - utc + 36) % 24 - 12) * (int) HOUR, "T"));
	}

	/**
	 * True only if a dialog that is still showing has a tvHintMessage whose whole text equals the
	 * given string; dialogs without that view, or no longer showing, are skipped.
	 */
	boolean showing(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView t = d.findViewById(R.id.tvHintMessage);
			if (d.isShowing() && t != null && text.equals(t.getText().toString()))
				return true;
		}
		return false;
	}

	/**
	 * Waits up to 50 × 100 ms = 5 s for the server to hold at least n reports, then returns the
	 * list as it is, which can be shorter than n if nothing arrived in time.
	 */
	List<Map<String, String>> reports(int n) throws InterruptedException {
		for (int i = 0; i < 50 && server.reports().size() < n; i++)
			Thread.sleep(100);
		return server.reports();
	}

	/** The daily 20:00 alarm reaches AlarmReceiver, which posts the reminder on days 4-6 after the menses date only; a tap starts the app, or brings the running one forward. */
	@Test
	public void dailyReminder() throws Exception {
		// The test never launches the app here, so the alarm must already have been scheduled when
		// Robolectric created the application.
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8")); // the users' zone: whole days of 24 h
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		ShadowNotificationManager notes = shadowOf(nm);
		// Days 3 and 7 are checked before 6, 5 and 4, so both sides of the window are tested first
		// and the loop ends on a posting day, leaving a notification for the checks below.
		for (int day : new int[] { 3, 7, 6, 5, 4 }) {
			// Cleared on each pass so notes.size() counts only what this firing posted.
			nm.cancelAll();
			Calendar menses = Calendar.getInstance();
			menses.add(Calendar.DAY_OF_MONTH, -day);
			prefs.edit().putString("ycsdate", new SimpleDateFormat("yyyy-MM-dd").format(menses.getTime())).commit();
			// Fires the repeating alarm again; the date written just above is what the receiver
			// sees on this pass.
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			// Idling the main looper runs the delivered broadcast before the count is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("day " + day, day >= 4 && day <= 6 ? 1 : 0, notes.size());
		}
		// The reminder is looked up by notification id 1.
		Notification n = notes.getNotification(1);
		assertEquals("最佳测量日期", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("今天处于体温最佳测量日期哦，睡觉时请保持测量体温。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// No running task is recorded yet, so this tap must start LoadingActivity_.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingActivity_.class.getName(), started.getComponent().getClassName());
		// A task whose top activity is MainActivity_ makes the app look as if it is running, so
		// the second tap must bring it forward instead of starting it anew.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, MainActivity_.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity_.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}

	/** A morning login a day after the last alert shows the morning dialog once; a second Bluetooth fault shows the "unstable" dialog after the first turned Bluetooth off. */
	@Test
	public void morningAndBluetoothDialogs() {
		atHour(9);
		// 25 h ago is more than a day; together with 9:00 local time, this is the case where the
		// morning dialog appears.
		prefs.edit().putLong("LatestAlertTime", System.currentTimeMillis() - 25 * HOUR).commit();
		launch();
		assertTrue(showing("早安，请您取下设备放在手机旁边\n\nAPP会自动同步昨晚的体温数据。"));
		// Showing the dialog resets LatestAlertTime to -1, so isAlertTime is false right after.
		assertEquals(-1, prefs.getLong("LatestAlertTime", 0));
		assertFalse(app.isAlertTime());
		// Each following case changes one condition: 23 h since the last alert is under a day, and
		// at 14:00 the 25 h gap alone is not enough.
		prefs.edit().putLong("LatestAlertTime", System.currentTimeMillis() - 23 * HOUR).commit();
		assertFalse(app.isAlertTime());
		prefs.edit().putLong("LatestAlertTime", System.currentTimeMillis() - 25 * HOUR).commit();
		atHour(14);
		assertFalse(app.isAlertTime());

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		String unstable = "系统蓝牙不稳定，您可以尝试重启手机。";
		// The first fault turns the adapter off without a dialog; host.run lets the posted work
		// run before the checks.
		BluetoothManagerUtils.getInstance().disableBluetooth(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"));
		host.run(300);
		assertFalse(adapter.isEnabled());
		assertFalse(showing(unstable));
		// The same fault a second time brings up the unstable dialog.
		BluetoothManagerUtils.getInstance().disableBluetooth(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"));
		host.run(300);
		assertTrue(showing(unstable));
	}

	/** An uncaught exception reaches CrashHandler, which reports it and hands it on; a reading that fails in handling is reported silently. */
	@Test
	public void errorReports() throws Exception {
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		List<Throwable> handedOn = new CopyOnWriteArrayList<>();
		// Set before init, so CrashHandler finds this collector as the handler it passes
		// exceptions on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e)); // the platform's handler, which the host lacks
		CrashHandler.getInstance().init(app);
		try {
			Thread t = new Thread(() -> {
				throw new IllegalStateException("boom");
			}, "worker");
			t.start();
			// join returns only after the worker has died, and the uncaught handler runs in that
			// thread before it dies, so the report has been triggered by then.
			t.join();
		} finally {
			// Clearing the default before init runs again reinstalls CrashHandler without the
			// collector, so later tests don't feed into this list.
			Thread.setDefaultUncaughtExceptionHandler(null);
			CrashHandler.getInstance().init(app);
		}
		assertEquals("boom", handedOn.get(0).getMessage());
		// The report carries the logged-in phone as uid and the stack trace text as content; under
		// hareware it holds a string ending with the crashing thread's name.
		Map<String, String> r = reports(1).get(0);
		assertEquals(PHONE, r.get("uid"));
		assertTrue(r.get("content").startsWith("java.lang.IllegalStateException: boom"));
		assertTrue(r.get("hareware").endsWith("thread:worker"));

		// a stored reading arriving while nobody is logged in
		HashMap<String, Object> reading = new HashMap<>();
		reading.put("time", System.currentTimeMillis());
		reading.put("temp", 36.5);
		reading.put("humidity", 40.0);
		reading.put("envTemp", 25.0);
		// launch was never called in this test, so handling the reading throws a
		// NullPointerException; it becomes the second report, whose hareware holds the reading as
		// JSON with temp renamed temperature.
		app.callLocalData(new DeviceInfo(), reading);
		r = reports(2).get(1);
		assertTrue(r.get("content").startsWith("java.lang.NullPointerException"));
		assertTrue(r.get("hareware").contains("\"temperature\":36.5"));
	}

	/** At login the app takes the server clock's offset from /servertime; a thermometer that connects gets its hardware info uploaded. */
	@Test
	public void serverTimeAndHardwareInfo() {
		// The server's clock runs an hour ahead, so the offset measured at login must be +1 h,
		// within 2 s allowed for request time.
		server.setClockSkew(HOUR);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Named with an _L suffix; its upload is expected with devicePart left and the MAC in
		// lower case.
		device = new FakeThermometer("Thermometer_L", "AA:BB:CC:DD:EE:01", Kit.getBaseTime()).start();
		launch();
		assertEquals(HOUR, app.serverTimeOffset, 2000);
		// Runs up to 90 s of real time in 500 ms host steps until the server holds hardware info
		// for the phone; on timeout, get(0) below fails.
		for (long end = System.currentTimeMillis() + 90000; server.hardware(PHONE).isEmpty() && System.currentTimeMillis() < end;)
			host.run(500);
		JsonObject hw = server.hardware(PHONE).get(0);
		assertEquals("aa:bb:cc:dd:ee:01", hw.get("mac").getAsString());
		assertEquals("left", hw.get("devicePart").getAsString());
		assertEquals("V1.0", hw.get("firmwareVersion").getAsString());
		assertEquals("H1.0", hw.get("hardwareVersion").getAsString());
		assertEquals(300, hw.get("currentCheckValue").getAsInt());
	}
}
