package com.lannelor.activity.navmenu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.config.LoginOptionsActivity;
import com.lannelor.activity.debug.DebugActivity;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.persistent.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * In a development build, the user turns Debug keys on in the login options and logs in: the navigation menu offers
 * Debug, which opens the debug screen. (A class of its own: one program start a JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerDebugTest {

	@Test
	public void debugKeysOfferTheDebugScreen() throws Exception {
		AppStart.run();
		Config.INSTANCE.buildVer("100.b-9999"); // a development build's id
		BaseTwsPlatform.buildIdMightChanged();
		FragmentActivity options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().visible().get();
		PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) options.getSupportFragmentManager().getFragments().get(0);
		prefs.scrollToPreference("DEBUG_KEYS");
		NavigationDrawerHelpTest.tap(prefs.getListView(), options.getString(R.string.DEBUG_KEYS));
		options.finish();
		AppStart.loggedIn(1000, () -> {
			RootContainerActivity activity = NavigationDrawerTest.openMenu();
			RecyclerView menu = activity.findViewById(R.id.nav_menu_recycler_view);
			// the account menu lists Debug among its items below the account's summary: the user scrolls to it
			for (int at = 0; at < menu.getAdapter().getItemCount() && !AppStart.shows(menu, "Debug"); at++) {
				menu.scrollToPosition(at);
				ShadowLooper.idleMainLooper();
			}
			NavigationDrawerHelpTest.tap(menu, "Debug");
			Intent next = AppStart.nextStarted(activity);
			assertEquals(DebugActivity.class.getName(), next.getComponent().getClassName());
		});
	}
}
