package com.lannelor.activity.contractdetails2;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.launcher.AppStart;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import contract.ContractDetailsOpenLogic;

/**
 * The contract details screen (the activity the program picks for it) opens from the intent the program builds for a
 * stock, once the user is logged in (the screen shows the account), here to the stand-in trading server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractDetailsScreenTest {

	@Test
	public void opens() throws Exception {
		AppStart.runLoggedIn(1000, ContractDetailsScreenTest::opensScreen);
	}

	@SuppressWarnings("unchecked")
	private static void opensScreen() throws Exception {
		Intent intent = new ContractDetailsOpenLogic().createStartIntent(RuntimeEnvironment.getApplication(), "710001", "STK");
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());
	}
}
