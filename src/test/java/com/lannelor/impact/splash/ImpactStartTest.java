package com.lannelor.impact.splash;

import static com.lannelor.activity.launcher.AppStart.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.login.LoginScreen;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.navmenu.NavMenuBlankActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.impact.login.ImpactLoginActivity;

import control.AllowedFeatures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.TradeServer;

/**
 * With the Impact build's feature on, the start goes from the launcher through the Impact splash
 * to the Impact login screen; after a login there with a plain user name, to the stand-in server, the main screen
 * opens with its page and its bottom navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactStartTest {

	@Before
	public void impactBuild() {
		ImpactStart.impactBuild();
	}

	@Test
	public void launcherReachesImpactMainScreen() throws Exception {
		assertTrue(AllowedFeatures.impactBuild());
		Intent login = ImpactStart.run();
		assertEquals(ImpactLoginActivity.class.getName(), login.getComponent().getClassName());
		TradeServer server = AppStart.startServer(1000);
		try {
			Activity form = Robolectric.buildActivity(ImpactLoginActivity.class, login).setup().visible().get();
			shadowOf(Looper.getMainLooper()).idle();
			View user = form.findViewById(R.id.edit_username), password = form.findViewById(R.id.edit_password);
			assertTrue("user name field", user instanceof EditText && user.isShown());
			assertTrue("password field", password instanceof EditText && password.isShown());
			// a plain name: the Impact form refuses e-mail names (ImpactLoginActLogic.isUsernameValid)
			LoginScreen.logIn(form, "trader5", "trader-pass-5");

			Intent blank = nextStarted(form);
			assertEquals(NavMenuBlankActivity.class.getName(), blank.getComponent().getClassName());
			Intent main = nextStarted(Robolectric.buildActivity(NavMenuBlankActivity.class, blank).setup().get());
			assertEquals(RootContainerActivity.class.getName(), main.getComponent().getClassName());
			RootContainerActivity root = Robolectric.buildActivity(RootContainerActivity.class, main).setup().visible().get();
			// the main screen shows the page the menu opens it with (the home page, once the server describes it)
			Object page = main.getSerializableExtra("com.lannelor.root.fragment");
			AppStart.waitUntil(() -> root.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) != null
					&& root.getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getClass().equals(page), "main page");
			BottomNavigationView navigation = root.findViewById(R.id.bottomNavigation);
			assertTrue("bottom navigation", navigation.isShown() && navigation.getMenu().size() > 0);
		} finally {
			server.stop();
		}
	}
}
