package com.lannelor.activity.liveorders;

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
 * The orders and trades screen opens and shows its tab pager.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTradesActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.run();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrdersTradesActivity.class);
		Activity activity = Robolectric.buildActivity(OrdersTradesActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.viewpager));
	}
}
