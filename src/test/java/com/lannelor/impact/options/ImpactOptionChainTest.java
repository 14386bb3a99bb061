package com.lannelor.impact.options;

import static com.lannelor.activity.launcher.AppStart.nextStarted;
import static com.lannelor.activity.launcher.AppStart.waitUntil;
import static com.lannelor.impact.ImpactStart.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.impact.options.details.ImpactOptionDetailBottomSheetFragment;
import com.lannelor.shared.chart.profit.PerformanceChartView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * In the Impact build, the user opens NRTH's contract details from the search and taps Options: the option chain
 * lists the strikes around NRTH's price (the stand-in's 42.10), each row drawn before its quote arrives, then the
 * break-even points and prices that the quotes bring, in the rows' scrollable columns, on the screen. A row tapped
 * opens the option's sheet, titled with the side and the option's expiry, strike and right, whose performance chart
 * draws the profit by the price at expiry that the stand-in sends (no label in its place), with the chance of profit
 * below it, and its details the option's break-even.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactOptionChainTest {

	@Test
	public void chainRowsFromContractDetails() throws Exception {
		ImpactStart.runLoggedIn(1000, () -> {
			Activity contract = ImpactStart.nrthContractDetails();
			waitUntil(() -> contract.findViewById(R.id.btn_options) != null && contract.findViewById(R.id.btn_options).isShown(), "options button");
			contract.findViewById(R.id.btn_options).performClick();
			Intent chain = nextStarted(contract);
			assertEquals(ImpactOptionChainActivity.class.getName(), chain.getComponent().getClassName());
			FragmentActivity options = Robolectric.buildActivity(ImpactOptionChainActivity.class, chain).setup().visible().get();
			// the strike rows around 42.10, then their break-even points (the price and its distance in percent)
			View table = options.findViewById(R.id.quotes_layout);
			// the row holds its scrollable columns: their prices are on the screen
			waitUntil(() -> shows(table, "\\$40") && shows(table, "\\d+\\.\\d%") && priceOnScreen(table), "strike 40 with its break-even and prices");
			assertTrue(priceOnScreen(table));
			// the strike stands apart from its break-even column, as the header's columns do
			Rect strike = new Rect(), breakEven = new Rect();
			View row40 = row(table, "\\$40");
			assertTrue(row40.findViewById(R.id.TEXT).getGlobalVisibleRect(strike) && row40.findViewById(R.id.text1).getGlobalVisibleRect(breakEven) && strike.right <= breakEven.left);
			row40.performClick();
			waitUntil(() -> sheetTitle(options).matches("Buy [A-Z]{3}\\d\\d'\\d\\d 40 (Call|Put)"), "sheet of the 40 option");
			View sheet = sheet(options).getDialog().getWindow().getDecorView();
			waitUntil(() -> shows(sheet, "The chance that NRTH makes a profit by expiration.*"), "the performance chart's profit chance");
			PerformanceChartView chart = sheet.findViewById(R.id.performance_chart);
			assertTrue(chart.isShown() && chart.m_label == null && !chart.m_chartData.sections().isEmpty());
			waitUntil(() -> ((TextView) sheet.findViewById(R.id.open_interest_value)).getText().toString().matches("\\d+") && ((TextView) sheet.findViewById(R.id.implied_volatility_value)).getText().toString().matches("\\d+\\.\\d%") && ((TextView) sheet.findViewById(R.id.ex_dividend_date)).getText().toString().matches("\\d{8}"), "open interest, IV and the underlying's ex-dividend date");
			// its performance details: bought, it breaks even at the strike and the premium, the most it can lose (100 shares)
			TextView maxLoss = sheet.findViewById(R.id.max_loss_value), shownBreakEven = sheet.findViewById(R.id.break_even_value);
			waitUntil(() -> maxLoss.getText().toString().matches("\\$\\d+\\.\\d\\d"), "the option's performance details");
			double premium = Double.parseDouble(maxLoss.getText().toString().substring(1)) / 100;
			assertEquals(String.format(Locale.ROOT, "$%.2f", sheetTitle(options).endsWith("Call") ? 40 + premium : 40 - premium),
					shownBreakEven.getText().toString());
		});
	}

	/** Whether a price ($1.23) of a row's scrollable columns under v is wholly on the screen */
	private static boolean priceOnScreen(View v) {
		if (v instanceof TextView && ((TextView) v).getText().toString().matches("\\$\\d+\\.\\d\\d")
				&& ((View) v.getParent()).getId() == R.id.row_scrollable) {
			Rect shown = new Rect();
			return v.getGlobalVisibleRect(shown) && shown.height() == v.getHeight();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (priceOnScreen(((ViewGroup) v).getChildAt(i))) return true;
		}
		return false;
	}

	/** The row of a list (the chain's, the portfolio's, the position's buttons) that shows the text */
	static View row(View view, String text) {
		if (view.getParent() instanceof RecyclerView && shows(view, text)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = row(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The option sheet that the chain shows, null before it shows */
	static DialogFragment sheet(FragmentActivity chain) {
		for (Fragment f : chain.getSupportFragmentManager().getFragments()) {
			for (Fragment sheet : f.getChildFragmentManager().getFragments()) {
				if (sheet instanceof ImpactOptionDetailBottomSheetFragment && ((DialogFragment) sheet).getDialog() != null) {
					return (DialogFragment) sheet;
				}
			}
		}
		return null;
	}

	/** The title of the option sheet that the chain shows, "" before it shows */
	private static String sheetTitle(FragmentActivity chain) {
		DialogFragment sheet = sheet(chain);
		TextView title = sheet == null ? null : sheet.getDialog().findViewById(R.id.title);
		return title == null ? "" : title.getText().toString();
	}
}
