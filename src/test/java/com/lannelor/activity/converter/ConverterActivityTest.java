package com.lannelor.activity.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.interfaces.SharedFactory;

import beltevia.CurrencyBalance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The currency converter opens from the intent the program builds for it (the shared converter helper) once the user
 * is logged in to the stand-in trading server, and stays open: its cash positions (CP) list the account's USD cash
 * (100000) as the currency to convert from. Choosing USD and then EUR, offered by the available currency pairs (CU),
 * through the screen's spinners shows the rate the stand-in serves for EUR.USD (1.0850) as one USD in EUR. The amount
 * editor then shows; 1000 typed into it gives 922 EUR, and swiping the transmit slider sends the order for that
 * amount (the summary the screen hands back once it is filled reads "1,000 USD To EUR").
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
		Intent intent = SharedFactory.getCurrencyConverterHelper().getStartIntent(RuntimeEnvironment.getApplication());
		assertEquals(ConverterActivity.class.getName(), intent.getComponent().getClassName());
		ConverterActivity activity = Robolectric.buildActivity(ConverterActivity.class, intent).setup().visible().get();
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

		EditText amount = (EditText) ((ViewGroup) content.findViewById(R.id.from_amount_spinner)).getChildAt(0);
		assertTrue("amount editor shown", amount.isShown());
		amount.requestFocus();
		amount.setText("1000");
		amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
		EditText converted = (EditText) ((ViewGroup) content.findViewById(R.id.to_amount_spinner)).getChildAt(0);
		AppStart.waitUntil(() -> "922".equals(converted.getText().toString()), "amount in EUR");
		View slider = content.findViewById(R.id.SliderTransmit);
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, slider.getHeight() / 2f, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth(), slider.getHeight() / 2f, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, slider.getWidth(), slider.getHeight() / 2f, 0));
		ConverterSubscription subscription = ((ConverterFragment) fragment).getSubscription();
		AppStart.waitUntil(() -> subscription.m_resultIntent != null, "order sent");
		assertEquals("1,000 USD To EUR", subscription.m_resultIntent.getStringExtra("order_submit_extra"));
	}

	private static String currency(Spinner spinner, int position) {
		return spinner.getAdapter().getCount() > position ? ((CurrencyBalance) spinner.getAdapter().getItem(position)).currencyName() : null;
	}
}
