package com.lannelor.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.activity.liveorders.OrdersTradesActivity;
import com.lannelor.activity.liveorders.OrdersTradesActivityTest;
import com.lannelor.handydsa.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import contract.ContractDetailsOpenLogic;

/**
 * Contract details' Buy button opens the order entry screen for the stock and its order fragment, once the user is
 * logged in (here to the stand-in trading server); its rows carry their labels. 10 typed as the quantity and the
 * preview button show the stand-in's preview: the amount at the limit price, the initial and maintenance margins
 * going from none by half and a quarter of the shares' value, and the position going from 0 by 10 to 10, each under its
 * label. The order, at a limit of 30.00, swiped goes to the post-trade screen, which follows the order's status; its
 * modify button opens the order in order entry again. The orders screen, opened as the post-trade screen closes, shows
 * the cancelled order's status icon, and an order placed then as it comes. An option's order (2 of the at-the-money
 * call, from its contract details) reads on the post-trade screen with the option's expiry, strike and right.
 * A limit price swiped while its editor still has the focus is the one the order works at.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderEditActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.runLoggedIn(3_600_000, OrderEditActivityTest::previewsSubmitsAndModifiesOrder); // prices stay put
	}

	private static void previewsSubmitsAndModifiesOrder() throws Exception {
		OrderEditActivity activity = orderEntry("710001", "STK");
		Fragment order = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
		assertTrue(order instanceof OrderEditFragment);
		assertNotNull(order.getView());
		assertEquals("Account", ((TextView) activity.findViewById(R.id.LinearLayoutAccHolder).findViewById(R.id.RowLabel)).getText().toString());
		// the account's buying power: 100000 of cash, 100K
		AppStart.waitUntil(() -> AppStart.shows(activity.getWindow().getDecorView(), "100K"), "buying power");

		EditText quantity = activity.findViewById(R.id.QtyEditor);
		quantity.requestFocus();
		quantity.setText("10");
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		EditText limitPrice = activity.findViewById(R.id.LmtPriceEditor);
		AppStart.waitUntil(() -> limitPrice.length() > 0, "the limit price"); // set from the stock's price
		double limit = Double.parseDouble(limitPrice.getText().toString());
		activity.findViewById(R.id.ButtonPreview).performClick();
		TextView amount = activity.findViewById(R.id.amount_value_id);
		AppStart.waitUntil(() -> amount.isShown() && amount.length() > 0, "preview");
		assertEquals(List.of("Amount", String.format(Locale.US, "%.2f", 10 * limit)), texts(amount.getParent()));
		String initial = String.format(Locale.US, "%.2f", 10 * limit / 2), maintenance = String.format(Locale.US, "%.2f", 10 * limit / 4);
		assertTrue(activity.findViewById(R.id.init_margin_change_id).isShown());
		assertEquals(List.of("Initial margin", "0.00", initial, initial), texts(activity.findViewById(R.id.init_margin_change_id).getParent()));
		assertEquals(List.of("Maintenance margin", "0.00", maintenance, maintenance),
				texts(activity.findViewById(R.id.maintenance_change_id).getParent()));
		assertEquals(List.of("Position", "0", "10", "10"), texts(activity.findViewById(R.id.position_change_id).getParent()));

		// Buy 10 NRTH limit 30.00, below the price: the post-trade screen shows the working order from its status
		type(activity.findViewById(R.id.LmtPriceEditor), "30.00");
		quantity.requestFocus();
		Activity post = swipe(activity, R.id.SliderTransmit).get();
		AppStart.waitUntil(() -> AppStart.shows(post.getWindow().getDecorView(), "Order has status Submitted"), "submitted status");
		assertTrue(AppStart.shows(post.getWindow().getDecorView(), "BUY 10 NRTH LIMIT 30.00 DAY"));
		assertTrue(AppStart.shows(post.getWindow().getDecorView(), "0/10"));

		// its modify button opens the order in order entry with its limit; changed there to 31.00, the order works at 31.00
		post.findViewById(R.id.modify_order_button).performClick();
		OrderEditActivity modify = Robolectric.buildActivity(OrderEditActivity.class, AppStart.nextStarted(post)).setup().visible().get();
		EditText modifiedLimit = modify.findViewById(R.id.LmtPriceEditor);
		AppStart.waitUntil(() -> "30.00".equals(modifiedLimit.getText().toString()), "the order's limit price");
		assertEquals("10", ((EditText) modify.findViewById(R.id.QtyEditor)).getText().toString());
		type(modifiedLimit, "31.00");
		modify.findViewById(R.id.QtyEditor).requestFocus();
		ActivityController<PostTradeExperienceActivity> modifiedScreen = swipe(modify, R.id.SliderTransmitModify);
		Activity modified = modifiedScreen.get();
		AppStart.waitUntil(() -> AppStart.shows(modified.getWindow().getDecorView(), "BUY 10 NRTH LIMIT 31.00 DAY"), "modified order");

		// cancelled from the post-trade screen (its confirmation, dialog 12), the pushed status shows it cancelled
		modified.findViewById(R.id.cancel_btn).performClick();
		AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "cancel confirmation");
		Dialog confirm = ShadowDialog.getLatestDialog();
		tap(confirm.getWindow().getDecorView(), "Yes");
		AppStart.waitUntil(() -> AppStart.shows(modified.getWindow().getDecorView(), "Order has status Cancelled"), "cancelled status");

		// the orders screen opened as the post-trade screen closes lists the cancelled order, and an order placed then
		Intent ordersIntent = new Intent(RuntimeEnvironment.getApplication(), OrdersTradesActivity.class);
		ListView orders = Robolectric.buildActivity(OrdersTradesActivity.class, ordersIntent).setup().visible().get().findViewById(R.id.live_orders_list);
		modifiedScreen.pause().stop().destroy();
		AppStart.waitUntil(() -> orders.getChildCount() == 1, "the cancelled order on the orders screen");
		assertEquals(R.drawable.ic_order_status_cancelled, OrdersTradesActivityTest.icon(orders.getChildAt(0)));
		PlacedOrders.buy("710001", 5, 30.0);
		AppStart.waitUntil(() -> AppStart.shows(orders, "BUY 5 LIMIT 30.00 DAY"), "the order placed on the orders screen");

		// buy 2 of NRTH's at-the-money call (the first expiry's 42.5) at a limit of 0.50, below its price: it works
		OrderEditActivity option = orderEntry("710001010", "OPT");
		type(option.findViewById(R.id.QtyEditor), "2");
		type(option.findViewById(R.id.LmtPriceEditor), "0.50");
		option.findViewById(R.id.QtyEditor).requestFocus();
		Activity optionPost = swipe(option, R.id.SliderTransmit).get();
		TextView description = optionPost.findViewById(R.id.order_description);
		AppStart.waitUntil(() -> description.isShown() && description.length() > 0, "the option order's description");
		assertTrue(description.getText().toString(),
				description.getText().toString().matches("BUY 2 NRTH [A-Z]{3}\\d\\d'\\d\\d 42\\.5 Call LIMIT 0\\.50 DAY"));

		// 3 NRTH at a limit of 29.00, swiped while the limit editor still has the focus: the order works at 29.00
		OrderEditActivity typed = orderEntry("710001", "STK");
		type(typed.findViewById(R.id.QtyEditor), "3");
		EditText typedLimit = typed.findViewById(R.id.LmtPriceEditor);
		AppStart.waitUntil(() -> typedLimit.length() > 0, "the limit price");
		type(typedLimit, "29.00");
		Activity typedPost = swipe(typed, R.id.SliderTransmit).get();
		AppStart.waitUntil(() -> AppStart.shows(typedPost.getWindow().getDecorView(), "BUY 3 NRTH LIMIT 29.00 DAY"), "the typed limit's order");
	}

	/** The contract's details, as the app opens them, and its Buy button tapped: the order entry screen with its rules */
	private static OrderEditActivity orderEntry(String conid, String secType) throws Exception {
		Intent details = new ContractDetailsOpenLogic().createStartIntent(RuntimeEnvironment.getApplication(), conid, secType);
		Activity contractDetails = Robolectric.buildActivity(ContractDetailsActivity2.class, details).setup().visible().get();
		TextView buy = contractDetails.findViewById(R.id.btn_buy);
		AppStart.waitUntil(buy::isShown, "buy button");
		assertEquals("Buy", buy.getText().toString());
		buy.performClick();
		OrderEditActivity activity = Robolectric.buildActivity(OrderEditActivity.class, AppStart.nextStarted(contractDetails)).setup().visible().get();
		AppStart.waitUntil(() -> activity.getFragmentSubscription().orderRules() != null, "order rules");
		return activity;
	}

	/** The texts of a row's text views */
	private static List<String> texts(ViewParent row) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
			texts.add(((TextView) ((ViewGroup) row).getChildAt(i)).getText().toString());
		}
		return texts;
	}

	private static void type(EditText editor, String text) {
		editor.requestFocus();
		editor.setText(text);
	}

	/** Swipes the slider, as a user submits; returns the post-trade screen it opens */
	private static ActivityController<PostTradeExperienceActivity> swipe(Activity activity, int sliderId) throws Exception {
		AppStart.swipe(activity.findViewById(sliderId));
		return Robolectric.buildActivity(PostTradeExperienceActivity.class, AppStart.nextStarted(activity)).setup().visible();
	}

	/** Clicks the view under the root that shows exactly the text */
	private static void tap(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				tap(((ViewGroup) root).getChildAt(i), text);
			}
		}
	}
}
