package com.lannelor.impact.orders;

import static com.lannelor.activity.launcher.AppStart.nextStarted;
import static com.lannelor.activity.launcher.AppStart.waitUntil;
import static com.lannelor.impact.ImpactStart.previewText;
import static com.lannelor.impact.ImpactStart.shows;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.impact.contractdetails3.ContractDetailsActivity3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * In the Impact order entry of a limit buy of NRTH, the user taps the limit price, types 40.5 on the editor sheet's
 * keypad (below the price wheel) and taps Done, then taps the quantity and types 25 on its keypad: the rows show the
 * typed values, and the order's preview names a buy of 25 NRTH at a limit of 40.50.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactOrderKeypadTest {

	/** Touches the view, as a user taps it */
	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The editor sheet's shown page that shows the text, null while there is none */
	private static View page(View coordinator, String text) {
		ViewGroup pager = coordinator.findViewById(R.id.view_pager);
		RecyclerView pages = pager == null ? null : (RecyclerView) pager.getChildAt(0);
		for (int i = 0; pages != null && i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).isShown() && shows(pages.getChildAt(i), text)) return pages.getChildAt(i);
		}
		return null;
	}

	/** Taps the row's field; on the editor sheet's page (that shows the text) taps the keypad's keys, then Done */
	private static void typeOnKeypad(ImpactOrderEditActivity entry, int field, String text, int... keys) throws InterruptedException {
		tap(entry.findViewById(field));
		View coordinator = entry.findViewById(R.id.coordinator);
		waitUntil(() -> page(coordinator, text) != null, "editor sheet showing " + text);
		View page = page(coordinator, text);
		for (int key : keys) {
			View button = page.findViewById(key);
			// the keypad has room for its keys under the wheel
			waitUntil(() -> button.isShown() && button.getHeight() > 0 && button.getBottom() <= ((View) button.getParent()).getHeight(), "keypad key");
			button.performClick();
		}
		page.findViewById(R.id.done_editing).performClick();
		waitUntil(() -> coordinator.findViewById(R.id.view_pager) == null, "editor sheet closed");
	}

	@Test
	public void typesLimitPriceAndQuantity() throws Exception {
		ImpactStart.run();
		AppStart.loggedIn(3_600_000, () -> { // prices stay put
			// as ImpactSearchTest: search NRTH, its contract details, Buy
			ContractDetailsActivity3 contract = ImpactStart.nrthContractDetails();
			waitUntil(() -> contract.findViewById(R.id.btn_buy) != null && contract.findViewById(R.id.btn_buy).isShown(), "buy button");
			contract.findViewById(R.id.btn_buy).performClick();
			ImpactOrderEditActivity entry = Robolectric.buildActivity(ImpactOrderEditActivity.class, nextStarted(contract)).setup().visible().get();
			waitUntil(() -> entry.findViewById(R.id.oe_preview_button) != null && entry.findViewById(R.id.oe_preview_button).isShown(), "preview button");
			waitUntil(() -> shows(entry.findViewById(R.id.orderTypeHolder), "Limit"), "limit order type");

			View limit = entry.findViewById(R.id.LinearLayoutLimitHolder);
			typeOnKeypad(entry, R.id.LmtPriceEditor, "Limit price", R.id.four, R.id.zero, R.id.period, R.id.five);
			waitUntil(() -> shows(limit, "40\\.5"), "typed limit price in its row");
			// the quantity page shows the estimated amount at the typed limit
			typeOnKeypad(entry, R.id.QtyEditor, "Est\\. amount \\$40\\.5", R.id.two, R.id.five);
			waitUntil(() -> shows(entry.findViewById(R.id.LinearLayoutQTYHolder), "25") && shows(limit, "\\$40\\.50"), "typed quantity and limit price in their rows");

			entry.findViewById(R.id.oe_preview_button).performClick();
			waitUntil(() -> previewText(entry, R.id.order_details_label).contains("Buy 25 NRTH@NYSE")
					&& previewText(entry, R.id.limit_price_value).equals("40.50"), "order preview of a buy of 25 NRTH at 40.50");
		});
	}
}
