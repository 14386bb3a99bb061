package com.lannelor.activity.trades;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.activity.liveorders.OrdersTradesActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import mktdata.FlagsHolder;
import mktdata.UDataFlagMask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import trades.ITradesProcessor;
import trades.Trade;
import trades.TradesReplyMessage;

/**
 * The trades screen (the trades tab of orders and trades) opens and shows the trades list, once the user is logged in
 * to the stand-in trading server, and a recurring investments tab for the account that the server's REST service
 * says is eligible. A trade of the account (a market buy of 10 NRTH, filled at once) opens in the trade
 * details screen, with the extras that the trades list gives it, and shows its size, exchange, commission and order.
 */
@RunWith(RobolectricTestRunner.class)
public class TradesScreenTest {

	@Test
	public void opens() throws Exception {
		AppStart.runLoggedIn(1000, TradesScreenTest::showsATrade);
	}

	private static void showsATrade() throws Exception {
		// the account is eligible for recurring investments (the REST service's answer after the login)
		AppStart.waitUntil(() -> RecurringInvestmentManager.instance().isEligibleForRecurringInvestments(), "recurring investment accounts");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrdersTradesActivity.class)
				.putExtra("com.lannelor.activity.orderstrades.destination.tab", OrdersTradesPageType.TRADES.codeName());
		Activity activity = Robolectric.buildActivity(OrdersTradesActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.trades_list));
		assertTrue("recurring investments tab", AppStart.shows(activity.getWindow().getDecorView(), activity.getString(R.string.RECURRING)));

		String order = String.valueOf(PlacedOrders.buy("710001@NYSE", 10, null));
		List<Trade> trades = new ArrayList<>();
		Control.instance().requestTrades("U1000101", UDataFlagMask.createFromBits(new FlagsHolder(TradeDetailsSubscription.MKT_FLAGS)), 1,
				null, null, 0, new ITradesProcessor() {
					@Override public void onTrades(TradesReplyMessage reply) {
						trades.addAll(reply.trades());
					}

					@Override public void fail(String errMsg) { }
				});
		AppStart.waitUntil(() -> !trades.isEmpty(), "trade");

		Trade trade = trades.get(0);
		Intent details = new Intent(activity, TradeDetailsActivity.class).putExtra("com.lannelor.trade.execId", trade.executionId())
				.putExtra("com.lannelor.trade.symbol", trade.symbol()).putExtra("com.lannelor.trade.time", trade.tradeTime())
				.putExtra("com.lannelor.activity.secType", trade.secType());
		Activity screen = Robolectric.buildActivity(TradeDetailsActivity.class, details).setup().visible().get();
		AppStart.waitUntil(() -> AppStart.shows(screen.getWindow().getDecorView(), "BUY 10 NRTH MARKET DAY"), "trade details");
		// the list's rows, those scrolled out of sight too
		ListView list = screen.findViewById(R.id.trade_list);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		for (String text : new String[] {"Bought", "Size", "10", "Exchange", "NYSE", "Commission", "Order ID", order}) {
			assertTrue(text, rows.stream().anyMatch(row -> AppStart.shows(row, text)));
		}
	}
}
