package com.lannelor.impact.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lannelor.activity.launcher.LauncherActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.login.ImpactLoginActivity;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.persistent.Config;

import control.AllowedFeatures;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With the Impact build's feature on, the start goes from the launcher through the Impact splash
 * to the Impact login screen, which shows its form.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactStartTest {

	@Before
	public void impactBuild() {
		// TwsUncaughtExceptionHandler, installed by TwsApp, would end the VM on a background crash
		Thread.setDefaultUncaughtExceptionHandler(null);
		Config.INSTANCE.devBuild(true);
		ADeviceInfo.buildIdMightChanged();
		Config.INSTANCE.impactBuildSimulation(true);
		// the welcome screen was passed on an earlier start
		Config.INSTANCE.welcomeSecreen(true);
	}

	@Test
	public void launcherReachesImpactLogin() throws InterruptedException {
		assertTrue(AllowedFeatures.impactBuild());
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();

		Intent splash = nextStarted(launcher);
		assertEquals(ImpactSplashActivity.class.getName(), splash.getComponent().getClassName());
		Activity startup = Robolectric.buildActivity(ImpactSplashActivity.class, splash).setup().get();

		Intent login = nextStarted(startup);
		assertEquals(ImpactLoginActivity.class.getName(), login.getComponent().getClassName());
		Activity form = Robolectric.buildActivity(ImpactLoginActivity.class, login).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View user = form.findViewById(R.id.edit_username), password = form.findViewById(R.id.edit_password);
		assertTrue("user name field", user instanceof EditText && user.isShown());
		assertTrue("password field", password instanceof EditText && password.isShown());
	}

	/** Runs the main looper, and gives the worker thread time, until the activity starts the next one */
	private static Intent nextStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(20);
		}
		fail(activity.getClass().getSimpleName() + " started no activity");
		return null;
	}
}
