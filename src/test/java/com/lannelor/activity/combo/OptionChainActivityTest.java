package com.lannelor.activity.combo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import contract.ContractDetailsOpenLogic;

/**
 * The option chain opens for stock 710001 (NRTH) from the intent the contract details screen builds in its
 * openOptionsChainScreen callback, once the user is logged in to the stand-in trading server: the header shows the
 * underlying's symbol, and with no chain served the expiry tabs and the chain pages stay empty.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionChainActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.runLoggedIn(1000, OptionChainActivityTest::opensScreen);
	}

	private static void opensScreen() throws Exception {
		Intent details = new ContractDetailsOpenLogic().createStartIntent(RuntimeEnvironment.getApplication(), "710001", "STK");
		ContractDetailsActivity2 cd = Robolectric.buildActivity(ContractDetailsActivity2.class, details).setup().visible().get();
		for (int i = 0; i < 50 && cd.record().contractDetails() == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		cd.openOptionsChainScreen();
		Intent intent = shadowOf(cd).getNextStartedActivityForResult().intent;
		assertEquals(OptionChainActivity.class.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(OptionChainActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());
		TextView symbol = activity.findViewById(R.id.symbol);
		assertNotNull(symbol);
		assertEquals("NRTH", symbol.getText().toString().trim());
		assertEquals(0, ((TabLayout) activity.findViewById(R.id.combo_expiries)).getTabCount());
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.swipe_list)).getChildCount());
	}
}
