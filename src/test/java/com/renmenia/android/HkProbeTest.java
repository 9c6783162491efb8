package com.renmenia.android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.renmenia.android.bluetooth.BluetoothConnectManager;
import com.renmenia.android.bluetooth.BluetoothManagerUtis;
import com.renmenia.android.host.AppHost;
import com.renmenia.android.host.FakeServer;
import com.renmenia.android.host.FakeThermometer;
import com.renmenia.android.utils.Kit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HkProbeTest {
	@Test
	public void probe() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out; long T0 = System.currentTimeMillis(); FakeServer server = new FakeServer();
		server.start();
		AppHost host = new AppHost();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		FakeThermometer t = new FakeThermometer("Thermometer_L", "AA:BB:CC:DD:EE:01", Kit.getBaseTime()).start();
		server.addUser("13800000001", Kit.packPassword("abc123"));
		host.app.getSharedPreferences("setting", 0).edit().putBoolean("isGuide", true).putBoolean("IsGuided_DeviceConnect", true)
			.putString("account_num", "13800000001").putString("account_pass", "abc123").commit();
		long t0 = System.currentTimeMillis();
		host.launch(3000);
		System.out.println("PROBE " + host.screen());
		for (int i = 0; i < 30 && server.hardware("13800000001").isEmpty(); i++) host.run(500);
		System.out.println("PROBE after " + (System.currentTimeMillis() - t0) + " hw=" + server.hardware("13800000001") + " " + host.screen());
		System.out.println("PROBE off=" + ((MyApplication) host.app).serverTimeOffset);
		t.stop();
		BluetoothConnectManager.getInstance().closeAll();
		BluetoothManagerUtis.getInstance().stopScan(null);
		server.stop();
	}
}
