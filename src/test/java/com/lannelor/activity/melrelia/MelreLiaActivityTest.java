package com.lannelor.activity.melrelia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.activity.navmenu.MenuItemsProvider;
import com.lannelor.handydsa.R;

import control.Control;

import orders.IPositionProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Close all positions opens from the navigation menu's item (which the login's features offer) once the user is logged
 * in to the stand-in trading server and holds 10 NRTH; confirmed with its defaults (100 percent, limit orders at the
 * bid), the screen closes and the account holds no NRTH any more, as order entry asks its position.
 */
@RunWith(RobolectricTestRunner.class)
public class MelreLiaActivityTest {

	@Test
	public void closesAllPositions() throws Exception {
		AppStart.runLoggedIn(1000, MelreLiaActivityTest::closesPosition);
	}

	private static void closesPosition() throws Exception {
		PlacedOrders.buy("710001@NYSE", 10, null);
		assertEquals("10", position());
		Intent intent = MenuItemsProvider.INSTANCE.buildMenuItems(RuntimeEnvironment.getApplication()).get("CLOSE_POSITIONS_EXPANDED").intent();
		MelreLiaActivity activity = Robolectric.buildActivity(MelreLiaActivity.class, intent).setup().visible().get();
		AppStart.waitUntil(() -> activity.findViewById(R.id.cap_confirm).isShown(), "close all positions screen");
		// the screen's first request holds the hourglass up until its answer: confirm is tapped once the hourglass is gone
		AppStart.waitUntil(() -> activity.getSubscription().initialResponse() != null && activity.getSubscription().shownState() == null, "the screen's answer");
		activity.findViewById(R.id.cap_confirm).performClick();
		AppStart.waitUntil(activity::isFinishing, "positions closed");
		assertEquals("0", position());
	}

	/** The account's NRTH position, as order entry asks for it */
	private static String position() throws InterruptedException {
		String[] held = new String[1];
		Control.instance().requestPositionForAccount("710001@NYSE", Control.instance().account(), new IPositionProcessor() {
			@Override public void onAccountPosition(String position, String marketValue, String account) {
				held[0] = position;
			}

			@Override public void fail(String reason) {
				held[0] = reason;
			}
		});
		AppStart.waitUntil(() -> held[0] != null, "position");
		return held[0];
	}
}
