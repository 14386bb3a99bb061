package com.lannelor.impact.dividends;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contract.ContractDetailsOpenLogic;

/**
 * The dividend history of NRTH, opened with the extras that the market data section's dividend history button
 * passes on (its contract and conidex), lists the quarterly payments of its annual 0.96 that the stand-in
 * trading server sends.
 */
@RunWith(RobolectricTestRunner.class)
public class DividendsActivityTest {

	@Test
	public void listsDividends() throws Exception {
		AppStart.runLoggedIn(1000, DividendsActivityTest::dividends);
	}

	private static void dividends() throws Exception {
		Intent intent = new ContractDetailsOpenLogic().createStartIntent(RuntimeEnvironment.getApplication(), "710001@NYSE", "STK")
				.setClass(RuntimeEnvironment.getApplication(), DividendsActivity.class)
				.putExtra("com.lannelor.activity.conidExchange", "710001@NYSE");
		Activity activity = Robolectric.buildActivity(DividendsActivity.class, intent).setup().visible().get();
		ViewGroup list = activity.findViewById(R.id.dividend_list);
		AppStart.waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0, "dividends");
		assertTrue(text(list), text(list).contains("0.24"));
	}

	private static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
