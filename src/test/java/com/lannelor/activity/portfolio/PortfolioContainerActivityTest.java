package com.lannelor.activity.portfolio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The portfolio screen opens and shows its page switcher. Logged in to the stand-in trading server, whose login gives
 * the partitioned portfolio's feature, with 10 NRTH bought at 42.10 (prices standing still), its positions page shows
 * the account's partition: its name, market value (421.00) and net liquidation (100000 less the 1.00 commission).
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioContainerActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.runLoggedIn(3_600_000, PortfolioContainerActivityTest::showsAccountPartition);
	}

	private static void showsAccountPartition() throws Exception {
		AppStart.buy("710001@NYSE", 10);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortfolioContainerActivity.class);
		Activity activity = Robolectric.buildActivity(PortfolioContainerActivity.class, intent).setup().visible().get();
		assertNotNull(activity.findViewById(R.id.view_pager));
		View list = activity.findViewById(R.id.portfolio_list);
		AppStart.waitUntil(() -> AppStart.shows(list, "421.00"), "the account's partition");
		assertTrue(AppStart.shows(list, "U1000101"));
		assertTrue(AppStart.shows(list, "99999.00"));
	}
}
