package com.lannelor.impact.options;

import static com.lannelor.activity.launcher.AppStart.nextStarted;
import static com.lannelor.activity.launcher.AppStart.waitUntil;
import static com.lannelor.impact.ImpactStart.shows;
import static com.lannelor.impact.options.ImpactOptionChainTest.row;
import static com.lannelor.impact.options.ImpactOptionChainTest.sheet;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.impact.contractdetails3.ContractDetailsActivity3;
import com.lannelor.impact.orders.ImpactOrderEditActivity;
import com.lannelor.impact.portfolio.ImpactPortfolioContainerActivity;
import com.lannelor.shared.interfaces.SharedFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

/**
 * In the Impact build, holding the NRTH 42.5 call, the user opens it from the portfolio, taps its position's Roll
 * position, picks the 45 strike in the option chain that opens (ImpactOptionChainTest's rows and sheet), orders the
 * roll from its sheet's summary and swipes the order entry's slider: once the stand-in fills the roll, the portfolio
 * holds the 45 call in the 42.5 call's place. (A class of its own: the app's start runs once in a test JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactOptionRollTest {

	/** The stand-in's first option expiry, the next third Friday after today, as the app shows it ("JAN15'27") */
	private static String firstExpiry() {
		LocalDate today = LocalDate.now();
		for (LocalDate m = today.withDayOfMonth(1); ; m = m.plusMonths(1)) {
			LocalDate friday = m.with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY));
			if (friday.isAfter(today)) return DateTimeFormatter.ofPattern("MMMdd''yy", Locale.US).format(friday).toUpperCase(Locale.ROOT);
		}
	}

	@Test
	@Config(qualifiers = "w320dp-h800dp")
	public void rollsHeldOption() throws Exception {
		ImpactStart.runLoggedIn(3_600_000, () -> {
			String expiry = firstExpiry();
			PlacedOrders.buy("710001010@CBOE", 1, null);
			// as the home page opens the portfolio; its row opens the call's contract details
			Intent holdings = new Intent(RuntimeEnvironment.getApplication(), SharedFactory.getClassProvider().getPortfolioActivity()).putExtra("open_in_root", true);
			Activity portfolio = Robolectric.buildActivity(ImpactPortfolioContainerActivity.class, holdings).setup().visible().get();
			waitUntil(() -> portfolio.findViewById(R.id.portfolio_list) != null && row(portfolio.findViewById(R.id.portfolio_list), expiry + " 42\\.5 Call") != null, "the held 42.5 call");
			row(portfolio.findViewById(R.id.portfolio_list), expiry + " 42\\.5 Call").performClick();
			Activity contract = Robolectric.buildActivity(ContractDetailsActivity3.class, nextStarted(portfolio)).setup().visible().get();
			waitUntil(() -> contract.findViewById(R.id.position_section_header) != null && contract.findViewById(R.id.position_section_header).isShown(), "the position");
			contract.findViewById(R.id.position_section_header).performClick();
			View position = contract.findViewById(R.id.position_section_wrapper);
			waitUntil(() -> row(position, "Roll position") != null, "Roll position");
			row(position, "Roll position").performClick();
			// the chain to pick the new option in; the 45 row's sheet sums the roll up
			FragmentActivity options = Robolectric.buildActivity(ImpactOptionChainActivity.class, nextStarted(contract)).setup().visible().get();
			View table = options.findViewById(R.id.quotes_layout);
			waitUntil(() -> row(table, "\\$45") != null, "strike 45");
			row(table, "\\$45").performClick();
			waitUntil(() -> sheet(options) != null && shows(sheet(options).getDialog().getWindow().getDecorView(), "Roll summary"), "the roll's summary");
			sheet(options).getDialog().findViewById(R.id.strategy_create_order).performClick();
			ImpactOrderEditActivity entry = Robolectric.buildActivity(ImpactOrderEditActivity.class, nextStarted(options)).setup().visible().get();
			waitUntil(() -> shows(entry.getWindow().getDecorView(), "Sell 1 NRTH " + expiry + " 42\\.5 Call") && shows(entry.getWindow().getDecorView(), "Buy 1 NRTH " + expiry + " 45 Call"), "the roll's legs");
			AppStart.swipe(entry.findViewById(R.id.SliderTransmit));
			// the portfolio opened again once the roll is submitted
			Activity rolled = Robolectric.buildActivity(ImpactPortfolioContainerActivity.class, holdings).setup().visible().get();
			waitUntil(() -> rolled.findViewById(R.id.portfolio_list) != null && row(rolled.findViewById(R.id.portfolio_list), expiry + " 45 Call") != null
					&& row(rolled.findViewById(R.id.portfolio_list), ".*42\\.5.*") == null, "the 45 call in the 42.5 call's place");
		});
	}
}
