package com.lannelor.activity.selectcontract;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.util.QueryContractStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The contract search screen, opened with no query and no recent searches by a user logged in to the stand-in trading
 * server, lists the most active stocks ("et" 6040=V) under its search field.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryContractActivityTest {

	@Test
	public void listsMostActive() throws Exception {
		AppStart.runLoggedIn(3_600_000, () -> { // volumes stay put: ticks add to them at random and reorder the list
			Intent intent = QueryContractStarter.simpleQueryContractIntent(RuntimeEnvironment.getApplication());
			Activity activity = Robolectric.buildActivity(QueryContractActivity.class, intent).setup().visible().get();
			View list = activity.findViewById(R.id.instrumentSuggestionsContainer);
			AppStart.waitUntil(() -> AppStart.shows(list, "NRTH") && AppStart.shows(list, "KITE"), "most active stocks");
		});
	}

	/** A company card of the search results reads its company name out as the company */
	@Test
	public void companyCardIsDescribed() {
		QueryContractActivity activity = Robolectric.buildActivity(QueryContractActivity.class).get(); // the adapter's context only
		ContractTypesCompanyAdapter.ContractTypeCompanyViewHolder card = (ContractTypesCompanyAdapter.ContractTypeCompanyViewHolder)
				new ContractTypesCompanyAdapter(activity).createSpecViewHolder(new FrameLayout(activity), 0);
		assertEquals(activity.getString(R.string.COMPANY), String.valueOf(card.m_company.getContentDescription()));
	}
}
