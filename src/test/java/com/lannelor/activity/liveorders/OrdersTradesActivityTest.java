package com.lannelor.activity.liveorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.activity.orders.OrderEditActivity;
import com.lannelor.activity.orders.PostTradeExperienceActivity;
import com.lannelor.handydsa.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import contract.ContractDetailsOpenLogic;

/**
 * The orders and trades screen of a user logged in to the stand-in trading server, opened with no orders: its Orders
 * tab shows the placeholder. Left (paused and stopped) for contract details and order entry, where the user buys 10
 * NRTH at a limit of 30.00, it lists that order when the user is back through the post-trade screen and contract
 * details; then 10 more are bought at the market. Kept open across a pause and resume (its tabs refresh then), its
 * Orders tab lists both orders, each with the time it was placed and its status icon (the working order's pending,
 * the bought one's filled), and its Trades tab, tapped, shows the fill at the stock's price (42.10).
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTradesActivityTest {

	@Test
	public void showsOrdersAndTrades() throws Exception {
		AppStart.runLoggedIn(3_600_000, OrdersTradesActivityTest::showsOrders); // prices stay put
	}

	private static void showsOrders() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrdersTradesActivity.class);
		ActivityController<OrdersTradesActivity> screen = Robolectric.buildActivity(OrdersTradesActivity.class, intent).setup().visible();
		Activity activity = screen.get();
		ListView orders = activity.findViewById(R.id.live_orders_list);
		View placeholder = activity.findViewById(R.id.placeholder);
		AppStart.waitUntil(placeholder::isShown, "the placeholder of no orders");

		// to contract details and order entry, as a device leaves the screen beneath; the order placed there
		screen.pause();
		Intent details = new ContractDetailsOpenLogic().createStartIntent(RuntimeEnvironment.getApplication(), "710001", "STK");
		ActivityController<ContractDetailsActivity2> contract = Robolectric.buildActivity(ContractDetailsActivity2.class, details).setup().visible();
		screen.stop();
		View buy = contract.get().findViewById(R.id.btn_buy);
		AppStart.waitUntil(buy::isShown, "buy button");
		buy.performClick();
		contract.pause();
		ActivityController<OrderEditActivity> entry = Robolectric.buildActivity(OrderEditActivity.class, AppStart.nextStarted(contract.get())).setup().visible();
		contract.stop();
		OrderEditActivity order = entry.get();
		AppStart.waitUntil(() -> order.getFragmentSubscription().orderRules() != null, "order rules");
		EditText quantity = order.findViewById(R.id.QtyEditor);
		quantity.requestFocus();
		quantity.setText("10");
		EditText limit = order.findViewById(R.id.LmtPriceEditor);
		AppStart.waitUntil(() -> limit.length() > 0, "the limit price"); // set from the stock's price
		limit.requestFocus();
		limit.setText("30.00");
		quantity.requestFocus();
		Date before = new Date();
		AppStart.swipe(order.findViewById(R.id.SliderTransmit));
		Intent postTrade = AppStart.nextStarted(order);
		entry.pause();
		ActivityController<PostTradeExperienceActivity> post = Robolectric.buildActivity(PostTradeExperienceActivity.class, postTrade).setup().visible();
		entry.stop().destroy();
		AppStart.waitUntil(() -> AppStart.shows(post.get().getWindow().getDecorView(), "Order has status Submitted"), "submitted status");
		// back through contract details to the orders screen, which shows the order
		post.pause();
		contract.restart().resume();
		post.stop().destroy();
		contract.pause();
		screen.restart().resume();
		contract.stop().destroy();
		AppStart.waitUntil(() -> !placeholder.isShown() && texts(orders, R.id.text_description).size() == 1, "the first order");
		assertEquals(List.of("NRTH"), texts(orders, R.id.text_symbol));

		PlacedOrders.buy("710001", 10, null);
		Date after = new Date();
		// paused and resumed, the screen refreshes its tabs while its pages are laid out
		screen.pause().resume();
		AppStart.waitUntil(() -> texts(orders, R.id.text_description).size() == 2, "orders");
		assertEquals(List.of("BUY 10 MARKET DAY", "BUY 10 LIMIT 30.00 DAY"), texts(orders, R.id.text_description));
		DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
		for (String placed : texts(orders, R.id.text_time)) {
			assertTrue(placed, List.of(time.format(before), time.format(after)).contains(placed));
		}
		assertEquals(List.of(R.drawable.ic_order_status_filled, R.drawable.ic_order_status_pending), icons(orders));

		TabLayout tabs = activity.findViewById(R.id.tabs);
		((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
		ListView trades = activity.findViewById(R.id.trades_list);
		AppStart.waitUntil(() -> !texts(trades, R.id.tvTradeDetailsAndDescription).isEmpty(), "trades");
		assertEquals(List.of("NRTH NYSE"), texts(trades, R.id.tvSymbExch));
		assertEquals(List.of("Bought 10 at 42.10"), texts(trades, R.id.tvTradeDetailsAndDescription));
	}

	/** The status icons of the list's rows */
	private static List<Integer> icons(ListView list) {
		List<Integer> icons = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			icons.add(icon(list.getChildAt(i)));
		}
		return icons;
	}

	/** The status icon of an order row */
	public static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.view_status)).getDrawable()).getCreatedFromResId();
	}

	/** The texts of the list's rows in the view of the id */
	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(id);
			if (text != null) texts.add(text.getText().toString().trim());
		}
		return texts;
	}
}
