package com.lannelor.activity.orders.orderconditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.orders.OrderEditActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import contract.ContractDetailsOpenLogic;

/**
 * Order entry of a new buy order of 710001 NRTH (logged in to the stand-in trading server, whose order rules offer
 * conditions) shows its conditions row once "show more options" leaves the simplified view; tapping the row's button
 * opens the order conditions screen, and tapping its "at date/time" row, which needs no contract search, adds a
 * date/time condition whose cell shows noon of the next day on a clock in the exchange's time zone.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderConditionsActivityTest {

	@Test
	public void addsTimeCondition() throws Exception {
		AppStart.runLoggedIn(1000, OrderConditionsActivityTest::addsCondition);
	}

	private static void addsCondition() throws Exception {
		ContractSelectedParcelable contract = new ContractDetailsOpenLogic()
				.createStartIntent(RuntimeEnvironment.getApplication(), "710001", "STK")
				.getParcelableExtra("com.lannelor.contractdetails.data");
		Intent orderIntent = BaseOrderEditFragment.getStartIntent(RuntimeEnvironment.getApplication(), null, null, contract, 'B', null, null, null);
		OrderEditActivity order = Robolectric.buildActivity(OrderEditActivity.class, orderIntent).setup().visible().get();
		View conditions = order.findViewById(R.id.order_conditions_container);
		assertNotNull(conditions);
		// the simplified order entry hides the conditions row: "show more options" once the order rules are in
		AppStart.waitUntil(() -> order.getFragmentSubscription().orderRules() != null, "order rules");
		order.findViewById(R.id.showMoreButton).performClick();
		AppStart.waitUntil(() -> conditions.getVisibility() == View.VISIBLE, "conditions row");
		assertEquals("conditions row", View.VISIBLE, conditions.getVisibility());
		conditions.findViewById(R.id.expandConditionsButton).performClick();
		Intent intent = shadowOf(order).getNextStartedActivity();
		assertNotNull(intent);

		OrderConditionsActivity screen = Robolectric.buildActivity(OrderConditionsActivity.class, intent).setup().visible().get();
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		int row = waitForRow(recycler, AvailableConditionItem.class);
		recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.availableItemContainer).performClick();

		View cell = recycler.findViewHolderForAdapterPosition(waitForRow(recycler, ConditionCellItem.class)).itemView;
		assertEquals(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(LocalTime.NOON),
				((TextView) cell.findViewById(R.id.tvExchangeTime)).getText().toString());
		assertEquals("America/New_York", ((TextClock) cell.findViewById(R.id.textClock)).getTimeZone());
	}

	/** Runs the main looper, and gives the other threads time, until the list shows a date/time row of the class */
	private static int waitForRow(RecyclerView recycler, Class<?> itemClass) throws InterruptedException {
		OrderConditionsAdapter adapter = (OrderConditionsAdapter) recycler.getAdapter();
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
			recycler.layout(0, 0, 1080, 20000);
			for (int p = 0; p < adapter.getItemCount(); p++) {
				IConditionItem item = adapter.getCurrentList().get(p);
				boolean dateTime = item instanceof AvailableConditionItem ? ((AvailableConditionItem) item).getOrderConditionType() == OrderConditionType.DATE_TIME
						: item instanceof ConditionCellItem && ((ConditionCellItem) item).getConditionType() == OrderConditionType.DATE_TIME;
				if (itemClass.isInstance(item) && dateTime && recycler.findViewHolderForAdapterPosition(p) != null) return p;
			}
			Thread.sleep(50);
		}
		fail("no " + itemClass.getSimpleName() + " of DATE_TIME in " + adapter.getCurrentList());
		return -1;
	}
}
