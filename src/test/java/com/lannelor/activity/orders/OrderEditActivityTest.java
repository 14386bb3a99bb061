package com.lannelor.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contract.ContractDetailsOpenLogic;

/**
 * The order entry screen opens from the intent the program builds for a new buy order and shows the order fragment,
 * once the user is logged in (here to the stand-in trading server). An order typed and swiped there goes to the
 * post-trade screen, which follows the order's status; its modify button opens the order in order entry again.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderEditActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.runLoggedIn(1000, OrderEditActivityTest::submitsFollowsAndModifiesAnOrder);
	}

	/**
	 * Buy 10 NRTH limit 30.00, below the price: the post-trade screen shows the working order from its status. Its
	 * modify button opens the order in order entry with its limit; changed there to 31.00, the order works at 31.00.
	 * Cancelled from the post-trade screen, the pushed status shows it cancelled.
	 */
	private static void submitsFollowsAndModifiesAnOrder() throws Exception {
		Activity post = submitBuy("10", "30.00");
		assertTrue(AppStart.shows(post.getWindow().getDecorView(), "BUY 10 NRTH LIMIT 30.00 DAY"));
		assertTrue(AppStart.shows(post.getWindow().getDecorView(), "0/10"));

		post.findViewById(R.id.modify_order_button).performClick();
		OrderEditActivity modify = Robolectric.buildActivity(OrderEditActivity.class, AppStart.nextStarted(post)).setup().visible().get();
		EditText limit = modify.findViewById(R.id.LmtPriceEditor);
		AppStart.waitUntil(() -> "30.00".equals(limit.getText().toString()), "the order's limit price");
		assertEquals("10", ((EditText) modify.findViewById(R.id.QtyEditor)).getText().toString());
		type(limit, "31.00");
		modify.findViewById(R.id.QtyEditor).requestFocus();
		Activity modified = swipe(modify, R.id.SliderTransmitModify);
		AppStart.waitUntil(() -> AppStart.shows(modified.getWindow().getDecorView(), "BUY 10 NRTH LIMIT 31.00 DAY"), "modified order");

		modified.findViewById(R.id.cancel_btn).performClick();
		// Robolectric's showDialog asks only onCreateDialog(int), which the app leaves to the platform's default:
		// the confirmation is made as the platform makes it, with the bundle form the app overrides
		Dialog confirm = ((BaseActivity<?>) modified).onCreateDialog(12, null);
		confirm.show();
		tap(confirm.getWindow().getDecorView(), "Yes");
		AppStart.waitUntil(() -> AppStart.shows(modified.getWindow().getDecorView(), "Order has status Cancelled"), "cancelled status");
	}

	private static Intent newBuyOrder() {
		ContractSelectedParcelable contract = new ContractDetailsOpenLogic()
				.createStartIntent(RuntimeEnvironment.getApplication(), "710001", "STK")
				.getParcelableExtra("com.lannelor.contractdetails.data");
		return BaseOrderEditFragment.getStartIntent(RuntimeEnvironment.getApplication(), null, null, contract, 'B', null, null, null);
	}

	/**
	 * Opens order entry for a buy of NRTH (its order fragment, with the account's buying power: 100000 of cash, 100K),
	 * types a limit order and swipes it; returns the post-trade screen, showing the order working
	 */
	private static Activity submitBuy(String quantity, String limitPrice) throws Exception {
		OrderEditActivity activity = Robolectric.buildActivity(OrderEditActivity.class, newBuyOrder()).setup().visible().get();
		Fragment order = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
		assertTrue(order instanceof OrderEditFragment);
		assertNotNull(order.getView());
		AppStart.waitUntil(() -> AppStart.shows(activity.getWindow().getDecorView(), "100K"), "buying power");
		EditText qty = activity.findViewById(R.id.QtyEditor);
		type(activity.findViewById(R.id.LmtPriceEditor), limitPrice);
		type(qty, quantity);
		activity.findViewById(R.id.LmtPriceEditor).requestFocus();
		Activity post = swipe(activity, R.id.SliderTransmit);
		AppStart.waitUntil(() -> AppStart.shows(post.getWindow().getDecorView(), "Order has status Submitted"), "submitted status");
		return post;
	}

	private static void type(EditText editor, String text) {
		editor.requestFocus();
		editor.setText(text);
	}

	/** Swipes the slider, as a user submits; returns the post-trade screen it opens */
	private static Activity swipe(Activity activity, int sliderId) throws Exception {
		AppStart.swipe(activity.findViewById(sliderId));
		return Robolectric.buildActivity(PostTradeExperienceActivity.class, AppStart.nextStarted(activity)).setup().visible().get();
	}

	/** Clicks the view under the root that shows exactly the text */
	private static void tap(View root, String text) {
		if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) {
			root.performClick();
		} else if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				tap(((android.view.ViewGroup) root).getChildAt(i), text);
			}
		}
	}
}
