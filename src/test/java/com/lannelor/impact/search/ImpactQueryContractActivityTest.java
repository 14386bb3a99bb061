package com.lannelor.impact.search;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.impact.contractdetails3.ContractDetailsActivity3;
import com.lannelor.shared.util.QueryContractStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With the Impact build's feature on, logged in to the stand-in trading server (whose login gives type-ahead search),
 * the search screen lists NRTH as "NRTH" is typed; the row picked, the search for its contracts (symbol and underlying
 * conid) and its quote (security type, trade eligibility) open its contract details.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactQueryContractActivityTest {

	@Test
	public void picksAContract() throws Exception {
		ImpactStart.runLoggedIn(3_600_000, () -> {
			Intent intent = QueryContractStarter.simpleQueryContractIntent(RuntimeEnvironment.getApplication());
			Activity activity = Robolectric.buildActivity(ImpactQueryContractActivity.class, intent).setup().visible().get();
			((EditText) activity.findViewById(R.id.EditTextContractSelect)).setText("NRTH");
			// the result list, not the most active list that the search tabs keep hidden behind it
			View results = activity.findViewById(R.id.type_ahead_result_list);
			AppStart.waitUntil(() -> AppStart.shows(results, "NRTH NYSE"), "type-ahead result");
			row(results, "NRTH NYSE").performClick();
			Intent details = AppStart.nextStarted(activity);
			assertEquals(ContractDetailsActivity3.class.getName(), details.getComponent().getClassName());
		});
	}

	/** The result list's row that shows the text */
	private static View row(View view, String text) {
		if (view.getParent() instanceof RecyclerView && AppStart.shows(view, text)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = row(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
