package com.lannelor.activity.orders.orderconditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.liveorders.OrdersTradesActivity;
import com.lannelor.activity.liveorders.OrdersTradesActivityTest;
import com.lannelor.activity.orders.OrderEditActivity;
import com.lannelor.activity.selectcontract.QueryContractActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.editor.TwsSpinnerEditor;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import contract.ContractDetailsOpenLogic;

/**
 * Order entry of a new buy order of 710001 NRTH (logged in to the stand-in trading server, whose order rules offer
 * conditions) shows its conditions row once "show more options" leaves the simplified view; tapping the row's button
 * opens the order conditions screen, and tapping its "at date/time" row, which needs no contract search, adds a
 * date/time condition whose cell shows noon of the next day on a clock in the exchange's time zone. Its "and" then
 * offers the conditions again: "my daily P&L is" adds a cell whose comparison shows its two sides, "≤" (the default,
 * for losses) and "≥"; with "≥" tapped, 100 typed into it is taken. The "and" after it offers "the price of", which
 * opens the contract search; NRTH picked there adds a price cell for it, showing its last price, and 50 typed over it is
 * taken. Save closes the screen and hands the three conditions to order entry, which lists them. The order of 1,
 * submitted, waits for them (noon tomorrow, and a daily P&L the account without positions does not make): at a limit of
 * 50.00, above the price, the orders screen lists it pending, not filled.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderConditionsActivityTest {

	@Test
	public void addsConditions() throws Exception {
		AppStart.runLoggedIn(1000, OrderConditionsActivityTest::addsCondition);
	}

	private static void addsCondition() throws Exception {
		ContractSelectedParcelable contract = new ContractDetailsOpenLogic()
				.createStartIntent(RuntimeEnvironment.getApplication(), "710001", "STK")
				.getParcelableExtra("com.lannelor.contractdetails.data");
		Intent orderIntent = BaseOrderEditFragment.getStartIntent(RuntimeEnvironment.getApplication(), null, null, contract, 'B', null, null, null);
		OrderEditActivity order = Robolectric.buildActivity(OrderEditActivity.class, orderIntent).setup().visible().get();
		View conditions = order.findViewById(R.id.order_conditions_container);
		assertNotNull(conditions);
		// the simplified order entry hides the conditions row: "show more options" once the order rules are in
		AppStart.waitUntil(() -> order.getFragmentSubscription().orderRules() != null, "order rules");
		order.findViewById(R.id.showMoreButton).performClick();
		AppStart.waitUntil(() -> conditions.getVisibility() == View.VISIBLE, "conditions row");
		assertEquals("conditions row", View.VISIBLE, conditions.getVisibility());
		conditions.findViewById(R.id.expandConditionsButton).performClick();
		Intent intent = shadowOf(order).getNextStartedActivity();
		assertNotNull(intent);

		OrderConditionsActivity screen = Robolectric.buildActivity(OrderConditionsActivity.class, intent).setup().visible().get();
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		int row = waitForRow(recycler, AvailableConditionItem.class, OrderConditionType.DATE_TIME);
		recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.availableItemContainer).performClick();

		View cell = recycler.findViewHolderForAdapterPosition(waitForRow(recycler, ConditionCellItem.class, OrderConditionType.DATE_TIME)).itemView;
		assertEquals(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(LocalTime.NOON),
				((TextView) cell.findViewById(R.id.tvExchangeTime)).getText().toString());
		assertEquals("America/New_York", ((TextClock) cell.findViewById(R.id.textClock)).getTimeZone());

		OrderConditionsAdapter adapter = (OrderConditionsAdapter) recycler.getAdapter();
		int and = 0;
		while (!(adapter.getCurrentList().get(and) instanceof AndOrItem)) and++;
		recycler.findViewHolderForAdapterPosition(and).itemView.findViewById(R.id.tvAnd).performClick();
		row = waitForRow(recycler, AvailableConditionItem.class, OrderConditionType.DAILY_PNL);
		recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.availableItemContainer).performClick();
		View selector = recycler.findViewHolderForAdapterPosition(waitForRow(recycler, ConditionCellItem.class, OrderConditionType.DAILY_PNL))
				.itemView.findViewById(R.id.orderConditionsSelector);
		assertEquals("≤", ((TextView) selector.findViewById(R.id.tvFirst)).getText().toString());
		TextView atLeast = selector.findViewById(R.id.tvSecond);
		assertEquals("≥", atLeast.getText().toString());
		atLeast.performClick();
		AppStart.waitUntil(() -> adapter.getCurrentList().stream().anyMatch(item -> item instanceof ConditionCellItem
				&& ">=".equals(((ConditionCellItem) item).getUiOrderConditionParam().getValueOp())), "at least");
		EditText value = recycler.findViewHolderForAdapterPosition(waitForRow(recycler, ConditionCellItem.class, OrderConditionType.DAILY_PNL))
				.itemView.findViewById(R.id.etInput);
		value.requestFocus();
		for (char c : "100".toCharArray()) value.getText().append(c);
		// a longer number pasted over it, past the cell's range, is refused and leaves it as it was
		value.getText().replace(0, 3, "10000000000");
		assertEquals("100", value.getText().toString());
		value.onEditorAction(EditorInfo.IME_ACTION_DONE);

		// the "and" after it offers the price condition, which asks for its contract by the contract search
		int next = and + 1;
		while (!(adapter.getCurrentList().get(next) instanceof AndOrItem)) next++;
		recycler.findViewHolderForAdapterPosition(next).itemView.findViewById(R.id.tvAnd).performClick();
		addPrice(screen, recycler, "NRTH", "50");
		screen.findViewById(R.id.save_button).performClick();
		AppStart.waitUntil(screen::isFinishing, "conditions saved");

		shadowOf(order).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		List<String> listed = new ArrayList<>();
		AppStart.waitUntil(() -> {
			ViewGroup list = (ViewGroup) ((ViewGroup) conditions.findViewById(R.id.conditions_list_panel)).getChildAt(0);
			listed.clear();
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				listed.add(((TextView) list.getChildAt(i).findViewById(R.id.tvConditionDescription)).getText().toString());
			}
			// the price shows once its contract's price rule is in
			return listed.size() == 3 && listed.get(2).matches(".*\\d USD");
		}, "conditions in order entry");
		assertEquals("And Daily P&L ≥ 100 USD", listed.get(1));
		assertEquals("And NRTH Last price ≤ 50.00 USD", listed.get(2));

		EditText limit = order.findViewById(R.id.LmtPriceEditor);
		limit.requestFocus();
		limit.setText("50.00");
		EditText quantity = order.findViewById(R.id.QtyEditor);
		quantity.requestFocus();
		quantity.setText("1");
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppStart.swipe(order.findViewById(R.id.SliderTransmit));
		ListView orders = Robolectric.buildActivity(OrdersTradesActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrdersTradesActivity.class))
				.setup().visible().get().findViewById(R.id.live_orders_list);
		AppStart.waitUntil(() -> AppStart.shows(orders, "BUY 1 LIMIT 50.00 DAY"), "the order on the orders screen");
		assertEquals(R.drawable.ic_order_status_pending,
				OrdersTradesActivityTest.icon(orders.getChildAt(0)));
	}

	/**
	 * Adds a price condition by the "the price of" row the "and" just tapped offers: the contract search picks the
	 * symbol's contract, whose last price the cell shows once its price rule is in; the price typed over it is taken
	 */
	static void addPrice(OrderConditionsActivity screen, RecyclerView recycler, String symbolText, String price) throws InterruptedException {
		OrderConditionsAdapter adapter = (OrderConditionsAdapter) recycler.getAdapter();
		int row = waitForRow(recycler, AvailableConditionItem.class, OrderConditionType.LAST_PRICE);
		recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.availableItemContainer).performClick();
		Intent search = AppStart.nextStarted(screen);
		Activity query = Robolectric.buildActivity(QueryContractActivity.class, search).setup().visible().get();
		TextView symbol = query.findViewById(R.id.EditTextContractSelect);
		symbol.setText(symbolText);
		symbol.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppStart.waitUntil(() -> query.findViewById(R.id.item_txt) != null, "search result");
		((View) query.findViewById(R.id.item_txt).getParent()).performClick();
		AppStart.waitUntil(query::isFinishing, "contract chosen");
		shadowOf(screen).receiveResult(search, shadowOf(query).getResultCode(), shadowOf(query).getResultIntent());
		AppStart.waitUntil(() -> lastPrice(adapter) != null && lastPrice(adapter).getMarketDataParam().getConditionPriceRuleResult() != null
				&& lastPrice(adapter).getUiOrderConditionParam().getPrice() != null, "last price");
		typePrice(recycler, price);
	}

	/** Types the price into the price condition's cell, and waits until the condition takes it */
	static void typePrice(RecyclerView recycler, String price) throws InterruptedException {
		OrderConditionsAdapter adapter = (OrderConditionsAdapter) recycler.getAdapter();
		TwsSpinnerEditor<?> priceEditor = recycler.findViewHolderForAdapterPosition(waitForRow(recycler, ConditionCellItem.class,
				OrderConditionType.LAST_PRICE)).itemView.findViewById(R.id.priceEditor);
		priceEditor.m_selectedET.requestFocus();
		priceEditor.m_selectedET.setText(price);
		priceEditor.m_selectedET.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppStart.waitUntil(() -> Double.valueOf(price).equals(lastPrice(adapter).getUiOrderConditionParam().getPrice()), "price taken");
	}

	private static ConditionCellItem lastPrice(OrderConditionsAdapter adapter) {
		return (ConditionCellItem) adapter.getCurrentList().stream().filter(item -> item instanceof ConditionCellItem
				&& ((ConditionCellItem) item).getConditionType() == OrderConditionType.LAST_PRICE).findFirst().orElse(null);
	}

	/** Runs the main looper, and gives the other threads time, until the list shows a row of the class and type (about 30 s) */
	static int waitForRow(RecyclerView recycler, Class<?> itemClass, OrderConditionType type) throws InterruptedException {
		OrderConditionsAdapter adapter = (OrderConditionsAdapter) recycler.getAdapter();
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
			recycler.layout(0, 0, 1080, 20000);
			for (int p = 0; p < adapter.getItemCount(); p++) {
				IConditionItem item = adapter.getCurrentList().get(p);
				boolean ofType = item instanceof AvailableConditionItem ? ((AvailableConditionItem) item).getOrderConditionType() == type
						: item instanceof ConditionCellItem && ((ConditionCellItem) item).getConditionType() == type;
				if (itemClass.isInstance(item) && ofType && recycler.findViewHolderForAdapterPosition(p) != null) return p;
			}
			Thread.sleep(50);
		}
		fail("no " + itemClass.getSimpleName() + " of " + type + " in " + adapter.getCurrentList());
		return -1;
	}
}
