/*
 * Inflates every layout listed in R.layout through a plain Activity's inflater, finding their ids
 * by reflection over the generated fields. Each layout gets a throwaway FrameLayout as parent with
 * attachToRoot false, so root layout params resolve without attaching, and any RuntimeException is
 * rethrown as an AssertionError that names the layout.
 */
package com.renmenia.android;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/** Every layout in res/layout inflates, with the views and custom classes it names. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (Field layout : R.layout.class.getFields()) {
			try {
				assertNotNull(inflater.inflate(layout.getInt(null), new FrameLayout(activity), false));
			} catch (RuntimeException e) {
				throw new AssertionError("layout " + layout.getName() + " does not inflate", e);
			}
		}
	}
}
