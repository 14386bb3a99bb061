/*
 * Builds the intro banner inside a LinearLayout holding TextViews with the title, description and
 * close ids, with the conditions intro flag put in Config. One test taps the shown banner and
 * checks that the conditions action ran and the OCA one did not. The other hides the banner from a
 * background thread and checks that the view changes only after the main looper runs its queue.
 */
package com.lannelor.shared.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.persistent.Config;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The intro banner of the order entry: tapped, it takes the user to the feature it introduces; hidden from another
 * thread, it is hidden on the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderEntryIntroTest {

	@Test
	public void conditionsIntroTappedOpensTheConditions() {
		// The flag is put in Config before the wrapper is built, ahead of the
		// updateConditions(true) call.
		Config.INSTANCE.put("OE_COND_ORDERS_INTRO", true);
		LinearLayout container = new LinearLayout(RuntimeEnvironment.getApplication());
		for (int id : new int[] {R.id.tvTitle, R.id.tvDesc, R.id.ivClose}) {
			TextView child = new TextView(RuntimeEnvironment.getApplication());
			child.setId(id);
			container.addView(child);
		}
		List<String> opened = new ArrayList<>();
		// Each action records its own name, so the list shows which one the tap ran.
		OrderEntryIntroWrapper intro = new OrderEntryIntroWrapper(container, () -> opened.add("conditions"), () -> opened.add("oca"), Boolean.FALSE);
		intro.updateConditions(true);
		assertEquals(View.VISIBLE, container.getVisibility());
		container.performClick();
		assertEquals(List.of("conditions"), opened);
	}

	@Test
	public void introGoneFromABackgroundThreadIsHiddenOnTheUiThread() throws Exception {
		Config.INSTANCE.put("OE_COND_ORDERS_INTRO", true);
		LinearLayout container = new LinearLayout(RuntimeEnvironment.getApplication());
		for (int id : new int[] {R.id.tvTitle, R.id.tvDesc, R.id.ivClose}) {
			TextView child = new TextView(RuntimeEnvironment.getApplication());
			child.setId(id);
			container.addView(child);
		}
		OrderEntryIntroWrapper intro = new OrderEntryIntroWrapper(container, () -> {}, () -> {}, Boolean.FALSE);
		intro.updateConditions(true);
		Thread background = new Thread(() -> intro.updateConditions(false));
		background.start();
		// Joining makes the hide call finish before the check, so the visibility seen cannot
		// depend on thread timing.
		background.join();
		assertEquals(View.VISIBLE, container.getVisibility()); // untouched off the UI thread
		// Running the main looper's queued tasks applies the hide that the background call posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, container.getVisibility());
	}
}
