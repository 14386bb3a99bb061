/*
 * The test starts the app, builds the settings activity from the intent of the account menu's
 * "CONFIG" item, and follows the screen's NavController from the main settings list to the display
 * settings. The main looper is idled after setup and again after the click, so that each
 * destination check reads a settled state. The display row is found by matching its title against
 * SettingScreen.DISPLAY's caption.
 */
package com.lannelor.activity.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.navmenu.accountmenu.AccountMenuItemProvider;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.config.SettingScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen opens from the intent the account menu's settings item holds and shows the main settings list;
 * tapping the display row there, as the user does, navigates to the display settings, whose theme choice is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void opensDisplaySettings() throws Exception {
		// AppStart.run() comes before the menu items are built and before the activity is created.
		AppStart.run();
		Intent intent = AccountMenuItemProvider.INSTANCE.buildMenuItems(RuntimeEnvironment.getApplication()).get("CONFIG").intent();
		Activity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().visible().get();
		// Runs the tasks posted to the main looper during setup, so the destination read below has
		// settled.
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());
		NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
		assertEquals(R.id.main_settings, nav.getCurrentDestination().getId());

		RecyclerView list = activity.findViewById(R.id.settings);
		assertNotNull(list);
		View row = null;
		// A RecyclerView's children are only its attached rows, so a display row scrolled off
		// screen would not be found.
		for (int i = 0; i < list.getChildCount(); i++) {
			RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
			// If more than one row carries the caption, the last match wins.
			if (holder instanceof BaseMainSettingNormalViewHolder
					&& SettingScreen.DISPLAY.captionForScreen().equals(((BaseMainSettingNormalViewHolder) holder).getM_title().getText().toString())) {
				row = holder.itemView;
			}
		}
		assertNotNull("no display row in the settings list", row);
		// performClick returns true only when a click listener is attached, so this also checks
		// that the row reacts to taps.
		assertTrue(row.performClick());
		// Lets the navigation posted by the click run before the new destination is read.
		ShadowLooper.idleMainLooper();

		assertEquals(R.id.display_settings, nav.getCurrentDestination().getId());
		// The destination fragments live in the nav host's child fragment manager, and its primary
		// navigation fragment is the one on screen.
		Fragment shown = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
				.getChildFragmentManager().getPrimaryNavigationFragment();
		assertTrue(shown instanceof DisplaySettingFragment);
		View theme = shown.requireView().findViewById(R.id.app_theme_container);
		assertNotNull(theme);
		// isShown is true only if the view and all of its ancestors are visible and attached to a
		// window.
		assertTrue(theme.isShown());
	}
}
