package com.lannelor.impact.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;

import com.lannelor.activity.launcher.LauncherActivity;
import com.lannelor.activity.login.LoginScreen;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.navmenu.NavMenuBlankActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.impact.splash.ImpactSplashActivity;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Path;

import signin.SignInServer;

import stubserver.TradeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The partner bank login (the login options' build simulations that allow it): the login screen shows its carousel and
 * form; Log In starts an authorization at the sign-in stand-in and, as the partner app is on the device, the help screen
 * opens it; the partner app signs its customer in and hands the app its return link, with which the app finishes the
 * DH sign-in and logs in to the trading stand-in with the session key, up to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HsbcLoginActivityTest {

	@Test
	public void partnerSignInToMainScreen() throws Exception {
		ImpactStart.impactBuild();
		Config.INSTANCE.globalTraderSimulation(true);
		Config.INSTANCE.hsbcBuildSimulation(true);
		installPartnerApp();
		Intent start = ImpactStart.run();
		SignInServer signIn = new SignInServer(Path.of(SignInServer.DEFAULT_DATA));
		TradeServer server = new TradeServer(Path.of(TradeServer.DEFAULT_DATA), 1000);
		try {
			server.setting("misc.ibroker_auth", "http://localhost:" + signIn.start(0) + "/auth/api/v1");
			LoginScreen.useStandIn(server.start(0));
			Activity login = LoginScreen.open(HsbcLoginActivity.class, start);
			assertTrue(login.findViewById(R.id.view_pager).getHeight() > 0);
			assertTrue(login.findViewById(R.id.loginButton).getGlobalVisibleRect(new Rect()));

			login.findViewById(R.id.loginButton).performClick();
			Activity help = LoginScreen.open(ImpactLoginHelpActivity.class, LoginScreen.next(login));
			LoginScreen.tap(help.getWindow().getDecorView(), L.getString(R.string.HSBC_LOGIN_HELP_OPENAPP_BUTTON));
			Intent returnLink = partnerSignsIn(LoginScreen.next(help).getData(), "7001");

			ComponentName receiver = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(returnLink, 0)
					.activityInfo.getComponentName();
			assertEquals(LauncherActivity.class.getName(), receiver.getClassName());
			Activity launcher = LoginScreen.open(LauncherActivity.class, returnLink.setComponent(receiver));
			Activity splash = LoginScreen.open(ImpactSplashActivity.class, LoginScreen.next(launcher));
			Activity signedIn = LoginScreen.open(HsbcLoginActivity.class, LoginScreen.next(splash));
			Activity main = LoginScreen.open(NavMenuBlankActivity.class, LoginScreen.next(signedIn));
			assertEquals(RootContainerActivity.class.getName(), LoginScreen.next(main).getComponent().getClassName());
		} finally {
			server.stop();
			signIn.stop();
		}
	}

	/** The partner bank app on the device: launchable, and opening the sign-in service's links */
	private static void installPartnerApp() {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName partner = new ComponentName("ae.hsbc.hsbcuae", "ae.hsbc.hsbcuae.Main");
		packages.addActivityIfNotPresent(partner);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(partner, launcher);
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("http");
		links.addDataAuthority("localhost", null);
		packages.addIntentFilterForActivity(partner, links);
	}

	/** What the partner app does with the authorization link: signs its customer in and hands back the return link */
	private static Intent partnerSignsIn(Uri authorization, String customer) throws Exception {
		HttpURLConnection c = (HttpURLConnection) URI.create(authorization + "&customer=" + customer).toURL().openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location")))
				.addCategory(Intent.CATEGORY_BROWSABLE);
	}
}
