package com.lannelor.activity.portfolio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The portfolio of a user logged in to the stand-in trading server who holds 10 NRTH (a filled market order) and
 * has a working limit order for 10 more at 30.00: the positions list holds the NRTH position, and the Orders tab,
 * tapped, lists both orders.
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioContainerActivityTest {

	@Test
	public void showsPositionAndOrders() throws Exception {
		AppStart.runLoggedIn(3_600_000, PortfolioContainerActivityTest::showsPosition); // prices stay put
	}

	private static void showsPosition() throws Exception {
		PlacedOrders.buy("710001", 10, null);
		PlacedOrders.buy("710001", 10, 30.0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortfolioContainerActivity.class);
		PortfolioContainerActivity activity = Robolectric.buildActivity(PortfolioContainerActivity.class, intent).setup().visible().get();
		RecyclerView positions = activity.findViewById(R.id.portfolio_list);
		BaseFixedColumnTableModelAdapter adapter = (BaseFixedColumnTableModelAdapter) positions.getAdapter();
		AppStart.waitUntil(() -> !adapter.rows().isEmpty(), "position");
		PortfolioTableModel.PortfolioRow row = (PortfolioTableModel.PortfolioRow) adapter.rows().get(0);
		assertEquals("NRTH", row.position().symbol());
		assertEquals("10", row.position().position());

		TabLayout tabs = activity.findViewById(R.id.tabs);
		((ViewGroup) tabs.getChildAt(0)).getChildAt(3).performClick();
		ListView orders = activity.findViewById(R.id.live_orders_list);
		AppStart.waitUntil(() -> descriptions(orders).size() == 2, "orders");
		assertEquals(List.of("BUY 10 LIMIT 30.00 DAY", "BUY 10 MARKET DAY"), descriptions(orders));
	}

	/** The descriptions that the list's order rows show */
	private static List<String> descriptions(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView description = list.getChildAt(i).findViewById(R.id.text_description);
			if (description != null) texts.add(description.getText().toString());
		}
		return texts;
	}
}
