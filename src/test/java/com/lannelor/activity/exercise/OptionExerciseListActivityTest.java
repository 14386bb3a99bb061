package com.lannelor.activity.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.PlacedOrders;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.table.BaseTableModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A market order for one NRTH call of the stand-in trading server's option chain (the first expiry, the strike at
 * the money) fills, and the option exercise list, opened from the intent the navigation menu builds for it, holds
 * the option position of the "OE" portfolio as its row. (Its cells are web-app columns, which need the column
 * descriptors of the login's download.) The row tapped opens its actions, headed by the option's description.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionExerciseListActivityTest {

	@Test
	public void listsBoughtOption() throws Exception {
		AppStart.runLoggedIn(1000, OptionExerciseListActivityTest::listsOption);
	}

	private static void listsOption() throws Exception {
		// the end of the login resets the portfolios that a screen opened before it subscribed to
		AppStart.waitUntil(() -> Client.instance().loginSubscription().finishLoginStatePassed(), "login finished");
		assertEquals("Filled", PlacedOrders.submit("710001010@CBOE", 1.0, null).orderStatus());

		OptionExerciseListActivity activity = AppStart.fromMenu("OPTION_EXERCISE", OptionExerciseListActivity.class);
		View list = activity.findViewById(R.id.option_exercise_list);
		BaseTableModel rows = activity.fragment().adapter().tableModel();
		AppStart.waitUntil(() -> list.getVisibility() == View.VISIBLE && rows.rows().size() == 1
				&& ((android.view.ViewGroup) list).getChildCount() > 0, "a row in the exercise list");
		assertEquals(710001010, ((OptionExerciseListRow) rows.rows().get(0)).position().conid());

		// the row tapped opens its actions, headed by the option's description
		((android.view.ViewGroup) list).getChildAt(0).performClick();
		AppStart.waitUntil(() -> activity.fragment().getChildFragmentManager().findFragmentByTag(
				OptionExerciseActionsBottomSheetFragment.OPTION_EXERCISE_ACTIONS_BOTTOM_SHEET_TAG) != null, "the row's actions");
		View sheet = activity.fragment().getChildFragmentManager().findFragmentByTag(
				OptionExerciseActionsBottomSheetFragment.OPTION_EXERCISE_ACTIONS_BOTTOM_SHEET_TAG).getView();
		AppStart.waitUntil(() -> AppStart.shows(sheet, "Exercise option"), "the exercise action");
		String description = ((TextView) sheet.findViewById(R.id.oea_contract_description)).getText().toString();
		assertTrue(description, description.matches("NRTH [A-Z]{3}\\d\\d'\\d\\d [\\d.]+ Call"));
	}
}
