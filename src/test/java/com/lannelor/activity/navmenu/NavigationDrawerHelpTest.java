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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The navigation menu's Help section lists the help links of the private label info ("W") of this white-labeled
 * build; tapping one opens its page in the app's web view. (A class of its own: one program start a JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerHelpTest {

	@Test
	public void opensHelpLink() throws Exception {
		AppStart.runLoggedIn(1000, () -> {
			RootContainerActivity activity = NavigationDrawerTest.openMenu();
			RecyclerView menu = activity.findViewById(R.id.nav_menu_recycler_view);
			tap(menu, activity.getString(R.string.HELP));
			tap(menu, "Help Center");
			Intent next = AppStart.nextStarted(activity);
			Activity page = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().visible().get();
			AppStart.waitUntil(() -> FaqWebAppSignOnTest.loadedUrl(page) != null, "help page");
			assertEquals("https://localhost:8080/portal/help", FaqWebAppSignOnTest.loadedUrl(page));
		});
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
