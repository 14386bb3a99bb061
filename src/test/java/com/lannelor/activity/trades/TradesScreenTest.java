package com.lannelor.activity.trades;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.liveorders.OrdersTradesActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The trades screen (the trades tab of orders and trades) opens and shows the trades list.
 */
@RunWith(RobolectricTestRunner.class)
public class TradesScreenTest {

	@Test
	public void opens() throws Exception {
		AppStart.run();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrdersTradesActivity.class)
				.putExtra("com.lannelor.activity.orderstrades.destination.tab", OrdersTradesPageType.TRADES.codeName());
		Activity activity = Robolectric.buildActivity(OrdersTradesActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.trades_list));
	}
}
