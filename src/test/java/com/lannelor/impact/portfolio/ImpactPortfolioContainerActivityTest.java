package com.lannelor.impact.portfolio;

import static com.lannelor.activity.launcher.AppStart.waitUntil;
import static com.lannelor.impact.ImpactStart.shows;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.shared.activity.orders.OrderFailResponse;
import com.lannelor.shared.interfaces.SharedFactory;

import control.Control;

import orders.ConfirmOrderRequest;
import orders.CreateOrderRequest;
import orders.IOrderSubmitResponseProcessor;
import orders.OrderSubmitMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * In the Impact build, after a buy of NRTH fills, the portfolio screen lists the position with its change.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactPortfolioContainerActivityTest {

	@Test
	public void listsPosition() throws Exception {
		ImpactStart.run();
		AppStart.loggedIn(1000, () -> {
			// a market order, as order entry submits it, fills at once and leaves a position
			boolean[] filled = {false};
			Control.instance().submitOrder(new CreateOrderRequest(Control.instance().account().accountCode(), "710001@NYSE", 'B', 10d,
					null, "MARKET", null, null, null, null, null, "DAY", null, null, null, false, null, null, null, null, null, null, null, null,
					false), new IOrderSubmitResponseProcessor() {
				@Override public void onConfirmation(ConfirmOrderRequest bean) {}
				@Override public void onOrderSubmitted(OrderSubmitMessage message) { filled[0] = true; }
				@Override public void fail(String error, OrderFailResponse failResponse) {}
				@Override public void failOnTimeout() {}
			});
			waitUntil(() -> filled[0], "order submitted");
			// as the home page opens the portfolio
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharedFactory.getClassProvider().getPortfolioActivity())
					.putExtra("open_in_root", true);
			assertEquals(ImpactPortfolioContainerActivity.class.getName(), intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(ImpactPortfolioContainerActivity.class, intent).setup().visible().get();
			// the position's row: symbol with its exchange, and the day's change in percent under the last price
			View list = activity.findViewById(R.id.view_pager);
			waitUntil(() -> shows(list, "NRTH NYSE") && shows(list, "-?\\d+\\.\\d\\d%"), "the NRTH position with its change");
		});
	}
}
