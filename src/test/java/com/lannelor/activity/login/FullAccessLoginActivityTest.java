package com.lannelor.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.config.SettingsActivity;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.navmenu.NavMenuBlankActivity;
import com.lannelor.activity.navmenu.accountmenu.AccountMenuItemProvider;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.config.SettingScreen;
import com.lannelor.shared.i18n.L;

import control.Control;

import java.nio.file.Path;

import lang.CL;

import stubserver.TradeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A user whose account allows read-only access has express login on; when the stand-in restarts, the app logs in
 * again with the read-only key and goes back to the main screen. The security settings then ask for full access: the
 * password switches the session to full access and opens them; the next time a wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class FullAccessLoginActivityTest {

	@Test
	public void readOnlyThenFullAccess() throws Exception {
		Intent start = AppStart.run();
		TradeServer server = new TradeServer(Path.of(TradeServer.DEFAULT_DATA), 1000);
		try {
			int port = server.start(0);
			LoginScreen.useStandIn(port);
			Activity login = LoginScreen.open(LoginActivity.class, start);
			LoginScreen.logIn(login, "demo4@example.com", "demo-pass-4");
			ActivityController<RootContainerActivity> main = Robolectric.buildActivity(RootContainerActivity.class,
					LoginScreen.next(LoginScreen.open(NavMenuBlankActivity.class, LoginScreen.next(login)))).setup().visible();
			// the reconnect security intro, once after the login
			LoginScreen.tap(LoginScreen.dialogWith(android.R.id.button1).getWindow().getDecorView(), L.getString(R.string.OK));

			// express login is on for a new user whose account allows it, once the app has its read-only key
			ActivityController<SettingsActivity> settings = openSettings(main);
			tapSecurity(settings.get());
			TwoStatePreference expressLogin = ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
					.findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment())
					.findPreference("EXPRESS_LOGIN");
			AppStart.waitUntil(expressLogin::isChecked, "express login on");
			assertTrue(expressLogin.isChecked());
			AppStart.waitUntil(() -> Client.instance().loadAllAvailableTokens().pernament() != null, "read-only key");

			settings = readOnlyAgain(server, port, main, settings);
			ActivityController<FullAccessLoginActivity> fullAccess = fullAccess(settings);
			assertEquals("demo4@example.com", ((EditText) fullAccess.get().findViewById(R.id.edit_username)).getText().toString());
			assertFalse(fullAccess.get().findViewById(R.id.edit_username).isEnabled());
			LoginScreen.logIn(fullAccess.get(), "demo4@example.com", "demo-pass-4");
			NavController nav = Navigation.findNavController(settings.get(), R.id.nav_host_fragment);
			LoginScreen.waitFor(() -> nav.getCurrentDestination().getId() == R.id.security_settings && fullAccess.get().isFinishing(),
					"security settings");
			assertFalse(Client.instance().isReadOnlyPaidUser());
			fullAccess.pause().stop().destroy();
			settings.resume();

			settings = readOnlyAgain(server, port, main, settings);
			ActivityController<FullAccessLoginActivity> refused = fullAccess(settings);
			LoginScreen.logIn(refused.get(), "demo4@example.com", "wrong-pass");
			Activity loginAgain = LoginScreen.open(LoginActivity.class, LoginScreen.next(refused.get()));
			LoginScreen.waitFor(() -> LoginScreen.dialogTexts().stream().anyMatch(t -> t.startsWith(CL.get(CL.INVALID_USR_OR_PWD))),
					"refusal");
			assertFalse(Control.instance().isLoggedIn());
			assertTrue(loginAgain.findViewById(R.id.loginButton).isShown());
		} finally {
			server.stop();
		}
	}

	/**
	 * Restarts the stand-in; once the app is back in read-only, it closes the settings for the main screen; opens them
	 * again and taps security, which asks for full access
	 */
	private static ActivityController<SettingsActivity> readOnlyAgain(TradeServer server, int port,
			ActivityController<RootContainerActivity> main, ActivityController<SettingsActivity> settings) throws Exception {
		server.stop();
		server.start(port);
		LoginScreen.waitFor(() -> Client.instance().isReadOnlyPaidUser() && settings.get().isFinishing(), "read-only login");
		settings.pause().stop().destroy();
		main.restart().resume();
		LoginScreen.waitFor(() -> LoginScreen.dialogTexts().contains(L.getString(R.string.RW_RO_MSG)), "read-only notice");
		ActivityController<SettingsActivity> again = openSettings(main);
		tapSecurity(again.get());
		return again;
	}

	/** The full access login that the settings start, over them */
	private static ActivityController<FullAccessLoginActivity> fullAccess(ActivityController<SettingsActivity> settings)
			throws InterruptedException {
		Intent intent = LoginScreen.next(settings.get());
		settings.pause();
		return Robolectric.buildActivity(FullAccessLoginActivity.class, intent).setup().visible();
	}

	/** Opens the settings from the account menu, over the main screen */
	private static ActivityController<SettingsActivity> openSettings(ActivityController<RootContainerActivity> main) {
		main.pause().stop();
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
				AccountMenuItemProvider.INSTANCE.buildMenuItems(RuntimeEnvironment.getApplication()).get("CONFIG").intent())
				.setup().visible();
		ShadowLooper.idleMainLooper();
		return settings;
	}

	/** Scrolls the settings list to its end and taps the security row */
	private static void tapSecurity(Activity settings) {
		RecyclerView list = settings.findViewById(R.id.settings);
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		ShadowLooper.idleMainLooper();
		LoginScreen.tap(list, SettingScreen.SECURITY.captionForScreen());
	}
}
