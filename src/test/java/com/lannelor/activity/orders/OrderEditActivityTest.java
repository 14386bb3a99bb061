package com.lannelor.activity.orders;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import contract.ContractDetailsOpenLogic;

/**
 * The order entry screen opens from the intent the program builds for a new buy order and shows the order fragment,
 * once the user is logged in (here to the stand-in trading server).
 */
@RunWith(RobolectricTestRunner.class)
public class OrderEditActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.runLoggedIn(1000, OrderEditActivityTest::opensScreen);
	}

	private static void opensScreen() throws Exception {
		ContractSelectedParcelable contract = new ContractDetailsOpenLogic()
				.createStartIntent(RuntimeEnvironment.getApplication(), "710001", "STK")
				.getParcelableExtra("com.lannelor.contractdetails.data");
		Intent intent = BaseOrderEditFragment.getStartIntent(RuntimeEnvironment.getApplication(), null, null, contract, 'B', null, null, null);
		OrderEditActivity activity = Robolectric.buildActivity(OrderEditActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		Fragment order = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
		assertTrue(order instanceof OrderEditFragment);
		assertNotNull(order.getView());
	}
}
