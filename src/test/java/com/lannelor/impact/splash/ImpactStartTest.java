package com.lannelor.impact.splash;

import static com.lannelor.activity.launcher.AppStart.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lannelor.activity.launcher.LauncherActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.impact.login.ImpactLoginActivity;

import control.AllowedFeatures;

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
		ImpactStart.impactBuild();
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
}
