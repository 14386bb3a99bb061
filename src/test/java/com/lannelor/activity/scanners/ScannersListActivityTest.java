package com.lannelor.activity.scanners;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The scanners screen opens and shows the scanners list.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannersListActivityTest {

	@Test
	public void opens() {
		Activity activity = Robolectric.buildActivity(ScannersListActivity.class).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.scanners_list));
	}
}
