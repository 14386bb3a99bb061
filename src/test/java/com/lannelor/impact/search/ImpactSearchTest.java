package com.lannelor.impact.search;

import static com.lannelor.activity.launcher.AppStart.nextStarted;
import static com.lannelor.activity.launcher.AppStart.waitUntil;
import static com.lannelor.impact.ImpactStart.previewText;
import static com.lannelor.impact.ImpactStart.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.impact.contractdetails3.ContractDetailsActivity3;
import com.lannelor.impact.orders.ImpactOrderEditActivity;
import com.lannelor.shared.util.QueryContractStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * In the Impact build, the search first lists the most active stocks; the user types a symbol in it, picks the result,
 * sees its contract details' sheet list and count its working order but not one in ORCH, taps Buy, picks Market in
 * the order type sheet and asks for the order's preview, which names the order; the next search lists the symbol among
 * the recent searches.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactSearchTest {

	@Test
	public void searchToOrderPreview() throws Exception {
		ImpactStart.run();
		// volumes stay put: the most active list keeps the data file's order, KITE among the rows that fit on the screen
		AppStart.loggedIn(3_600_000, () -> {
			// as the Explore page's search header opens the search
			Intent search = QueryContractStarter.simpleQueryContractIntent(RuntimeEnvironment.getApplication());
			ImpactQueryContractActivity query = Robolectric.buildActivity(ImpactQueryContractActivity.class, search).setup().visible().get();
			ShadowLooper.idleMainLooper();
			// before any search, its first tab lists the most active stocks
			waitUntil(() -> shows(query.findViewById(R.id.instrumentSuggestionsViewPager), "KITE NASDAQ"), "most active stocks");
			query.m_editor.setText("NRTH");
			RecyclerView results = query.m_typeAheadRecyclerView;
			waitUntil(() -> results.findViewHolderForAdapterPosition(1) != null, "search results");
			results.findViewHolderForAdapterPosition(1).itemView.performClick();
			Intent details = nextStarted(query);
			assertEquals(ContractDetailsActivity3.class.getName(), details.getComponent().getClassName());
			ContractDetailsActivity3 contract = Robolectric.buildActivity(ContractDetailsActivity3.class, details).setup().visible().get();
			PlacedOrders.buy("710003@NYSE", 3, 20.0); // working limit buys, first in ORCH
			PlacedOrders.buy("710001@NYSE", 5, 30.0);
			waitUntil(() -> shows(contract.getWindow().getDecorView(), "Buy 5 NRTH"), "the NRTH order on the sheet");
			assertFalse(shows(contract.getWindow().getDecorView(), "Buy 3 ORCH"));
			assertEquals("1", ((TextView) contract.findViewById(R.id.order_counter)).getText().toString());
			waitUntil(() -> contract.findViewById(R.id.btn_buy) != null && contract.findViewById(R.id.btn_buy).isShown(), "buy button");
			contract.findViewById(R.id.btn_buy).performClick();
			Intent order = nextStarted(contract);
			assertEquals(ImpactOrderEditActivity.class.getName(), order.getComponent().getClassName());
			ImpactOrderEditActivity entry = Robolectric.buildActivity(ImpactOrderEditActivity.class, order).setup().visible().get();
			waitUntil(() -> entry.findViewById(R.id.oe_preview_button) != null && entry.findViewById(R.id.oe_preview_button).isShown(), "preview button");
			// the order type row (a limit order) opens the editor sheet on the order types; tapping Market makes it a market order
			View orderType = entry.findViewById(R.id.orderTypeHolder);
			waitUntil(() -> shows(orderType, "Limit"), "limit order type");
			orderType.performClick();
			View coordinator = entry.findViewById(R.id.coordinator);
			waitUntil(() -> shows(coordinator, "Buy NRTH right away at the best available price, usually the lowest ask\\."), "market description");
			RecyclerView types = coordinator.findViewById(R.id.order_types);
			for (int i = 0; i < types.getChildCount(); i++) {
				if (shows(types.getChildAt(i), "Market")) {
					types.getChildAt(i).performClick();
					break;
				}
			}
			waitUntil(() -> shows(orderType, "Market"), "market order type");
			coordinator.findViewById(R.id.done_editing).performClick();
			entry.findViewById(R.id.oe_preview_button).performClick();
			// the header names side, quantity and symbol (with its exchange), and the order type is the one picked
			waitUntil(() -> previewText(entry, R.id.order_details_label).contains("Buy 1 NRTH@NYSE")
					&& previewText(entry, R.id.order_type_value).equals("Market"), "order preview of a market buy of 1 NRTH");

			// the next search lists the picked symbol among the recent searches
			ImpactQueryContractActivity again = Robolectric.buildActivity(ImpactQueryContractActivity.class, search).setup().visible().get();
			waitUntil(() -> shows(again.findViewById(R.id.instrumentSuggestionsContainer), "NRTH NYSE"), "NRTH in the recent searches");
		});
	}
}
