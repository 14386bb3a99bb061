package com.lannelor.activity.alerts;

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
 * The alerts screen opens and shows the alerts list.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsListActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.run();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertsListActivity.class);
		Activity activity = Robolectric.buildActivity(AlertsListActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.live_orders_list));
	}
}
