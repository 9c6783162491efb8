// Host side of the start and the tests: plays Android's part for the app under Robolectric. It
// starts the activities the app asks for, hands results back, finishes what the app finishes,
// runs the app's Bluetooth service, and lets the main looper run while the app's I/O threads work.
package com.renmenia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmenia.android.service.BluetoothService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final List<Integer> requestCodes = new ArrayList<>();

	public AppHost() {
		BluetoothService service = Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));
	}

	/** Starts the manifest's launcher activity and runs for the given time. */
	public Activity launch(long millis) {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		run(millis);
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Lets the main looper run for the given time, giving the app's worker threads real time too. */
	public void run(long millis) {
		for (long t = 0; t <= millis; t += 50) {
			follow();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		follow();
	}

	public void click(int id) {
		top().findViewById(id).performClick();
		run(500);
	}

	public void back() {
		top().onBackPressed();
		run(500);
	}

	void start(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			stack.add(Robolectric.buildActivity(type, intent));
			requestCodes.add(requestCode);
			stack.get(stack.size() - 1).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no activity for " + intent, e);
		}
	}

	void follow() {
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
				ShadowActivity.IntentForResult next = shadowOf(stack.get(i).get()).getNextStartedActivityForResult();
				if (next != null && next.intent.getComponent() != null) {
					start(next.intent, next.requestCode);
					changed = true;
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity activity = stack.get(i).get();
				if (activity.isFinishing() || activity.isDestroyed()) {
					if (i == stack.size() - 1 && i > 0 && requestCodes.get(i) >= 0) {
						ShadowActivity finished = shadowOf(activity);
						shadowOf(stack.get(i - 1).get()).receiveResult(activity.getIntent(), finished.getResultCode(), finished.getResultIntent());
					}
					if (!activity.isDestroyed()) {
						stack.get(i).pause().stop().destroy();
					}
					stack.remove(i);
					requestCodes.remove(i);
					if (i == stack.size() && i > 0) {
						stack.get(i - 1).restart().resume();
					}
					changed = true;
				}
			}
		}
	}

	/** The showing screen's name and every text a user can see on it. */
	public String screen() {
		Activity activity = top();
		if (activity == null) {
			return "(no screen)";
		}
		StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName().replace("_", "")).append(":");
		collect(activity.getWindow().getDecorView(), texts);
		return texts.toString();
	}

	void collect(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
