package com.lannelor.activity.navmenu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.melneno.restapiwebapp.FaqWebAppSignOnTest;
import com.lannelor.handydsa.R;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.uar.UARDataManager;
import com.lannelor.util.UIUtil;

import utils.ICallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * With the legacy menu (the display settings' "Use the classic layout"), the navigation menu's sections list their
 * links: Transfer & Pay and Account management those that the user's access rights keep in this white-labeled build
 * (the REST service's answer), and Help the help links of the private label info ("W"); tapping one opens its page in
 * the app's web view. (A class of its own: one program start a JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerHelpTest {

	@Test
	public void opensHelpLink() throws Exception {
		AppStart.run();
		UIUtil.switchToLegacyMenu(true); // as the display settings' switch does
		AppStart.loggedIn(1000, () -> {
			// the user's access rights, which the app asks the REST service for at login (and awaits for 2 s)
			boolean[] rights = new boolean[1];
			UARDataManager.INSTANCE.getOrWaitUAR(new ICallback() {
				@Override public void done(Object response) {
					rights[0] = true;
				}

				@Override public void fail(String error) { }
			});
			AppStart.waitUntil(() -> rights[0], "access rights");
			RootContainerActivity activity = NavigationDrawerTest.openMenu();
			RecyclerView menu = activity.findViewById(R.id.nav_menu_recycler_view);
			// the links that the user's access rights keep, once the menu is built again with the recurring investment
			// accounts (the REST service's other answer)
			AppStart.waitUntil(() -> RecurringInvestmentManager.instance().isEligibleForRecurringInvestments(), "recurring investments");
			ShadowLooper.idleMainLooper();
			expand(menu, activity.getString(R.string.NAVMENU_TRANSFER_PAY), "Withdraw");
			expand(menu, activity.getString(R.string.ACCOUNT_MANAGEMENT), "Statements");
			expand(menu, activity.getString(R.string.HELP), "Help Center");
			tap(menu, "Help Center");
			Intent next = AppStart.nextStarted(activity);
			Activity page = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().visible().get();
			AppStart.waitUntil(() -> FaqWebAppSignOnTest.loadedUrl(page) != null, "help page");
			assertEquals("https://localhost:8080/portal/help", FaqWebAppSignOnTest.loadedUrl(page));
		});
	}

	/** Taps a section of the menu and waits until the rows below it show the text */
	private static void expand(RecyclerView menu, String section, String text) throws InterruptedException {
		menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
		AppStart.waitUntil(() -> find(menu, section) != null, section);
		View row = find(menu, section);
		while (row.getParent() != menu) row = (View) row.getParent();
		int at = menu.getChildAdapterPosition(row);
		tap(menu, section);
		AppStart.waitUntil(() -> {
			menu.scrollToPosition(Math.min(at + 12, menu.getAdapter().getItemCount() - 1));
			return find(menu, text) != null;
		}, text);
	}

	/** Waits until a row under the view shows the text, and taps it */
	static void tap(View in, String text) throws InterruptedException {
		View[] row = new View[1];
		AppStart.waitUntil(() -> (row[0] = find(in, text)) != null, text);
		View v = row[0];
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	/** The text view under the view that shows the text, or null */
	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
