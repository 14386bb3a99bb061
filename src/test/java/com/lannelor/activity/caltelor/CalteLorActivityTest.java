package com.lannelor.activity.caltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.caltelor.ContractData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contract.ContractDetailsOpenLogic;

import server.command.combo.future.json.model.Contract;

/**
 * The future spreads screen opens from the Futures button of the contract details of the data file's first NRIX future
 * (shown as its quote's available combo types name FUT), and lists the front months that the stand-in trading server
 * has spreads for.
 */
@RunWith(RobolectricTestRunner.class)
public class CalteLorActivityTest {

	@Test
	public void listsSpreads() throws Exception {
		AppStart.runLoggedIn(1000, CalteLorActivityTest::spreads);
	}

	/** A spread whose leg descriptions are shorter than three letters is titled with them whole (Mend CalteLorBottomSheetDialogFragment.kt). */
	@Test
	public void titlesSpreadWithShortLegDescriptions() {
		String title = CalteLorBottomSheetDialogFragment.Companion.getContractDate(new ContractData(new Contract("1", "CL", "NG", true, null), 0, 0));
		assertTrue(title, title.contains(" NG - ") && title.endsWith(" CL"));
	}

	private static void spreads() throws Exception {
		Intent details = new ContractDetailsOpenLogic().createStartIntent(RuntimeEnvironment.getApplication(), "720001", "FUT");
		ContractDetailsActivity2 cd = Robolectric.buildActivity(ContractDetailsActivity2.class, details).setup().visible().get();
		View futures = cd.findViewById(R.id.futures_button);
		AppStart.waitUntil(futures::isShown, "Futures button");
		futures.performClick();
		Intent intent = shadowOf(cd).getNextStartedActivityForResult().intent;
		assertEquals(CalteLorActivity.class.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(CalteLorActivity.class, intent).setup().visible().get();
		ViewGroup list = activity.findViewById(R.id.spreads_recycler_view);
		AppStart.waitUntil(() -> list.getChildCount() == 3, "three front months with spreads");
	}
}
