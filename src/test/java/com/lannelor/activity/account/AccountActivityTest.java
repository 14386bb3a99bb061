package com.lannelor.activity.account;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account screen opens from the intent the navigation menu builds for its account item, once the user is logged
 * in to the stand-in trading server, asks for the account data of its page and shows the values of account U1000101
 * in its rows: the net liquidation of its cash, 100000.00, and its P&L; its Margins tab shows the excess liquidity,
 * 100000.00, and its Funds tab the funds under their column's title, TOTAL.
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
		ViewGroup tabs = (ViewGroup) ((TabLayout) activity.findViewById(R.id.tabLayout)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		AppStart.waitUntil(() -> "100000.00".equals(value(activity.getWindow().getDecorView(), "Excess Liquidity")), "excess liquidity on the Margins page");
		tabs.getChildAt(2).performClick();
		AppStart.waitUntil(() -> value(activity.getWindow().getDecorView(), "Available Funds") != null, "Funds rows");
		AppStart.waitUntil(() -> "TOTAL".contentEquals(((TextView) activity.findViewById(R.id.column_1)).getText()), "Funds column title");
	}

	/** The value of the shown account row with the title, or null */
	private static String value(View view, String title) {
		if (view.getId() == R.id.TITLE && view.isShown() && title.contentEquals(((TextView) view).getText())) {
			return ((TextView) ((View) view.getParent()).findViewById(R.id.VALUE)).getText().toString();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String v = value(((ViewGroup) view).getChildAt(i), title);
			if (v != null) return v;
		}
		return null;
	}
}
