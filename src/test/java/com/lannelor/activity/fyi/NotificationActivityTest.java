/*
 * Inside AppStart.runLoggedIn, the test builds the root activity with QuotesFragment as its
 * fragment. It waits until the notifications icon's drawable carries the bulletin layer, then taps
 * the icon. Robolectric records the NotificationActivity intent without launching it, so the test
 * builds that activity from the recorded intent. It then checks the HTML handed to the bulletin
 * web view. After tab 0 is selected, it checks the FYI summaries collected by a recursive walk of
 * the view tree.
 */
package com.lannelor.activity.fyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.quotes.QuotesFragment;
import com.lannelor.handydsa.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A user logged in to the stand-in taps the main screen's notifications button: the screen opens on the stand-in's
 * unread bulletin, and its FYI tab lists the stand-in's notifications (stubs/data/fyi.json).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

	@Test
	public void showsBulletinAndFyis() throws Exception {
		AppStart.runLoggedIn(100_000, () -> {
			Intent main = new Intent(RuntimeEnvironment.getApplication(), RootContainerActivity.class)
					.putExtra("com.lannelor.root.fragment", QuotesFragment.class).putExtra("open_in_root", true);
			Activity from = Robolectric.buildActivity(RootContainerActivity.class, main).setup().visible().get();
			ImageView button = from.findViewById(R.id.fyi_icon);
			// Until the mark appears, the drawable may be of another type, so the instanceof test
			// guards the cast.
			AppStart.waitUntil(() -> button.getDrawable() instanceof LayerDrawable
					&& ((LayerDrawable) button.getDrawable()).findDrawableByLayerId(R.id.bulletinTriangle) != null, "bulletin mark on the button");
			button.performClick();
			// getNextStartedActivity returns the intent started by the click and removes it from
			// the shadow's queue.
			Activity screen = Robolectric.buildActivity(NotificationActivity.class, shadowOf(from).getNextStartedActivity())
					.setup().visible().get();
			WebView bulletin = screen.findViewById(R.id.bulletin_web_view);
			// The value stays null until the web view's loadDataWithBaseURL has been called.
			AppStart.waitUntil(() -> shadowOf(bulletin).getLastLoadDataWithBaseURL() != null, "bulletin");
			assertTrue(shadowOf(bulletin).getLastLoadDataWithBaseURL().data.contains("Trading in the demo accounts is simulated"));

			((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(0).select();
			// Waits for exactly 3 because summaries skips rows that are not yet laid out with a
			// width.
			AppStart.waitUntil(() -> summaries(screen.getWindow().getDecorView()).size() == 3, "FYI list");
			// The order is that of the depth-first walk, which follows the order of views in the
			// layout.
			assertEquals(List.of("Welcome: fill notices are on", "BLUW moved 6.2% today", "KITE declares a quarterly dividend of 0.42 USD"),
					summaries(screen.getWindow().getDecorView()));
		});
	}

	/** The FYI summaries shown under the view, each with a width to be read in */
	public static List<String> summaries(View v) {
		List<String> texts = new ArrayList<>();
		// The visibility and width checks drop hidden or unmeasured views. The cast assumes every
		// view with the fyi_summary id is a TextView.
		if (v.getId() == R.id.fyi_summary && v.isShown() && v.getWidth() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		// A parent is added before its children, and children are taken in index order, so the
		// result follows on-screen order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts.addAll(summaries(((ViewGroup) v).getChildAt(i)));
		}
		return texts;
	}
}
