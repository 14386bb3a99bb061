package com.lannelor.activity.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * With 1000 EUR bought in EUR.USD, the close currency balances screen (started as the navigation menu's item starts
 * it) lists the EUR balance; EUR chosen and Continue tapped, the sheet's warning leads to the stand-in trading
 * server's preview (1000 EUR to 1085 USD, a market order), whose Submit closes the balance: the screen closes and the
 * account holds no EUR.
 */
@RunWith(RobolectricTestRunner.class)
public class CloseCurrenciesActivityTest {

	@Test
	public void closesEur() throws Exception {
		AppStart.runLoggedIn(1000, CloseCurrenciesActivityTest::close);
	}

	private static void close() throws Exception {
		// spinners report a selection on layout, as on a device, not at once from setSelection
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		AppStart.waitUntil(() -> Client.instance().loginSubscription().finishLoginStatePassed(), "login finished");
		assertEquals("Filled", PlacedOrders.submit("710101@IDEALPRO", 1000.0, null).orderStatus());

		ConverterActivity host = AppStart.fromMenu("CONVERT_CURRENCY", ConverterActivity.class);
		CloseCurrenciesActivity.startActivity(host, "clspcsh"); // as NavigationBase.startCloseCurrencies
		CloseCurrenciesActivity activity = Robolectric.buildActivity(CloseCurrenciesActivity.class, AppStart.nextStarted(host)).setup().visible().get();
		AppStart.waitUntil(() -> row(activity.findViewById(R.id.recycler), "EUR") != null, "the EUR balance");
		assertTrue(AppStart.shows(row(activity.findViewById(R.id.recycler), "EUR"), "1,000"));
		row(activity.findViewById(R.id.recycler), "EUR").performClick();
		View next = activity.findViewById(R.id.converter_btn);
		AppStart.waitUntil(next::isEnabled, "Continue enabled");
		next.performClick();

		AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.continue_button).isShown(), "warning");
		Dialog sheet = ShadowDialog.getLatestDialog();
		sheet.findViewById(R.id.continue_button).performClick();
		View submit = sheet.findViewById(R.id.submit_button);
		AppStart.waitUntil(submit::isShown, "preview");
		View rows = sheet.findViewById(R.id.currency_rows);
		assertTrue(AppStart.shows(rows, "1000.00") && AppStart.shows(rows, "1085.00"));
		assertTrue(AppStart.shows(sheet.findViewById(R.id.order_type_value), "Market"));
		submit.performClick();
		AppStart.waitUntil(activity::isFinishing, "balance closed");
		AppStart.waitUntil(() -> AppStart.shows(activity.findViewById(R.id.empty_text), "no currencies other than your base"), "no EUR left");
	}

	/** The list's row that shows the text */
	private static View row(ViewGroup list, String text) {
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (AppStart.shows(list.getChildAt(i), text)) return list.getChildAt(i);
		}
		return null;
	}
}
