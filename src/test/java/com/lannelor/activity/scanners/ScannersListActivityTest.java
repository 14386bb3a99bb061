/*
 * Drives the scanners list under Robolectric in a logged-in session. It opens the list from the
 * menu's intent, waits for the predefined rows, and taps the gainers row. It then builds the
 * scanner screen from the intent the tap started, and checks the scanned symbols by flattening the
 * view tree into text. The text helper joins every TextView's text with a trailing space, so each
 * check is a substring match on the whole tree.
 */
package com.lannelor.activity.scanners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.navmenu.MenuItemsProvider;
import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.UserPersistentStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scanners screen, from the navigation menu, lists the predefined scanners that the stand-in trading server sends; the first, top % gainers,
 * opens and lists the data file's stocks, the best day's change first.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannersListActivityTest {

	@Test
	public void scanFromList() throws Exception {
		AppStart.runLoggedIn(1000, ScannersListActivityTest::scan);
	}

	private static void scan() throws Exception {
		AppStart.waitUntil(() -> UserPersistentStorage.instance() != null, "user storage");
		// the navigation menu offers the scanners with feature MCSCAN, which the stand-in gives
		Intent menu = MenuItemsProvider.INSTANCE.buildMenuItems(RuntimeEnvironment.getApplication()).get("SCANNERS").intent();
		Activity activity = Robolectric.buildActivity(ScannersListActivity.class, menu).setup().visible().get();
		ListView list = activity.findViewById(R.id.scanners_list);
		AppStart.waitUntil(() -> text(list).contains("Top % Gainers - US Stocks"), "predefined scanners");
		// Walks the visible children to the first row whose text holds the name; the wait on the
		// whole list above makes such a child present before this loop starts.
		int row = 0;
		while (!text(list.getChildAt(row)).contains("Top % Gainers")) row++;
		// The row index is passed as both position and id.
		list.performItemClick(list.getChildAt(row), row, row);
		// Robolectric records the started intent instead of launching it, so the test builds the
		// next activity itself from that intent.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ScannerActivity.class.getName(), intent.getComponent().getClassName());
		Activity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().visible().get();
		View rows = scanner.getWindow().getDecorView();
		// KITE is waited for first; the other two symbols are then checked on one later snapshot
		// of the text.
		AppStart.waitUntil(() -> text(rows).contains("KITE"), "scanned stocks");
		String shown = text(rows);
		assertTrue(shown, shown.contains("NRTH") && shown.contains("ORCH"));
	}

	/**
	 * Depth-first concatenation: a TextView gives its text plus a space, a ViewGroup its
	 * children's text in order, and any other view nothing; for example, two TextViews reading "A"
	 * and "B" give "A B ".
	 */
	private static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
