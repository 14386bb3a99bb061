package com.lannelor.activity.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.handydsa.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The portfolio of a user logged in to the stand-in trading server, whose login gives the partitioned portfolio's
 * feature, who bought 10 NRTH at the market (42.10, prices standing still): its positions page shows the account's
 * partition (its name, market value 421.00 and net liquidation, 100000 less the 1.00 commission, the position's
 * maintenance margin, a quarter of its value as in the order preview, and the excess liquidity above it), opened to its
 * positions: the NRTH row shows the cells of the portfolio's columns from the server's column descriptors
 * (columns.json), under their titles. Row cells and titles are listed in layout order: the scrollable columns, then
 * the fixed instrument column.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the text laid out as a device does, so that the rows take their real heights
public class PortfolioContainerActivityTest {

	@Test
	public void showsPosition() throws Exception {
		AppStart.runLoggedIn(3_600_000, PortfolioContainerActivityTest::showsBoughtStock); // prices stay put
	}

	private static void showsBoughtStock() throws Exception {
		PlacedOrders.buy("710001", 10, null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortfolioContainerActivity.class);
		PortfolioContainerActivity activity = Robolectric.buildActivity(PortfolioContainerActivity.class, intent).setup().visible().get();
		RecyclerView positions = activity.findViewById(R.id.portfolio_list);
		AppStart.waitUntil(() -> AppStart.shows(positions, "99999.00"), "the account's partition");
		assertTrue(AppStart.shows(positions, "U1000101"));
		// the partition holds the positions, so it opens to them under its column titles
		AppStart.waitUntil(() -> texts(positions).contains("NRTH"), "position row");
		List<String> shown = texts(positions);
		int row = shown.indexOf("10");
		assertEquals(List.of("10", "42.10", "421.00", "0.00", "0.00", "NRTH"), shown.subList(row, row + 6));
		int titles = shown.indexOf("Position");
		assertEquals(List.of("Position", "Last", "Market Value", "Unrealized P&L", "Daily P&L", "Instrument"),
				shown.subList(titles, titles + 6));
		// the account's values under their labels, each on one line, and the position row on the screen below the
		// account's row
		int netLiq = shown.indexOf(activity.getString(R.string.NET_LIQ));
		assertEquals(List.of(activity.getString(R.string.NET_LIQ), "99999.00"), shown.subList(netLiq, netLiq + 2));
		assertEquals(1, ((TextView) textView(positions, "99999.00")).getLineCount());
		assertEquals(String.format(Locale.US, "%.2f", 421.00 / 4), ((TextView) positions.findViewById(R.id.mntMngValue)).getText().toString());
		assertEquals(String.format(Locale.US, "%.2f", 99999.00 - 421.00 / 4), ((TextView) positions.findViewById(R.id.exLiqValue)).getText().toString());
		View position = textView(positions, "NRTH");
		Rect onScreen = new Rect();
		assertTrue(position.getGlobalVisibleRect(onScreen) && onScreen.height() == position.getHeight());
	}

	/** The text view under v that shows the text, or null */
	private static View textView(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = textView(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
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
