package com.lannelor.activity.portfolio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The portfolio of a user logged in to the stand-in trading server who bought 10 NRTH at the market: its positions
 * list holds the NRTH position of 10.
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioContainerActivityTest {

	@Test
	public void showsPosition() throws Exception {
		AppStart.runLoggedIn(3_600_000, PortfolioContainerActivityTest::showsBoughtStock); // prices stay put
	}

	private static void showsBoughtStock() throws Exception {
		PlacedOrders.buy("710001", 10, null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortfolioContainerActivity.class);
		PortfolioContainerActivity activity = Robolectric.buildActivity(PortfolioContainerActivity.class, intent).setup().visible().get();
		RecyclerView positions = activity.findViewById(R.id.portfolio_list);
		BaseFixedColumnTableModelAdapter adapter = (BaseFixedColumnTableModelAdapter) positions.getAdapter();
		AppStart.waitUntil(() -> !adapter.rows().isEmpty(), "position");
		PortfolioTableModel.PortfolioRow row = (PortfolioTableModel.PortfolioRow) adapter.rows().get(0);
		assertEquals("NRTH", row.position().symbol());
		assertEquals("10", row.position().position());
	}
}
