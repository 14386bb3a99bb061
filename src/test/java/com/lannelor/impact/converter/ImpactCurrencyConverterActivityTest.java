package com.lannelor.impact.converter;

import static com.lannelor.activity.launcher.AppStart.nextStarted;
import static com.lannelor.activity.launcher.AppStart.waitUntil;
import static com.lannelor.impact.ImpactStart.shows;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.impact.portfolio.ImpactPortfolioContainerActivity;
import com.lannelor.shared.interfaces.SharedFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * In the Impact build, the user taps the portfolio's USD cash row, its "Convert USD balance to...", EUR, types 1500 on
 * the converter's keypad and taps the preview, then Continue: the stand-in's preview sheet shows the USD and EUR cash
 * before and after (100,000 -> 98,500.01, 0 -> 1,382.48 at EUR.USD 1.0850) and Convert, whose tap converts the cash:
 * "You converted 1,500 USD to 1,382.49 EUR.", and the portfolio opened again lists 1382.48 EUR cash.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactCurrencyConverterActivityTest {

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void convertsUsdCash() throws Exception {
		ImpactStart.runLoggedIn(3_600_000, () -> { // prices stay put
			Intent holdings = new Intent(RuntimeEnvironment.getApplication(), SharedFactory.getClassProvider().getPortfolioActivity()).putExtra("open_in_root", true);
			Activity portfolio = Robolectric.buildActivity(ImpactPortfolioContainerActivity.class, holdings).setup().visible().get();
			waitUntil(() -> row(portfolio.findViewById(R.id.portfolio_list), "USD") != null, "the USD cash row");
			row(portfolio.findViewById(R.id.portfolio_list), "USD").performClick();
			waitUntil(() -> sheet(R.id.convert_balance) != null && sheet(R.id.convert_balance).isEnabled(), "Convert USD balance to...");
			sheet(R.id.convert_balance).performClick();
			Activity converter = Robolectric.buildActivity(ImpactCurrencyConverterActivity.class, nextStarted(portfolio)).setup().visible().get();
			waitUntil(() -> row(converter.findViewById(R.id.recycler), "EUR") != null, "EUR to convert to");
			row(converter.findViewById(R.id.recycler), "EUR").performClick();
			waitUntil(() -> converter.findViewById(R.id.keyboard) != null && converter.findViewById(R.id.keyboard).isShown(), "the amount's keypad");
			for (int key : new int[] {R.id.one, R.id.five, R.id.zero, R.id.zero}) converter.findViewById(R.id.keyboard).findViewById(key).performClick();
			converter.findViewById(R.id.preview_conversion).performClick();
			waitUntil(() -> sheet(R.id.continue_button) != null && sheet(R.id.continue_button).isShown(), "Continue");
			sheet(R.id.continue_button).performClick();
			waitUntil(() -> sheet(R.id.convert) != null && sheet(R.id.convert).isShown(), "the preview's Convert");
			waitUntil(() -> shows(sheet(R.id.from_currency_after_conversion), "98,500\\.01") && shows(sheet(R.id.to_currency_after_conversion), "1,382\\.48"), "USD and EUR after");
			sheet(R.id.convert).performClick();
			waitUntil(() -> shows(converter.getWindow().getDecorView(), "You converted 1,500 USD to 1,382\\.49 EUR\\."), "the converted message");
			Activity after = Robolectric.buildActivity(ImpactPortfolioContainerActivity.class, holdings).setup().visible().get();
			waitUntil(() -> row(after.findViewById(R.id.portfolio_list), "EUR") != null
					&& shows(row(after.findViewById(R.id.portfolio_list), "EUR"), "1382\\.48"), "the EUR cash row");
		});
	}

	/** The view of the latest dialog (the sheet shown last), null while there is none */
	private static View sheet(int id) {
		return ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** The list's row that shows the text */
	private static View row(View view, String text) {
		if (view == null) return null;
		if (view.getParent() instanceof RecyclerView && shows(view, text)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = row(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
