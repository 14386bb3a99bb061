package com.lannelor.activity.navmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.login.LoginActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.quotes.QuotesFragment;
import com.lannelor.handydsa.R;

import control.Control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The navigation menu's logout button asks for confirmation (dialog 3, "Logout?"); confirming logs the user out of the
 * stand-in and opens the login screen. demo1 has two accounts: on a phone this tall the menu shows their selector
 * above the logout button, bound again as the account goes at logout while the main screen is still resumed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the rows take their device heights
public class NavigationDrawerTest {

	@Test
	public void logsOut() throws Exception {
		AppStart.runLoggedIn(1000, NavigationDrawerTest::confirmsLogout);
	}

	/** Opens the main screen's navigation menu with its icon, scrolled to its end */
	static RootContainerActivity openMenu() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootContainerActivity.class)
				.putExtra("com.lannelor.root.fragment", QuotesFragment.class).putExtra("open_in_root", true);
		RootContainerActivity activity = Robolectric.buildActivity(RootContainerActivity.class, intent).setup().visible().get();
		activity.findViewById(R.id.nav_icon).performClick();
		RecyclerView menu = activity.findViewById(R.id.nav_menu_recycler_view);
		menu.scrollToPosition(menu.getAdapter().getItemCount() - 1);
		return activity;
	}

	private static void confirmsLogout() throws Exception {
		RootContainerActivity activity = openMenu();
		AppStart.waitUntil(() -> activity.findViewById(R.id.logout_btn) != null, "logout button");
		activity.findViewById(R.id.logout_btn).performClick();
		AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null, "logout confirmation");
		Dialog confirmation = ShadowDialog.getLatestDialog();
		assertTrue(confirmation.isShowing());
		assertEquals(activity.getString(R.string.LOGOUT), ((TextView) confirmation.findViewById(android.R.id.button1)).getText().toString());
		confirmation.findViewById(android.R.id.button1).performClick();
		AppStart.waitUntil(() -> !Control.instance().isLoggedIn(), "logout");
		Intent next = AppStart.nextStarted(activity);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
