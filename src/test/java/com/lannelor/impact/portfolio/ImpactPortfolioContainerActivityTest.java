package com.lannelor.impact.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.activity.melneno.restapiwebapp.FaqWebAppSignOnTest;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.shared.interfaces.SharedFactory;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With the Impact build's feature on, the Impact portfolio screen opens and shows its page switcher. Logged in to the
 * stand-in trading server with 10 NRTH bought at 42.10 (prices standing still), it lists the position with its market
 * value, last price and change percent; its menu's account summary shows the account's values (the account
 * pseudo-contracts' quotes), and its Withdraw button opens the withdraw page (the "account_withdraw" link).
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactPortfolioContainerActivityTest {

	@Test
	public void opens() throws Exception {
		ImpactStart.runLoggedIn(3_600_000, () -> {
			PlacedOrders.buy("710001@NYSE", 10, null);
			// as the home page opens the portfolio
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharedFactory.getClassProvider().getPortfolioActivity())
					.putExtra("open_in_root", true);
			assertEquals(ImpactPortfolioContainerActivity.class.getName(), intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(ImpactPortfolioContainerActivity.class, intent).setup().visible().get();
			assertNotNull(activity.findViewById(R.id.view_pager));
			View screen = activity.getWindow().getDecorView();
			String[] values = {"421.00 USD", "42.10", "0.00%"};
			AppStart.waitUntil(() -> AppStart.shows(screen, "NRTH") && Arrays.stream(values).allMatch(v -> AppStart.shows(screen, v)), "the position with its values");
			for (String text : values) {
				assertTrue(text, AppStart.shows(screen, text));
			}
			// the menu's account summary: net liquidation (cash 100,000.00 less 421.00 and a commission of 1.00, plus the
			// position), the invested position value and the cash
			activity.findViewById(R.id.nav_icon).performClick();
			View summary = activity.findViewById(R.id.nav_menu_recycler_view);
			AppStart.waitUntil(() -> AppStart.shows(summary, "99,999.00") && AppStart.shows(summary.findViewById(R.id.investedValue), "421.00")
					&& AppStart.shows(summary.findViewById(R.id.cashValue), "99,578.00"), "net liquidation, invested and cash");
			assertEquals("421.00", ((TextView) summary.findViewById(R.id.investedValue)).getText().toString());
			assertEquals("99,578.00", ((TextView) summary.findViewById(R.id.cashValue)).getText().toString());
			// shown once the user's access rights allow withdrawals
			AppStart.waitUntil(() -> summary.findViewById(R.id.withdrawButton).getVisibility() == View.VISIBLE, "Withdraw button");
			summary.findViewById(R.id.withdrawButton).performClick();
			Intent next = AppStart.nextStarted(activity);
			Activity page = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().visible().get();
			AppStart.waitUntil(() -> FaqWebAppSignOnTest.loadedUrl(page) != null, "withdraw page");
			assertTrue(FaqWebAppSignOnTest.loadedUrl(page), FaqWebAppSignOnTest.loadedUrl(page).contains("action=Withdraw"));
			assertTrue(AppStart.shows(page.getWindow().getDecorView(), "Withdraw"));
		});
	}
}
