// The start: runs the server replacement, two stand-in thermometers and the app under Robolectric, its host, and prints each
// screen a user sees.
// -Dtaps=idName,idName... taps those views in turn, printing the screen after each.
package com.renmenia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.renmenia.android.utils.Kit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		FakeServer server = new FakeServer();
		server.start();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		FakeThermometer left = new FakeThermometer("Thermometer_L", "AA:BB:CC:DD:EE:01", Kit.getBaseTime()).start();
		FakeThermometer right = new FakeThermometer("Thermometer_R", "AA:BB:CC:DD:EE:02", Kit.getBaseTime()).start();
		AppHost host = new AppHost();
		host.launch(6000);
		System.out.println("SCREEN " + host.screen());
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (!tap.isEmpty()) {
				host.click(host.app.getResources().getIdentifier(tap, "id", host.app.getPackageName()));
				host.run(3000);
				System.out.println("SCREEN " + host.screen());
			}
		}
		left.stop();
		right.stop();
		server.stop();
	}
}
