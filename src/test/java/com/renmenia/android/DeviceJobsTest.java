package com.renmenia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renmenia.android.bluetooth.BluetoothConnectManager;
import com.renmenia.android.bluetooth.BluetoothDeviceInfo;
import com.renmenia.android.bluetooth.BluetoothManagerUtils;
import com.renmenia.android.bluetooth.DeviceInfo;
import com.renmenia.android.db.SqlDataHelp;
import com.renmenia.android.host.AppHost;
import com.renmenia.android.host.FakeServer;
import com.renmenia.android.host.FakeThermometer;
import com.renmenia.android.mode.activity.DeviceInfoActivity_;
import com.renmenia.android.mode.activity.FirmwareUpdateActivity_;
import com.renmenia.android.mode.activity.GuideDeviceConnectActivity_;
import com.renmenia.android.mode.activity.HelpDeviceConnectActivity_;
import com.renmenia.android.mode.activity.HelpPowerupErrorActivity_;
import com.renmenia.android.mode.activity.SamplingMonitorActivity_;
import com.renmenia.android.mode.adapter.MyWenerBluetoothDeviceAdapter;
import com.renmenia.android.utils.Kit;
import com.renmenia.android.utils.Settings;
import com.renmenia.android.view.CurveChartLite;
import com.renmenia.android.view.data.TempDot;
import com.renmenia.android.view.data.TempPoint;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device jobs through the app's screens against two stand-in thermometers and the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
	static final String PHONE = "13900000007", PW = "abc123", LEFT = "Thermometer_L", RIGHT = "Thermometer_R";
	static final String MAC_L = "AA:BB:CC:DD:EE:01", MAC_R = "AA:BB:CC:DD:EE:02";
	FakeServer server;
	AppHost host;
	MyApplication app;
	final List<FakeThermometer> devices = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new FakeServer();
		server.start();
		server.addUser(PHONE, Kit.packPassword(PW));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		host = new AppHost();
		app = (MyApplication) host.app;
		prefs().edit().putBoolean("isGuide", true).putBoolean("IsGuided_DeviceConnect", true).putBoolean("Guide_MyTemp", false)
				.putString("account_num", PHONE).putString("account_pass", Kit.packPassword(PW)).commit();
	}

	@After
	public void tearDown() {
		for (FakeThermometer d : devices) {
			d.stop();
		}
		// a firmware check still in flight would answer into the next test
		for (long end = System.currentTimeMillis() + 10000; app.getOAD() != null && app.getOAD().isUpdatingFirmware && System.currentTimeMillis() < end;) {
			host.run(100);
		}
		BluetoothConnectManager.getInstance().closeAll();
		BluetoothManagerUtils.getInstance().stopScan(null);
		server.stop();
	}

	SharedPreferences prefs() {
		return host.app.getSharedPreferences("setting", 0);
	}

	FakeThermometer device(String name, String mac) {
		FakeThermometer d = new FakeThermometer(name, mac, Kit.getBaseTime()).start();
		devices.add(d);
		return d;
	}

	/** The MACs an earlier pairing saved. */
	void bound() {
		prefs().edit().putString("LeftDevice", MAC_L).putString("RightDevice", MAC_R).commit();
	}

	/** Starts the app, which logs in with the saved account and ends on the main screen or, first time, the connect guide. */
	void launch() {
		host.launch(0);
		await("main screen", () -> host.top() instanceof MainActivity || host.top() instanceof GuideDeviceConnectActivity_, 20000);
	}

	String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/** Runs the app until the condition holds, failing with the showing screen after the given time. */
	void await(String what, BooleanSupplier done, long millis) {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail(what + " within " + millis + " ms; " + state() + "; " + host.screen());
			}
			host.run(100);
		}
	}

	/** Each side's handler (-: none, C: connected, c: connecting, d: down; S: records read) and the device in a firmware check. */
	String state() {
		StringBuilder b = new StringBuilder();
		for (String name : new String[] { LEFT, RIGHT }) {
			DeviceInfo d = app.findDevice(name);
			b.append(name.charAt(12)).append(d == null ? "- " : (d.isConnected() ? "C" : d.isConnecting() ? "c" : "d") + (d.isDataDownloaded() ? "S " : " "));
		}
		return b + "oad " + app.oadDeviceName + (app.getOAD() != null && app.getOAD().isUpdatingFirmware ? " checking" : "");
	}

	/** Connected and its stored records read. */
	boolean synced(String name) {
		DeviceInfo d = app.findDevice(name);
		return d != null && d.isConnected() && d.isDataDownloaded();
	}

	String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.tvHintMessage)).getText().toString() : "";
	}

	void confirmDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		host.run(200);
	}

	/** The device tab scans, binds one device per side and connects both; after a restart the saved MACs connect again. */
	@Test
	public void scanPairAndReconnect() {
		device(LEFT, MAC_L);
		device(RIGHT, MAC_R);
		launch();
		assertEquals("左侧设备：未绑定", text(R.id.tvLeftDeviceStatus));
		assertEquals("右侧设备：未绑定", text(R.id.tvRightDeviceStatus));
		await("both connected", () -> text(R.id.tvLeftDeviceStatus).equals("左侧设备：已连接") && text(R.id.tvRightDeviceStatus).equals("右侧设备：已连接"), 45000);
		assertEquals(MAC_L, prefs().getString("LeftDevice", ""));
		assertEquals(MAC_R, prefs().getString("RightDevice", ""));
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.tvPaireFinish).getVisibility());

		await("firmware checked", () -> app.findDevice(LEFT).isUpdate() && app.findDevice(RIGHT).isUpdate(), 20000);
		BluetoothConnectManager.getInstance().closeAll();
		FakeThermometer other = device(LEFT, "AA:BB:CC:DD:EE:00");
		launch();
		await("saved devices connected", () -> synced(LEFT) && synced(RIGHT), 45000);
		assertEquals(MAC_L, app.findDevice(LEFT).getAddress());
		assertFalse(other.isConnected());
		assertEquals(MAC_L, prefs().getString("LeftDevice", ""));
	}

	/** Back during the scan countdown ends the scan and the help slideshow; nothing left running reaches the destroyed views. */
	@Test
	public void backDuringScanLeavesNothingRunning() {
		device(LEFT, MAC_L);
		device(RIGHT, MAC_R);
		launch();
		await("countdown", () -> host.top().findViewById(R.id.llConnecting).getVisibility() == View.VISIBLE, 5000);
		ViewGroup slides = (ViewGroup) host.top().findViewById(R.id.viewPager);
		host.back();
		String faded = alphas(slides);
		host.run(12500);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertEquals(faded, alphas(slides));
	}

	static String alphas(ViewGroup slides) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < slides.getChildCount(); i++) {
			b.append(slides.getChildAt(i).getAlpha()).append(' ');
		}
		return b.toString();
	}

	/** The scan list emptied before a rescan shows no rows at its next layout. */
	@Test
	public void deviceListEmptiedShowsNoRows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MyWenerBluetoothDeviceAdapter adapter = new MyWenerBluetoothDeviceAdapter(activity);
		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		for (String mac : new String[] { MAC_L, MAC_R }) {
			BluetoothDeviceInfo info = new BluetoothDeviceInfo();
			info.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
			info.setRssi(-50);
			adapter.addBluetoothDeviceInfo(info);
		}
		layOut(list, 480, 800);
		assertEquals(2, list.getChildCount());
		adapter.cleanItem();
		layOut(list, 480, 800);
		assertEquals(0, list.getChildCount());
	}

	static void layOut(View v, int width, int height) {
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, width, height);
	}

	static ArrayList<TempDot> readings(double... temps) {
		ArrayList<TempDot> l = new ArrayList<>();
		for (int i = 0; i < temps.length; i++) {
			TempDot d = new TempDot();
			d.temp = temps[i];
			d.date = System.currentTimeMillis() - (temps.length - i) * 60000L;
			l.add(d);
		}
		return l;
	}

	/** The pixel points a chart last built for one of its lines ("firstTempPointList" or "secondTempPointList"). */
	static ArrayList<?> points(View chart, String line) throws Exception {
		Field f = chart.getClass().getDeclaredField(line);
		f.setAccessible(true);
		return (ArrayList<?>) f.get(chart);
	}

	/** The temperature chart keeps its readings through a layout change, and a lone reading beside a longer line is drawn as a dot. */
	@Test
	public void temperatureChartKeepsAndDrawsEveryReading() throws Exception {
		CurveChartLite chart = new CurveChartLite(Robolectric.buildActivity(Activity.class).setup().get());
		chart.setChartData(readings(36.5), readings(36.6, 36.8, 37.0));
		layOut(chart, 480, 320);
		layOut(chart, 480, 300);
		assertEquals(1, points(chart, "firstTempPointList").size());
		assertEquals(3, points(chart, "secondTempPointList").size());

		Method drawLine = CurveChartLite.class.getDeclaredMethod("drawLine", Canvas.class, ArrayList.class, ArrayList.class, float.class, float.class, Paint.class);
		drawLine.setAccessible(true);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888));
		drawLine.invoke(chart, canvas, points(chart, "firstTempPointList"), points(chart, "secondTempPointList"), 10f, 2f, chart.surface.firstLinePaint);
		TempPoint lone = (TempPoint) points(chart, "firstTempPointList").get(0);
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(1, drawn.getCirclePaintHistoryCount());
		assertEquals(lone.getX(), drawn.getDrawnCircle(0).centerX, 0);
		assertEquals(lone.getY(), drawn.getDrawnCircle(0).centerY, 0);
	}

	/** The full-screen monitor shows the readings it opens with, also after its first layout. */
	@Test
	public void monitorShowsItsReadings() throws Exception {
		launch();
		app.leftList.addAll(readings(36.5, 36.6, 36.7, 36.8, 36.9));
		host.click(R.id.tvTemperature);
		host.click(R.id.btnChangeToLandscape);
		assertTrue(host.screen(), host.top() instanceof SamplingMonitorActivity_);
		assertEquals(5, points(host.top().findViewById(R.id.curveChartMonitor), "firstTempPointList").size());
	}

	/** The first-use guide (power-up help, Ignore shows the temperature tab, Start scans) and the connect help screen. */
	@Test
	public void connectGuideAndHelp() {
		prefs().edit().putBoolean("IsGuided_DeviceConnect", false).commit();
		launch();
		assertTrue(host.screen(), host.top() instanceof GuideDeviceConnectActivity_);
		assertTrue(prefs().getBoolean("IsGuided_DeviceConnect", false));
		host.click(R.id.tvPowerupError);
		assertTrue(host.screen(), host.top() instanceof HelpPowerupErrorActivity_);
		host.click(R.id.btnConfirm);
		host.click(R.id.tvIgnore);
		assertTrue(host.screen(), host.top() instanceof MainActivity);
		assertTrue(host.top().findViewById(R.id.llMyTemp).isShown());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

		prefs().edit().putBoolean("IsGuided_DeviceConnect", false).commit();
		device(LEFT, MAC_L);
		launch();
		host.click(R.id.btnStart);
		assertTrue(host.screen(), host.top() instanceof MainActivity);
		assertTrue(host.top().findViewById(R.id.llConnecting).isShown());
		await("left bound", () -> host.top().findViewById(R.id.tvConnectHelp).isShown(), 20000);
		assertEquals(MAC_L, prefs().getString("LeftDevice", ""));
		assertEquals("右侧设备：未绑定", text(R.id.tvRightDeviceStatus));
		host.click(R.id.tvConnectHelp);
		assertTrue(host.screen(), host.top() instanceof HelpDeviceConnectActivity_);
		host.click(R.id.btnConnectDevice);
		assertTrue(host.screen(), host.top() instanceof MainActivity);
		assertTrue(host.top().findViewById(R.id.llConnecting).isShown());
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	/** Device info shows each side's name, link, battery and versions; a name shows its MAC; unbinding drops that side. */
	@Test
	public void deviceInfoAndUnbind() {
		bound();
		device(LEFT, MAC_L).setBattery(5);
		device(RIGHT, MAC_R).setVersions("V1.2", "H2.0");
		launch();
		await("both connected", () -> synced(LEFT) && synced(RIGHT), 45000);
		host.click(R.id.tvDeviceInfo);
		assertTrue(host.screen(), host.top() instanceof DeviceInfoActivity_);
		assertEquals("Thermometer_L 已连接 电量不足 H1.0 V1.0", text(R.id.tvLeftNameValue) + " " + text(R.id.tvLeftStatusValue) + " "
				+ text(R.id.tvLeftBatteryValue) + " " + text(R.id.tvLeftHardwareVersionValue) + " " + text(R.id.tvLeftFirmwareVersionValue));
		assertEquals("Thermometer_R 已连接 电量充足 H2.0 V1.2", text(R.id.tvRightNameValue) + " " + text(R.id.tvRightStatusValue) + " "
				+ text(R.id.tvRightBatteryValue) + " " + text(R.id.tvRightHardwareVersionValue) + " " + text(R.id.tvRightFirmwareVersionValue));
		host.click(R.id.tvRightNameValue);
		assertEquals("MAC: " + MAC_R, ShadowToast.getTextOfLatestToast());

		host.click(R.id.rightClear);
		assertEquals("未绑定", text(R.id.tvRightStatusValue));
		assertEquals("", prefs().getString("RightDevice", "x"));
		assertNull(app.findDevice(RIGHT));
		assertEquals(View.GONE, host.top().findViewById(R.id.rightClear).getVisibility());
		host.back();
		assertEquals("右侧设备：未绑定", text(R.id.tvRightDeviceStatus));
		assertEquals("左侧设备：已连接", text(R.id.tvLeftDeviceStatus));
	}

	/** The temperature tab's first-use overlay, live values from both devices, and the full-screen monitor. */
	@Test
	public void temperatureTabAndMonitor() {
		prefs().edit().remove("Guide_MyTemp").commit();
		bound();
		FakeThermometer left = device(LEFT, MAC_L), right = device(RIGHT, MAC_R);
		launch();
		host.click(R.id.tvTemperature);
		assertTrue(host.top().findViewById(R.id.ivGuide).isShown());
		for (int i = 0; i < 5; i++) {
			host.click(R.id.ivGuide);
		}
		assertFalse(host.top().findViewById(R.id.ivGuide).isShown());
		assertFalse(prefs().getBoolean("Guide_MyTemp", true));
		assertTrue(host.top().findViewById(R.id.bottom_layout).isShown());

		await("both connected", () -> synced(LEFT) && synced(RIGHT), 45000);
		left.pushReading(36.8, 55.5, 25);
		await("left reading", () -> !app.leftList.isEmpty(), 20000);
		right.pushReading(37.2, 55.5, 25);
		await("live values shown", () -> text(R.id.tvTempValueLeft).equals("36.80") && text(R.id.tvTempValueRight).equals("37.20"), 20000);
		assertEquals("湿度 55%", text(R.id.tvExtraLeft));
		assertEquals("已连接", text(R.id.tvStatusRight));

		host.click(R.id.btnChangeToLandscape);
		assertTrue(host.screen(), host.top() instanceof SamplingMonitorActivity_);
		assertEquals("胸部监测模式", text(R.id.tvTitle));
		await("monitoring", () -> text(R.id.leftState).startsWith("左L 正在监测") && text(R.id.rightState).startsWith("右R 正在监测"), 20000);
		assertEquals(36.8, app.leftList.get(app.leftList.size() - 1).temp, 0.001);
		assertEquals(37.2, app.rightList.get(app.rightList.size() - 1).temp, 0.001);
		left.stop();
		await("disconnect notice", () -> "您的左设备已断开，建议手动重新连接设备！".equals(ShadowToast.getTextOfLatestToast()), 30000);
		assertEquals("左L 等侍连接", text(R.id.leftState));
	}

	/** A mode switch needs both devices; with both it syncs them, asks again and stores the new mode. */
	@Test
	public void switchSamplingMode() {
		bound();
		device(LEFT, MAC_L);
		launch();
		await("left connected, scan over", () -> synced(LEFT) && host.top().findViewById(R.id.btnConnectDevice).isShown(), 45000);
		host.click(R.id.tvTemperature);
		host.click(R.id.tvChangeMode);
		host.click(R.id.tvMode2Sleep);
		assertEquals("切换模式需要两个设备同时保持连接的状态。", dialog());
		confirmDialog();

		device(RIGHT, MAC_R);
		host.click(R.id.tvDevice);
		host.click(R.id.btnConnectDevice);
		await("right connected", () -> synced(RIGHT), 45000);
		host.click(R.id.tvTemperature);
		host.click(R.id.tvChangeMode);
		host.click(R.id.tvMode2Sleep);
		assertTrue(dialog(), dialog().startsWith("切换监测模式，需要同步数据"));
		confirmDialog();
		await("sync finished", () -> dialog().equals("已同步完数据，并可以进入足部监测模式"), 20000);
		assertEquals(Settings.SamplingMode_Pectoral.intValue(), app.getSamplingMode());
		confirmDialog();
		assertEquals(Settings.SamplingMode_Pelmatic.intValue(), prefs().getInt("SamplingMode", -1));
		assertEquals("足部监测模式", text(R.id.tvChangeMode));
		assertTrue(app.leftList.isEmpty() && app.rightList.isEmpty());
	}

	/** Records stored on the devices are read into the local database at connect, uploaded, and deleted once acknowledged. */
	@Test
	public void storedRecordsSyncAndUpload() {
		bound();
		long t = System.currentTimeMillis() / 1000 * 1000 - 3600000;
		FakeThermometer left = device(LEFT, MAC_L), right = device(RIGHT, MAC_R);
		for (int i = 0; i < 5; i++) {
			left.addStoredRecord(t + i * 60000, 36.5, 50, 25);
		}
		right.addStoredRecord(t, 37.2, 50, 25);
		launch();
		await("records uploaded", () -> server.rows(PHONE).size() == 6, 60000);
		TreeSet<String> rows = new TreeSet<>();
		for (JsonObject r : server.rows(PHONE)) {
			rows.add(r.get("devicePart").getAsString() + "@" + (r.get("measureTime").getAsLong() - t) + "=" + r.get("temperature").getAsDouble());
		}
		assertEquals("[0@0=36.5, 0@120000=36.5, 0@180000=36.5, 0@240000=36.5, 0@60000=36.5, 1@0=37.2]", rows.toString());
		await("local rows deleted", () -> app.getDataManager().queryUploadDatas(60, app.userInfo.userid, PHONE).isEmpty(), 20000);
	}

	/** A database an older version left with readings in the offline table opens on upgrade, and those readings are uploaded. */
	@Test
	public void olderDatabaseKeepsItsReadings() {
		long t = System.currentTimeMillis() / 1000 * 1000 - 3600000;
		SQLiteDatabase db = app.openOrCreateDatabase(PHONE + "_tm.db", 0, null);
		db.execSQL("CREATE TABLE table_offline(id integer primary key,deviceName text,devicePart text,measureTime long,temperature double,humidity double,roomTemperature double)");
		db.execSQL("INSERT INTO table_offline(deviceName,devicePart,measureTime,temperature,humidity,roomTemperature) VALUES(?,?,?,?,?,?)",
				new Object[] { LEFT, "0", t, 36.6, 50.0, 25.0 });
		db.setVersion(3);
		db.close();
		launch();
		await("kept reading uploaded", () -> server.rows(PHONE).size() == 1, 30000);
		assertEquals(36.6, server.rows(PHONE).get(0).get("temperature").getAsDouble(), 0.001);
	}

	/** An upload reply that acknowledges none of the sent rows deletes nothing. */
	@Test
	public void emptyDeleteListDeletesNothing() {
		SqlDataHelp db = new SqlDataHelp(app, PHONE);
		ContentValues row = new ContentValues();
		row.put(SqlDataHelp.Column_Temperature, 36.6);
		db.insert(SqlDataHelp.TABLE_OFFLINE, row);
		db.batchDelete(SqlDataHelp.TABLE_OFFLINE, SqlDataHelp.Column_Id, new ArrayList<Integer>());
		assertEquals(1, db.query(SqlDataHelp.TABLE_OFFLINE, null, null).getCount());
	}

	/** Logging out and in again within the reconnect loop's 5 s pause leaves one loop polling. */
	@Test
	public void restartedReconnectLoopRunsOnce() throws Exception {
		BluetoothConnectManager m = BluetoothConnectManager.getInstance();
		m.startReconnectThread();
		m.closeAll();
		m.startReconnectThread();
		Thread.sleep(6000);
		int loops = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				loops += e.getClassName().endsWith("$HolterConnect") ? 1 : 0;
			}
		}
		assertEquals(1, loops);
	}

	static byte[] image(int version, char uid) {
		byte[] b = new byte[64];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (i * 7 + uid);
		}
		b[4] = (byte) version;
		b[5] = 0;
		b[6] = 16;
		b[7] = 0;
		b[8] = b[9] = b[10] = b[11] = (byte) uid;
		return b;
	}

	/** Starts the app with the left thermometer bound while the server holds image b as the newer firmware, until the update is offered. */
	FakeThermometer updateOffered(byte[] b) {
		bound();
		server.setFirmware("H1.0", "V1.1", "修复问题", false, image(2, 'A'), b, image(2, 'a'), image(3, 'b'));
		FakeThermometer left = device(LEFT, MAC_L);
		launch();
		await("update offered", () -> dialog().equals("检查到新版本\n是否需要升级固件"), 45000);
		return left;
	}

	/** After the sync the server offers a newer image; the app downloads it, writes every block and reports the update token. */
	@Test
	public void firmwareUpdate() {
		byte[] b = image(3, 'B');
		FakeThermometer left = updateOffered(b);
		confirmDialog();
		assertTrue(host.screen(), host.top() instanceof FirmwareUpdateActivity_);
		await("update done", () -> dialog().equals("左设备升级成功，稍后设备会自动重启"), 30000);
		assertArrayEquals(b, left.image());
		confirmDialog();
		assertTrue(host.screen(), host.top() instanceof MainActivity);
		await("token reported", () -> server.completedUpdates().size() == 1, 20000);
	}

	/** A download that fails its check is offered again; the retry runs off the UI thread and then updates the device. */
	@Test
	public void firmwareDownloadRetried() {
		byte[] b = image(3, 'B');
		FakeThermometer left = updateOffered(b);
		server.setFirmware("H1.0", "V1.1", "修复问题", false, image(2, 'A'), image(3, 'C'), image(2, 'a'), image(3, 'b'));
		confirmDialog();
		await("retry offered", () -> dialog().equals("是否重新下载固件？"), 20000);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
		assertEquals("", dialog()); // the tap returns before the retry's answer: it downloads on a worker
		await("retry offered again", () -> dialog().equals("是否重新下载固件？"), 20000);
		server.setFirmware("H1.0", "V1.1", "修复问题", false, image(2, 'A'), b, image(2, 'a'), image(3, 'b'));
		confirmDialog();
		await("update done", () -> dialog().equals("左设备升级成功，稍后设备会自动重启"), 30000);
		assertArrayEquals(b, left.image());
	}

	/** The update screen opened with no device under update (as when restored after a restart) closes itself. */
	@Test
	public void firmwareScreenWithoutDeviceCloses() {
		ActivityController<FirmwareUpdateActivity_> screen = Robolectric.buildActivity(FirmwareUpdateActivity_.class).setup();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
	}

	/** An image of the type the device already runs is refused before anything is written. */
	@Test
	public void firmwareOfRunningTypeRefused() {
		bound();
		server.setFirmware("H1.0", "V1.1", "", false, image(2, 'A'), image(2, 'A'), image(2, 'a'), image(3, 'b'));
		FakeThermometer left = device(LEFT, MAC_L);
		launch();
		await("update offered", () -> dialog().equals("检查到新版本\n是否需要升级固件"), 45000);
		confirmDialog();
		await("refused", () -> dialog().equals("固件不兼容，无法升级!"), 20000);
		confirmDialog();
		assertTrue(host.screen(), host.top() instanceof MainActivity);
		assertNull(left.image());
		assertTrue(server.completedUpdates().isEmpty());
	}
}
