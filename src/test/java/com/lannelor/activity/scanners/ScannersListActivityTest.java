package com.lannelor.activity.scanners;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The scanners screen opens and shows the scanners list.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannersListActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.run();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScannersListActivity.class);
		Activity activity = Robolectric.buildActivity(ScannersListActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.scanners_list));
	}
}
