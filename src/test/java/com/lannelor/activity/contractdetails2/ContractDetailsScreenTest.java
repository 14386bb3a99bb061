package com.lannelor.activity.contractdetails2;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contract.ContractDetailsOpenLogic;

/**
 * The contract details screen (the activity the program picks for it) opens from the intent the program builds for a
 * stock, once the user is logged in (the screen shows the account), here to the stand-in trading server; its market
 * data section, opened, shows the values the stand-in sends for NRTH: the 52-week high of the data file and the
 * earnings per share that its P/E follows. The 10 NRTH the user holds show in the section of the account's partition
 * (the login gives the partitioned portfolio).
 */
@RunWith(RobolectricTestRunner.class)
public class ContractDetailsScreenTest {

	@Test
	public void opens() throws Exception {
		AppStart.runLoggedIn(1000, ContractDetailsScreenTest::opensScreen);
	}

	@SuppressWarnings("unchecked")
	private static void opensScreen() throws Exception {
		PlacedOrders.buy("710001@NYSE", 10, null);
		Intent intent = new ContractDetailsOpenLogic().createStartIntent(RuntimeEnvironment.getApplication(), "710001", "STK");
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
		View root = activity.getWindow().getDecorView();
		AppStart.waitUntil(() -> find(root, "Market data") != null, "market data section");
		assertFalse(activity.isFinishing());
		((View) find(root, "Market data").getParent()).performClick();
		AppStart.waitUntil(() -> text(root).contains("48.20") && text(root).contains("2.85"), "52-week high and EPS of NRTH");
		AppStart.waitUntil(() -> find(root, "Long 10") != null, "position of the account's partition");
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
