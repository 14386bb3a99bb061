package com.lannelor.activity.alrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alrafen.AlraFenBidAskDrawable;
import com.lannelor.shared.activity.alrafen.AlraFenTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import contract.ContractDetailsOpenLogic;

/**
 * The BookTrader screen (the price ladder) opens from contract details' book button, shown once the stock's market
 * data says BookTrader is supported, for a user logged in to the stand-in trading server: it shows the stock's symbol,
 * the row size bar and the ladder rows of the server's "y" reply, one of them at the stock's price (42.10 for NRTH).
 * Tapping the bid of the row at 42.05 opens the BookTrader order entry with its price panel; 5 typed as the quantity
 * and the limit button, confirmed ("Buy 5.0 NRTH@NYSE At 42.05"), send a buy of 5 at 42.05, and the order entry closes
 * once the server has taken it; back on the ladder, that row's bid cell shows the working limit order's mark.
 */
@RunWith(RobolectricTestRunner.class)
public class AlraFenActivityTest {

	@Test
	public void ordersFromLadder() throws Exception {
		AppStart.runLoggedIn(3_600_000, AlraFenActivityTest::opensScreen); // prices stay put
	}

	/** a row change that asks the ladder to measure again while it is being updated keeps the sizes it had */
	@Test
	public void measuresDuringUpdate() {
		AlraFenTable table = new AlraFenTable(RuntimeEnvironment.getApplication(), null);
		table.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		table.inUpdate(true);
		table.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
		table.inUpdate(false);
		assertEquals(200, table.getMeasuredWidth());
	}

	private static void opensScreen() throws Exception {
		Intent details = new ContractDetailsOpenLogic().createStartIntent(RuntimeEnvironment.getApplication(), "710001", "STK");
		ContractDetailsActivity2 contractDetails = Robolectric.buildActivity(ContractDetailsActivity2.class, details).setup().visible().get();
		View book = contractDetails.findViewById(R.id.btn_book_trader);
		AppStart.waitUntil(() -> book.getVisibility() == View.VISIBLE, "book button");
		assertTrue("book button shown", book.isShown());
		book.performClick();
		Intent intent = AppStart.nextStarted(contractDetails);
		assertEquals(AlraFenActivity.class.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(AlraFenActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());
		assertEquals("NRTH", ((TextView) activity.findViewById(R.id.SYMBOL)).getText().toString());
		assertTrue(((SeekBar) activity.findViewById(R.id.size_seekbar)).getMax() > 0);
		AlraFenTable table = activity.findViewById(R.id.row_container);
		AppStart.waitUntil(() -> table.getChildCount() > 0, "ladder rows");
		List<String> prices = new ArrayList<>();
		for (int i = 0; i < table.getChildCount(); i++) {
			prices.add(((TextView) table.getChildAt(i).findViewById(R.id.text_price)).getText().toString());
		}
		assertTrue("ladder rows " + prices, prices.contains("42.10"));

		table.getChildAt(prices.indexOf("42.05")).findViewById(R.id.text_bid).performClick();
		Intent orderIntent = AppStart.nextStarted(activity);
		Activity order = Robolectric.buildActivity(AlraFenOrderEntryActivity.class, orderIntent).setup().visible().get();
		TextView price = order.findViewById(R.id.priceS);
		AppStart.waitUntil(() -> price.getText().length() > 0, "price panel");
		assertEquals("42.10", price.getText().toString());
		EditText quantity = (EditText) ((ViewGroup) order.findViewById(R.id.quantityEditor)).getChildAt(0);
		quantity.setText("5");
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		order.findViewById(R.id.button_trade_limit).performClick();
		AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.label) != null, "confirmation");
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Buy 5.0 NRTH@NYSE At 42.05", ((TextView) confirm.findViewById(R.id.label)).getText().toString());
		confirm.findViewById(android.R.id.button1).performClick();
		AppStart.waitUntil(order::isFinishing, "order taken");
		// back on the ladder, the row's bid cell carries the working limit order's mark
		int row = prices.indexOf("42.05");
		AppStart.waitUntil(() -> "LMT".equals(mark(table.getChildAt(row).findViewById(R.id.text_bid))), "order mark");
	}

	/** The order type mark that a ladder cell draws (AlraFenBidAskDrawable, the first layer of its background) */
	private static String mark(View cell) {
		return ((AlraFenBidAskDrawable) ((LayerDrawable) cell.getBackground()).getDrawable(0)).sizeInfo().getOrderTypeString();
	}
}
