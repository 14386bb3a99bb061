package com.lannelor.impact.account.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.impact.ImpactStart;
import com.lannelor.shared.interfaces.SharedFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With the Impact build's feature on, the account screen the program opens is the Impact account details screen;
 * logged in to the stand-in trading server, it shows the sections of the account details payload ("n" 6040=I): the
 * balances of U1000101, its 100000.00 of cash, and its P&L.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDetailsActivityTest {

	@Test
	public void showsAccountDetails() throws Exception {
		ImpactStart.runLoggedIn(1000, () -> {
			// the screen asks before its fragment takes the answer, as a network's delay allows
			AppStart.server.setting("latency", "300");
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharedFactory.getClassProvider().getAccountActivity());
			assertEquals(AccountDetailsActivity.class.getName(), intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(AccountDetailsActivity.class, intent).setup().visible().get();
			View screen = activity.getWindow().getDecorView();
			AppStart.waitUntil(() -> AppStart.shows(screen, "100000.00"), "account details");
			for (String text : new String[] {"Balances", "Net Liquidation", "Unrealized P&L", "Margins"}) {
				assertTrue(text, AppStart.shows(screen, text));
			}
		});
	}
}
