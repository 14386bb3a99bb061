package com.lannelor.activity.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.component.TwsSlider;

import beltevia.CurrencyBalance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The currency converter opens from the navigation menu's item (which the login's feature 66 offers) once the user is
 * logged in to the stand-in trading server, and stays open: its cash positions (CP) list the account's USD cash
 * (100000) as the currency to convert from. Choosing USD and then EUR, offered by the available currency pairs (CU),
 * through the screen's spinners shows the rate the stand-in serves for EUR.USD (1.0850) as one USD in EUR. The amount
 * editor then shows: 250000 USD typed there and swiped, and then a cleared amount (0.01 USD, less than a cent of EUR),
 * are refused by the server, whose reason shows in a dialog; converting 1085 USD (an order in EUR.USD) closes the screen
 * and moves the account's cash: 1000 EUR more, 1085 USD less.
 */
@RunWith(RobolectricTestRunner.class)
public class ConverterActivityTest {

	@Test
	public void converts() throws Exception {
		AppStart.runLoggedIn(1000, ConverterActivityTest::showsRate);
	}

	private static void showsRate() throws Exception {
		// spinners report a selection on layout, as on a device, not at once from setSelection
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		ConverterActivity activity = AppStart.fromMenu("CONVERT_CURRENCY", ConverterActivity.class);
		ShadowLooper.idleMainLooper();
		Fragment fragment = activity.fragment();
		assertTrue(fragment instanceof ConverterFragment);
		View content = fragment.getView();
		TextView account = content.findViewById(R.id.view_acc_holder).findViewById(R.id.custom_combo_text);
		assertEquals("U1000101", account.getText().toString());
		Spinner from = content.findViewById(R.id.from_currency_spinner);
		Spinner to = content.findViewById(R.id.to_currency_spinner);
		AppStart.waitUntil(() -> from.getAdapter().getCount() > 1, "currencies to convert from");
		assertFalse(activity.isFinishing());
		assertEquals("USD", currency(from, 1));
		assertEquals(100000, ((CurrencyBalance) from.getAdapter().getItem(1)).balance(), 0);
		from.setSelection(1);
		// the "to" list narrows to the currencies paired with USD
		AppStart.waitUntil(() -> "EUR".equals(currency(to, 1)), "EUR to convert to");
		assertEquals("EUR", currency(to, 1));
		to.setSelection(1);
		TextView rate = content.findViewById(R.id.currency_rate);
		AppStart.waitUntil(() -> rate.getText().toString().contains("0.9217"), "rate");
		assertTrue(rate.getText().toString(), rate.getText().toString().contains("1 USD = 0.9217 EUR"));

		// 250000 USD typed (the slider takes it from the editor) is more than the account holds, and a cleared amount
		// (0.01) buys less than a cent: the server refuses both, the screen shows why and stays open
		EditText amount = editText(content.findViewById(R.id.from_amount_spinner));
		assertTrue("amount editor shown", amount.isShown());
		amount.requestFocus();
		amount.getText().replace(0, amount.length(), "250000");
		refused(content, "Insufficient funds: 100000.00 USD available");
		amount.requestFocus();
		amount.getText().clear();
		amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
		refused(content, "Invalid quantity");
		assertFalse(activity.isFinishing());

		// converting 1085 USD buys 1000 EUR at the pair's rate: the screen closes and its cash positions move
		amount.requestFocus();
		amount.setText("1085");
		amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
		swipe(content);
		AppStart.waitUntil(() -> activity.isFinishing() && from.getAdapter().getCount() > 2, "conversion");
		assertEquals(98915, ((CurrencyBalance) from.getAdapter().getItem(1)).balance(), 0);
		assertEquals("EUR", currency(from, 2));
		assertEquals(1000, ((CurrencyBalance) from.getAdapter().getItem(2)).balance(), 0);
	}

	/** Swipes the transmit slider; the server's refusal shows in a dialog, closed with its OK */
	private static void refused(View content, String why) throws InterruptedException {
		swipe(content);
		AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& AppStart.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), why), "refusal: " + why);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Swipes the transmit slider once back at its start (reset after a refusal) and drawn, as a device draws it after a reset (the host draws no frames) */
	private static void swipe(View content) throws InterruptedException {
		TwsSlider slider = content.findViewById(R.id.SliderTransmit);
		AppStart.waitUntil(() -> slider.m_state == TwsSlider.SliderState.INITIAL, "transmit slider at its start");
		slider.draw(new Canvas(Bitmap.createBitmap(Math.max(1, slider.getWidth()), Math.max(1, slider.getHeight()), Bitmap.Config.ARGB_8888)));
		AppStart.swipe(slider);
	}

	/** The amount editor's text field */
	private static EditText editText(View view) {
		if (view instanceof EditText) return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	private static String currency(Spinner spinner, int position) {
		return spinner.getAdapter().getCount() > position ? ((CurrencyBalance) spinner.getAdapter().getItem(position)).currencyName() : null;
	}
}
