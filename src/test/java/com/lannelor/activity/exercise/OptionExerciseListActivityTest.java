package com.lannelor.activity.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.navmenu.MenuItemsProvider;
import com.lannelor.handydsa.R;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import stubserver.TradeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The option exercise list opens from the intent the navigation menu builds for it, once the user is logged in to the
 * stand-in trading server, subscribes to the "OE" portfolio and, as the account holds no options, shows its empty
 * state, with the text for the selected filter, in place of the list.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionExerciseListActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.run();
		TradeServer server = new TradeServer(Path.of(TradeServer.DEFAULT_DATA), 1000);
		try {
			AppStart.logIn(server.start(0));
			opensScreen();
		} finally {
			server.stop();
		}
	}

	private static void opensScreen() throws Exception {
		Intent intent = MenuItemsProvider.INSTANCE.buildMenuItems(RuntimeEnvironment.getApplication()).get("OPTION_EXERCISE").intent();
		assertEquals(OptionExerciseListActivity.class.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(OptionExerciseListActivity.class, intent).setup().visible().get();
		View empty = activity.findViewById(R.id.emptyStateContainer);
		for (int i = 0; i < 100 && empty.getVisibility() != View.VISIBLE; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		if (empty.getVisibility() != View.VISIBLE) fail("the option exercise list shows no empty state");
		assertEquals(View.GONE, activity.findViewById(R.id.option_exercise_list).getVisibility());
		assertFalse(((TextView) activity.findViewById(R.id.tvEmptyState)).getText().toString().isEmpty());
	}
}
