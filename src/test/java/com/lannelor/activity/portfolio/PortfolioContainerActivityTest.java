package com.lannelor.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.OrderFailResponse;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import orders.ConfirmOrderRequest;
import orders.CreateOrderRequest;
import orders.IOrderSubmitResponseProcessor;
import orders.OrderSubmitMessage;
import orders.OrderTypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The portfolio of a user logged in to the stand-in who bought 10 NRTH at the market: its position row shows the
 * cells of the portfolio's columns from the server's column descriptors (columns.json), under their titles.
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioContainerActivityTest {

	@Test
	public void showsPositionCells() throws Exception {
		AppStart.runLoggedIn(3_600_000, () -> { // prices stay put
			boolean[] filled = {false};
			Control.instance().submitOrder(CreateOrderRequest.createBasicOrderRequest(Control.instance().account().account(),
					"710001@NYSE", 10d, null, null, null, OrderTypeToken.MARKET, 'B', Double.MAX_VALUE, Double.MAX_VALUE,
					null, null, "DAY", null, null, null, null, false), new IOrderSubmitResponseProcessor() {
				@Override public void onConfirmation(ConfirmOrderRequest bean) { }
				@Override public void onOrderSubmitted(OrderSubmitMessage message) { filled[0] = true; }
				@Override public void fail(String error, OrderFailResponse failResponse) { }
				@Override public void failOnTimeout() { }
			});
			AppStart.waitUntil(() -> filled[0], "fill");
			PortfolioContainerActivity activity = Robolectric.buildActivity(PortfolioContainerActivity.class).setup().visible().get();
			ViewGroup positions = activity.findViewById(R.id.portfolio_list);
			assertNotNull(positions);
			AppStart.waitUntil(() -> texts(positions).contains("NRTH"), "position row");
			List<String> shown = texts(positions);
			assertEquals(List.of("10", "42.10", "421.00", "0.00", "0.00", "NRTH"), shown.subList(0, 6));
			assertEquals(List.of("Instrument", "Position", "Last", "Market Value", "Unrealized P&L", "Daily P&L"),
					shown.subList(shown.indexOf("Instrument"), shown.indexOf("Instrument") + 6));
		});
	}

	/** The texts of the visible, non-empty text views under v, in layout order */
	private static List<String> texts(View v) {
		List<String> texts = new ArrayList<>();
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return texts;
	}
}
