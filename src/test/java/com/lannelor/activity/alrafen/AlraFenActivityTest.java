package com.lannelor.activity.alrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alrafen.AlraFenTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import contract.ContractDetailsOpenLogic;

/**
 * The BookTrader screen (the price ladder) opens from contract details' book button, shown once the stock's market
 * data says BookTrader is supported, for a user logged in to the stand-in trading server: it shows the stock's symbol,
 * the row size bar and the ladder rows of the server's "y" reply, one of them at the stock's price (42.10 for NRTH). A
 * price tapped there opens the ladder's order entry at that price, with the tool id of the ladder's reply.
 */
@RunWith(RobolectricTestRunner.class)
public class AlraFenActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.runLoggedIn(3_600_000, AlraFenActivityTest::opensScreen); // prices stay put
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

		// a tap on the bid of the row below the price opens the ladder's order entry for a buy there, with the ladder's tool id
		table.getChildAt(prices.indexOf("42.10") + 1).findViewById(R.id.text_bid).performClick();
		Intent order = AppStart.nextStarted(activity);
		assertEquals(AlraFenOrderEntryActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("42.09", order.getStringExtra("com.lannelor.activity.alrafen.basePrice"));
		assertTrue(order.getStringExtra("com.lannelor.activity.alrafen.toolId") != null);
		Activity entry = Robolectric.buildActivity(AlraFenOrderEntryActivity.class, order).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertFalse(entry.isFinishing());
	}
}
