package com.lannelor.impact.quotes;

import static com.lannelor.activity.launcher.AppStart.waitUntil;
import static com.lannelor.impact.ImpactStart.shows;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.impact.search.ImpactQueryContractActivity;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.QueryContractStarter;

import control.Control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * In the Impact build, a symbol added to the watchlist with the search's add button shows on the main screen's
 * watchlist with its last price.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactQuotesActivityTest {

	@Test
	public void addsFromSearch() throws Exception {
		ImpactStart.run();
		AppStart.loggedIn(1000, () -> {
			// the main screen, as the start opens it
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootContainerActivity.class)
					.putExtra("com.lannelor.root.fragment", ImpactQuotesFragment.class).putExtra("open_in_root", true);
			ActivityController<RootContainerActivity> quotes = Robolectric.buildActivity(RootContainerActivity.class, intent).setup().visible();
			// the search's add button shows only once the watchlist has its pages (set up after login)
			waitUntil(() -> WatchlistSyncHelper.currentStorage().quotePages() != null && !WatchlistSyncHelper.currentStorage().quotePages().isEmpty(), "the watchlist's pages");
			quotes.pause().stop();

			Intent search = QueryContractStarter.simpleQueryContractIntent(RuntimeEnvironment.getApplication());
			ActivityController<ImpactQueryContractActivity> searchScreen = Robolectric.buildActivity(ImpactQueryContractActivity.class, search).setup().visible();
			searchScreen.get().m_editor.setText("NRTH");
			RecyclerView results = searchScreen.get().m_typeAheadRecyclerView;
			waitUntil(() -> results.findViewHolderForAdapterPosition(1) != null
					&& results.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_watchlist_button).isShown(), "search results");
			results.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.add_watchlist_button).performClick();

			// the add button turns into a remove button once the symbol is in the watchlist
			waitUntil(() -> L.getString(R.string.REMOVE_FROM_WATCHLIST).equals(results.findViewHolderForAdapterPosition(1).itemView
					.findViewById(R.id.add_watchlist_button).getContentDescription()), "NRTH added");
			searchScreen.pause().stop().destroy();
			quotes.restart().resume();
			Activity watchlist = quotes.get();
			// the row shows before its quote arrives: its last price is looked for once the record has one
			waitUntil(() -> shows(watchlist.findViewById(R.id.quotes_layout), "North Rail Holdings") && Control.instance().getRecord("710001@NYSE").lastPrice() != null
					&& shows(watchlist.findViewById(R.id.quotes_layout), Control.instance().getRecord("710001@NYSE").lastPrice()),
					"NRTH with its last price in the watchlist");
		});
	}
}
