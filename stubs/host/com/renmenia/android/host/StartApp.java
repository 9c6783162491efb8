// The start: runs the server replacement and the app under Robolectric, its host, and prints each
// screen a user sees.
// -Dtaps=idName,idName... taps those views in turn, printing the screen after each.
package com.renmenia.android.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		FakeServer server = new FakeServer();
		server.start();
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
		server.stop();
	}
}
