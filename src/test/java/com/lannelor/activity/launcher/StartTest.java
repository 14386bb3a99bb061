/*
 * Each screen is built from the intent its predecessor started, and AppStart.nextStarted waits for
 * that intent, so the test follows the same chain of intents a device would, failing at whichever
 * step starts nothing or the wrong class.
 */
package com.lannelor.activity.launcher;

import static com.lannelor.activity.launcher.AppStart.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lannelor.activity.image.StartupActivity;
import com.lannelor.activity.login.LoginActivity;
import com.lannelor.handydsa.LoginSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.persistent.Config;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the manifest's launcher goes on through the startup screen to the login screen,
 * which shows its form.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void keepVm() {
		// TwsUncaughtExceptionHandler, installed by TwsApp, would end the VM on a background crash
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void launcherReachesLoginForm() throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		// TwsApp.throwable() holds an error caught while the application started; checking it
		// first puts a failure at the app's start rather than at a later screen.
		assertNull("TwsApp start error", TwsApp.instance().throwable());
		// the welcome screen was passed on an earlier start, so this start goes on to the login
		Config.INSTANCE.welcomeSecreen(true);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		// A non-null continue button shows that setup() inflated the launcher's own layout.
		assertNotNull(launcher.findViewById(R.id.continueButton));

		// nextStarted idles the main looper in 100 ms steps with 20 ms sleeps, for about 30 s,
		// then fails the test.
		Intent splash = nextStarted(launcher);
		assertEquals(StartupActivity.class.getName(), splash.getComponent().getClassName());
		Activity startup = Robolectric.buildActivity(StartupActivity.class, splash).setup().get();

		Intent login = nextStarted(startup);
		// The start asks LoginSubscription for the login class, so this start must resolve that
		// choice to LoginActivity itself.
		assertEquals(LoginSubscription.loginActivityClass().getName(), login.getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		Activity form = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		// Idling runs the main looper's posted tasks, so the fields' visibility below is read
		// after them.
		shadowOf(Looper.getMainLooper()).idle();
		View user = form.findViewById(R.id.edit_username), password = form.findViewById(R.id.edit_password);
		// instanceof also fails on a null view, so a missing field fails with the message instead
		// of throwing.
		assertTrue("user name field", user instanceof EditText && user.isShown());
		assertTrue("password field", password instanceof EditText && password.isShown());
	}

}
