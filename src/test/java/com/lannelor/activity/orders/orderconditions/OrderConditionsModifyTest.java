/*
 * Builds an order from contract details whose conditions start out unmet, sends it, then changes
 * one condition through the modify path so that the order fills. The conditions screen is driven
 * through the row and price helpers of OrderConditionsActivityTest, which run the main looper and
 * lay out the list while they wait. Both order entry controllers are paused and stopped while the
 * conditions screen they started is up. Each is then restarted and resumed only after the shadow
 * hands it that screen's result, so the entry reads the saved conditions back as a device would.
 */
package com.lannelor.activity.orders.orderconditions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.orders.OrderEditActivity;
import com.lannelor.activity.orders.PostTradeExperienceActivity;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import contract.ContractDetailsOpenLogic;

/**
 * A buy order of 1 NRTH at a limit of 50.00, entered from contract details with two conditions, a margin cushion of at
 * least 50% (the account without positions has all of it) and NRTH's price at most 30.00 (it is about 42), waits for
 * them: its post-trade screen shows it PreSubmitted. Its modify button opens it in order entry with its conditions,
 * whose screen (modifying an order, it takes new values only) takes 50 for the price; the modification sent, the
 * order's conditions now hold: it works on the next tick and fills, as the modification's post-trade screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderConditionsModifyTest {

	@Test
	public void modifiedConditionsWork() throws Exception {
		AppStart.runLoggedIn(1000, OrderConditionsModifyTest::modifiesConditions);
	}

	private static void modifiesConditions() throws Exception {
		Intent details = new ContractDetailsOpenLogic().createStartIntent(RuntimeEnvironment.getApplication(), "710001", "STK");
		Activity contractDetails = Robolectric.buildActivity(ContractDetailsActivity2.class, details).setup().visible().get();
		View buy = contractDetails.findViewById(R.id.btn_buy);
		// Clicking only once the button is shown keeps the click from running before contract
		// details have brought it up.
		AppStart.waitUntil(buy::isShown, "buy button");
		buy.performClick();
		// The controller is kept, not just its activity, so that this entry can be paused,
		// stopped, restarted and resumed around the conditions screen.
		ActivityController<OrderEditActivity> entry = Robolectric.buildActivity(OrderEditActivity.class, AppStart.nextStarted(contractDetails)).setup().visible();
		OrderEditActivity order = entry.get();
		View conditions = order.findViewById(R.id.order_conditions_container);
		AppStart.waitUntil(() -> order.getFragmentSubscription().orderRules() != null, "order rules");
		order.findViewById(R.id.showMoreButton).performClick();
		AppStart.waitUntil(conditions::isShown, "conditions row");
		conditions.findViewById(R.id.expandConditionsButton).performClick();
		Intent intent = AppStart.nextStarted(order);
		// The entry leaves the foreground while the conditions screen covers it; it comes back
		// after the screen's result is delivered.
		entry.pause().stop();
		OrderConditionsActivity screen = Robolectric.buildActivity(OrderConditionsActivity.class, intent).setup().visible().get();
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		OrderConditionsAdapter adapter = (OrderConditionsAdapter) recycler.getAdapter();
		int row = OrderConditionsActivityTest.waitForRow(recycler, AvailableConditionItem.class, OrderConditionType.MARGIN_CUSHION);
		recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.availableItemContainer).performClick();
		View cushion = recycler.findViewHolderForAdapterPosition(OrderConditionsActivityTest.waitForRow(recycler, ConditionCellItem.class,
				OrderConditionType.MARGIN_CUSHION)).itemView;
		// tvSecond is the "≥" side of the selector; the wait below lets the list switch the cell's
		// operator before any value is typed.
		cushion.findViewById(R.id.orderConditionsSelector).findViewById(R.id.tvSecond).performClick();
		AppStart.waitUntil(() -> adapter.getCurrentList().stream().anyMatch(item -> item instanceof ConditionCellItem
				&& ">=".equals(((ConditionCellItem) item).getUiOrderConditionParam().getValueOp())), "at least");
		// The input is found again by its row, not through the cushion view found before the
		// switch, whose holder the list may since have rebound.
		EditText value = recycler.findViewHolderForAdapterPosition(OrderConditionsActivityTest.waitForRow(recycler, ConditionCellItem.class,
				OrderConditionType.MARGIN_CUSHION)).itemView.findViewById(R.id.etInput);
		value.requestFocus();
		// Appending one character at a time, as typing does, passes each through the field's input
		// filters.
		for (char c : "50".toCharArray()) value.getText().append(c);
		value.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// This takes the first AndOrItem in the list; with none, get runs past the end and throws,
		// failing the test.
		int and = 0;
		while (!(adapter.getCurrentList().get(and) instanceof AndOrItem)) and++;
		recycler.findViewHolderForAdapterPosition(and).itemView.findViewById(R.id.tvAnd).performClick();
		// addPrice fills in the contract through the contract search and waits for the cell's
		// price rule before typing 30.
		OrderConditionsActivityTest.addPrice(screen, recycler, "NRTH", "30");
		screen.findViewById(R.id.save_button).performClick();
		AppStart.waitUntil(screen::isFinishing, "conditions saved");
		shadowOf(order).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		entry.restart().resume();

		EditText limit = order.findViewById(R.id.LmtPriceEditor);
		limit.requestFocus();
		limit.setText("50.00");
		EditText quantity = order.findViewById(R.id.QtyEditor);
		quantity.requestFocus();
		quantity.setText("1");
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AppStart.swipe(order.findViewById(R.id.SliderTransmit));
		Activity post = Robolectric.buildActivity(PostTradeExperienceActivity.class, AppStart.nextStarted(order)).setup().visible().get();
		// The waiting order shows on the post-trade screen as PreSubmitted, so both conditions
		// were sent with it.
		AppStart.waitUntil(() -> AppStart.shows(post.getWindow().getDecorView(), "Order has status PreSubmitted"), "the order waiting");

		post.findViewById(R.id.modify_order_button).performClick();
		// Modify opens a fresh entry for the live order; its conditions row offers an edit button,
		// which shows once the order's conditions have loaded.
		ActivityController<OrderEditActivity> modifyEntry = Robolectric.buildActivity(OrderEditActivity.class, AppStart.nextStarted(post)).setup().visible();
		OrderEditActivity modify = modifyEntry.get();
		View edit = modify.findViewById(R.id.order_conditions_container).findViewById(R.id.edit_button);
		AppStart.waitUntil(edit::isShown, "the order's conditions");
		edit.performClick();
		Intent changeIntent = AppStart.nextStarted(modify);
		modifyEntry.pause().stop();
		OrderConditionsActivity change = Robolectric.buildActivity(OrderConditionsActivity.class, changeIntent).setup().visible().get();
		// Only the price is retyped; the cushion condition is left as entered.
		OrderConditionsActivityTest.typePrice(change.findViewById(R.id.recycler), "50");
		// Checking that the cushion cell is still listed before saving makes sure that the saved
		// set keeps both conditions.
		OrderConditionsActivityTest.waitForRow(change.findViewById(R.id.recycler), ConditionCellItem.class, OrderConditionType.MARGIN_CUSHION);
		change.findViewById(R.id.save_button).performClick();
		AppStart.waitUntil(change::isFinishing, "conditions saved");
		shadowOf(modify).receiveResult(changeIntent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
		modifyEntry.restart().resume();
		// A modification has its own transmit slider, separate from the one that sends a new
		// order.
		AppStart.swipe(modify.findViewById(R.id.SliderTransmitModify));
		Activity modified = Robolectric.buildActivity(PostTradeExperienceActivity.class, AppStart.nextStarted(modify)).setup().visible().get();
		AppStart.waitUntil(() -> AppStart.shows(modified.getWindow().getDecorView(), "Order has status Filled"), "the order filled");
	}
}
