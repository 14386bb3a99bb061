package com.lannelor.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contract.ContractDetailsOpenLogic;

/**
 * Contract details' Buy button opens the order entry screen for the stock and its order fragment, once the user is
 * logged in (here to the stand-in trading server); its rows carry their labels. 10 typed as the quantity and the
 * preview button show the stand-in's preview: the amount at the limit price, and the position going from 0 by 10 to
 * 10, each under its label.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderEditActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.runLoggedIn(3_600_000, OrderEditActivityTest::previewsOrder); // prices stay put
	}

	private static void previewsOrder() throws Exception {
		Intent details = new ContractDetailsOpenLogic().createStartIntent(RuntimeEnvironment.getApplication(), "710001", "STK");
		Activity contractDetails = Robolectric.buildActivity(ContractDetailsActivity2.class, details).setup().visible().get();
		TextView buy = contractDetails.findViewById(R.id.btn_buy);
		AppStart.waitUntil(buy::isShown, "buy button");
		assertEquals("Buy", buy.getText().toString());
		buy.performClick();
		OrderEditActivity activity = Robolectric.buildActivity(OrderEditActivity.class, AppStart.nextStarted(contractDetails)).setup().visible().get();
		Fragment order = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
		assertTrue(order instanceof OrderEditFragment);
		assertNotNull(order.getView());
		AppStart.waitUntil(() -> activity.getFragmentSubscription().orderRules() != null, "order rules");
		assertEquals("Account", ((TextView) activity.findViewById(R.id.LinearLayoutAccHolder).findViewById(R.id.RowLabel)).getText().toString());

		EditText quantity = activity.findViewById(R.id.QtyEditor);
		quantity.requestFocus();
		quantity.setText("10");
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		double limit = Double.parseDouble(((EditText) activity.findViewById(R.id.LmtPriceEditor)).getText().toString());
		activity.findViewById(R.id.ButtonPreview).performClick();
		TextView amount = activity.findViewById(R.id.amount_value_id);
		AppStart.waitUntil(() -> amount.isShown() && amount.length() > 0, "preview");
		assertEquals(List.of("Amount", String.format(Locale.US, "%.2f", 10 * limit)), texts(amount.getParent()));
		assertEquals(List.of("Position", "0", "10", "10"), texts(activity.findViewById(R.id.position_change_id).getParent()));
	}

	/** The texts of a row's text views */
	private static List<String> texts(ViewParent row) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
			texts.add(((TextView) ((ViewGroup) row).getChildAt(i)).getText().toString());
		}
		return texts;
	}
}
