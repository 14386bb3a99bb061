package com.lannelor.activity.ibkey.debitcard;

import static com.lannelor.activity.ibkey.KeyServerHost.await;
import static com.lannelor.activity.ibkey.KeyServerHost.awaitText;
import static com.lannelor.activity.ibkey.KeyServerHost.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import com.lannelor.activity.ibkey.KeyServerHost;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.login.LoginActivity;
import com.lannelor.handydsa.R;

import keyserver.KeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Pre-authorizing a debit card payment from the banking screen of the login screen, against the stand-in key
 * server: the key's card in the list, pre-authorize, merchant and amount (typed: a whole amount, the field takes no
 * decimal point), Back from the confirm step to the amount step and on again with its merchant, the PIN; the server
 * authorizes it.
 */
@RunWith(RobolectricTestRunner.class)
public class IbKeyCardPreAuthActivityTest {

	@Test
	public void cardFromTheListIsPreAuthorizedWithAmountAndPin() throws Exception {
		Intent start = AppStart.run();
		KeyServer server = KeyServerHost.start();
		try {
			KeyServerHost.activate(server, "demo1", "demo-pass-1", "2468");
			Activity login = Robolectric.buildActivity(LoginActivity.class, start).setup().visible().get();
			ShadowLooper.idleMainLooper();
			shadowOf(login).getNextStartedActivity(); // whatever the start left over
			login.findViewById(R.id.debitCardButton).performClick();
			Activity banking = Robolectric.buildActivity(IbKeyCardPreAuthActivity.class, shadowOf(login).getNextStartedActivity())
					.setup().visible().get();

			RecyclerView cards = await(banking, R.id.cardsRecyclerView);
			assertEquals(1, cards.getAdapter().getItemCount());
			View card = cards.getChildAt(0);
			card.performClick();
			await(banking, R.id.preAuthButton).performClick();
			EditText amount = ((TextInputLayout) await(banking, R.id.amountHolder)).getEditText();
			for (char c : "120.".toCharArray()) { // the field takes a whole amount, as the screen reads it
				int key = c == '.' ? KeyEvent.KEYCODE_PERIOD : KeyEvent.KEYCODE_0 + c - '0';
				amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
				amount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			}
			assertEquals("120", amount.getText().toString());
			banking.findViewById(R.id.actionButton).performClick(); // the first merchant, in USD
			awaitText(banking, R.id.merchantTextView, "Online purchase");
			banking.onBackPressed(); // from the confirm step back to the amount step, which still offers the merchant
			Spinner merchants = await(banking, R.id.merchantSpinner);
			AppStart.waitUntil(() -> merchants.getSelectedView() instanceof TextView
					&& "Online purchase".equals(((TextView) merchants.getSelectedView()).getText().toString()), "merchant");
			type(banking, R.id.amountHolder, "65"); // the amount is typed again
			banking.findViewById(R.id.actionButton).performClick();
			awaitText(banking, R.id.merchantTextView, "Online purchase"); // the pre-authorization sent names it
			type(banking, R.id.pinHolder, "2468");
			banking.findViewById(R.id.authorizeButton).performClick();
			awaitText(banking, R.id.titleTextView, banking.getString(R.string.IBKEY_DEBITCARD_PRE_AUTHORIZATION_RECEIVED));
		} finally {
			server.stop();
		}
	}
}
