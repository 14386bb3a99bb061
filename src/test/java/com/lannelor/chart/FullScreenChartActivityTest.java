/*
 * Runs a logged-in session that opens contract details for conid 710001 as a stock, finds its
 * chart view, clicks it, and follows each started intent by hand from one Robolectric activity to
 * the next. After unchecking the TradingView switch, it waits for the confirmation dialog's
 * positive button to read the I-am-sure string and clicks it. It then builds the restarted chart
 * activity, whose first period tab must read 2h.
 */
package com.lannelor.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.persistent.Config;

import contract.ContractDetailsOpenLogic;

import java.util.ArrayDeque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tapping the chart on the contract details screen opens the full-screen chart (in the TradingView mode by default);
 * switching it off and confirming reopens it in the native mode, whose chart fills its period tabs from the chart
 * capabilities once its bitmap is painted.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenChartActivityTest {

	@Test
	public void switchesToNativeChart() throws Exception {
		AppStart.runLoggedIn(1000, FullScreenChartActivityTest::showsNativeChart);
	}

	@SuppressWarnings("unchecked")
	private static void showsNativeChart() throws Exception {
		Intent intent = new ContractDetailsOpenLogic().createStartIntent(RuntimeEnvironment.getApplication(), "710001", "STK");
		// The details screen class comes from the intent, so the test follows whichever activity
		// the open logic chooses instead of naming one.
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity details = Robolectric.buildActivity(screen, intent).setup().visible().get();
		// The chart view may be added after setup, so the search repeats until it appears.
		AppStart.waitUntil(() -> chartView(details) != null, "chart on contract details");
		chartView(details).performClick();
		FullScreenChartActivity tvChart = Robolectric.buildActivity(FullScreenChartActivity.class, AppStart.nextStarted(details)).setup().visible().get();
		// Checks that the first chart is in TradingView mode, so unchecking the switch below is a
		// real change of mode.
		assertTrue(Config.INSTANCE.tradingViewChart());
		tvChart.<CompoundButton>findViewById(R.id.tv_mode).setChecked(false);
		String sure = tvChart.getString(R.string.I_AM_SURE);
		// Matching the button text, not just a dialog's presence, keeps an earlier dialog from
		// being taken as the confirmation.
		AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& sure.equals(ShadowDialog.getLatestDialog().<TextView>findViewById(android.R.id.button1).getText().toString()), "confirmation");
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		Intent restart = AppStart.nextStarted(tvChart);
		FullScreenChartActivity nativeChart = Robolectric.buildActivity(FullScreenChartActivity.class, restart).setup().visible().get();
		TabLayout periods = nativeChart.findViewById(R.id.chart_toolbar_tab);
		AppStart.waitUntil(() -> periods.getTabCount() > 0, "period tabs");
		assertEquals("2h", periods.getTabAt(0).getText().toString());
	}

	/**
	 * Breadth-first search from the decor view; it returns the first ChartView met, or null when
	 * the tree has none, so callers can poll it.
	 */
	private static ChartView chartView(Activity activity) {
		ArrayDeque<View> views = new ArrayDeque<>();
		views.add(activity.getWindow().getDecorView());
		while (!views.isEmpty()) {
			View view = views.poll();
			if (view instanceof ChartView) return (ChartView) view;
			if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
		}
		return null;
	}
}
