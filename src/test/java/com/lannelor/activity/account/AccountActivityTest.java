package com.lannelor.activity.account;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannelor.activity.launcher.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account screen opens from the intent the navigation menu builds for its account item, once the user is logged
 * in to the stand-in trading server, asks for the account data of its page and shows the values of account U1000101
 * in its rows: the net liquidation of its cash, 100000.00, and its P&L.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.runLoggedIn(1000, AccountActivityTest::opensScreen);
	}

	private static void opensScreen() throws Exception {
		Activity activity = AppStart.fromMenu("ACCOUNT", AccountActivity.class);
		AppStart.waitUntil(() -> AppStart.shows(activity.getWindow().getDecorView(), "100000.00"), "value of U1000101 on the account screen");
		for (String row : new String[] {"Net Liquidation", "Daily P&L", "Unrealized P&L", "Realized P&L"}) {
			assertTrue(row, AppStart.shows(activity.getWindow().getDecorView(), row));
		}
	}
}
