package com.lannelor.activity.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.navmenu.MenuItemsProvider;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The option exercise list opens from the intent the navigation menu builds for it, once the user is logged in to the
 * stand-in trading server, subscribes to the "OE" portfolio and, as the account holds no options, shows its empty
 * state, with the text for the selected filter, in place of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionExerciseListActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.runLoggedIn(1000, OptionExerciseListActivityTest::opensScreen);
	}

	private static void opensScreen() throws Exception {
		Intent intent = MenuItemsProvider.INSTANCE.buildMenuItems(RuntimeEnvironment.getApplication()).get("OPTION_EXERCISE").intent();
		assertEquals(OptionExerciseListActivity.class.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(OptionExerciseListActivity.class, intent).setup().visible().get();
		View empty = activity.findViewById(R.id.emptyStateContainer);
		AppStart.waitUntil(() -> empty.getVisibility() == View.VISIBLE, "empty state of the option exercise list");
		assertEquals(View.GONE, activity.findViewById(R.id.option_exercise_list).getVisibility());
		assertFalse(((TextView) activity.findViewById(R.id.tvEmptyState)).getText().toString().isEmpty());
	}
}
