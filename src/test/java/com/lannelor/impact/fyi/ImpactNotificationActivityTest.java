package com.lannelor.impact.fyi;

import static com.lannelor.activity.launcher.AppStart.nextStarted;
import static com.lannelor.activity.launcher.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.connection.connect.UserType;
import com.lannelor.activity.fyi.NotificationActivityTest;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.navmenu.NavMenuBlankActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.impact.login.ImpactLoginActivity;
import com.lannelor.shared.interfaces.SharedFactory;

import java.util.List;

import login.UserCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.TradeServer;

/**
 * In the Impact build, the user logged in taps the main screen's notification bell: the notification center opens and
 * lists the stand-in's notifications (stubs/data/fyi.json), each summary with room on screen to be read.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactNotificationActivityTest {

	@Test
	public void listsFyis() throws Exception {
		// The intent started after the splash is the one that opens the login form.
		Intent login = ImpactStart.run();
		TradeServer server = AppStart.startServer(100_000);
		try {
			// The form is set up before logging in so that, once logged in, it is the activity
			// that starts the next screen read by nextStarted(form).
			Activity form = Robolectric.buildActivity(ImpactLoginActivity.class, login).setup().visible().get();
			// Logs in through the client directly instead of typing into the form's fields.
			SharedFactory.getClient().login(new UserCredentials("demo1@example.com", "demo-pass-1"), UserType.PROD_USER);
			// The blank nav-menu screen is only set up, not made visible; the intent it starts
			// opens the main screen.
			Intent main = nextStarted(Robolectric.buildActivity(NavMenuBlankActivity.class, nextStarted(form)).setup().get());
			Activity root = Robolectric.buildActivity(RootContainerActivity.class, main).setup().visible().get();
			// The bell appears asynchronously, and isShown also requires its parents to be
			// visible.
			waitUntil(() -> root.findViewById(R.id.fyi_icon) != null && root.findViewById(R.id.fyi_icon).isShown(), "notification bell");
			root.findViewById(R.id.fyi_icon).performClick();
			Intent center = nextStarted(root);
			assertEquals(ImpactNotificationActivity.class.getName(), center.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(ImpactNotificationActivity.class, center).setup().visible().get();
			// Waits until exactly three summaries are listed; the next line then checks their text
			// and order.
			waitUntil(() -> NotificationActivityTest.summaries(screen.getWindow().getDecorView()).size() == 3, "the FYI list");
			assertEquals(List.of("Welcome: fill notices are on", "BLUW moved 6.2% today", "KITE declares a quarterly dividend of 0.42 USD"),
					NotificationActivityTest.summaries(screen.getWindow().getDecorView()));
		} finally {
			// Stops the server even when an assertion or wait fails.
			server.stop();
		}
	}
}
