package com.lannelor.activity.navmenu;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account menu (the navigation menu by default), slid in by the main screen's navigation icon, shows the account's
 * summary: after the user bought 10 NRTH at the market (42.10, prices standing still), its net liquidation is 99999.00,
 * the 100000 cash less the 1.00 commission, as the stand-in computes it. (A class of its own: one program start a JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class AccountNavigationDrawerTest {

	@Test
	public void showsNetLiquidation() throws Exception {
		AppStart.runLoggedIn(3_600_000, () -> {
			PlacedOrders.buy("710001", 10, null);
			RootContainerActivity activity = NavigationDrawerTest.openMenu();
			AppStart.waitUntil(() -> AppStart.shows(activity.findViewById(R.id.nav_menu_recycler_view), activity.getString(R.string.STATEMENTS_AND_TAX)), "statements and tax, once its links came, in the menu");
			// the summary heads the menu, which openMenu scrolled to its end
			((RecyclerView) activity.findViewById(R.id.nav_menu_recycler_view)).scrollToPosition(0);
			// the menu slides in a frame drawn a step (the host draws none), and asks for the account's totals once open
			View screen = activity.getWindow().getDecorView();
			Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
			View[] netLiq = new View[1];
			AppStart.waitUntil(() -> {
				screen.draw(frame);
				netLiq[0] = activity.findViewById(R.id.net_liq_element);
				return netLiq[0] != null && netLiq[0].isShown()
						&& ((TextView) netLiq[0].findViewById(R.id.data)).getText().toString().equals("99999.00");
			}, "net liquidation in the menu");
			assertEquals(activity.getString(R.string.NET_LIQ_VALUE), ((TextView) netLiq[0].findViewById(R.id.label_fixed)).getText().toString());
		});
	}
}
