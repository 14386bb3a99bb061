package com.lannelor.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.navmenu.NavMenuBlankActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.app.MiscUrlsProcessor;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.MiscUrlStorage;

import java.nio.file.Path;

import control.Control;

import stubserver.TradeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The login form, as a user runs it after the start, against the stand-in trading server: the app pointed at it as
 * the login options point it (the custom farm, whose change fetches the farm's misc URLs; NS secure connect, which the
 * stand-in can't speak, off), SSL off on the form, user and password typed, the login button tapped. One
 * start a JVM (a second start restarts the process), so the wrong password and the right one are one user's tries.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void wrongPasswordShowsTheErrorRightOneOpensTheMainScreen() throws Exception {
		Intent start = AppStart.run();
		TradeServer server = new TradeServer(Path.of(TradeServer.DEFAULT_DATA), 1000);
		try {
			Config.INSTANCE.farm("iserver@localhost:" + server.start(0));
			Config.INSTANCE.useSecureConnect(false);
			MiscUrlsProcessor.requestMiscUrls(null, true, null);
			AppStart.waitUntil(MiscUrlStorage::isLongNamesSupported, "misc URLs of the farm");
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().visible().get();
			// the SSL switch, offered for a farm that takes plain TCP, starts off there
			CompoundButton ssl = login.findViewById(R.id.useSslSwitch);
			assertTrue(ssl.isShown() && !ssl.isChecked());

			logIn(login, "demo1@example.com", "wrong-pass");
			AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LoginErrorBottomSheetDialog
					&& ShadowDialog.getLatestDialog().isShowing(), "login error");
			ShadowDialog.getLatestDialog().dismiss();
			// the screen ignores a login tap, and the client a connection, within a second of the last one
			AppStart.waitUntil(() -> !login.blocked() && System.currentTimeMillis() - Client.instance().lastLoginTime() >= 1000,
					"login screen taking taps");

			logIn(login, "demo1@example.com", "demo-pass-1");
			Intent blank = AppStart.nextStarted(login);
			assertEquals(NavMenuBlankActivity.class.getName(), blank.getComponent().getClassName());
			Activity menu = Robolectric.buildActivity(NavMenuBlankActivity.class, blank).setup().visible().get();
			Intent main = AppStart.nextStarted(menu);
			assertEquals(RootContainerActivity.class.getName(), main.getComponent().getClassName());
			RootContainerActivity root = Robolectric.buildActivity(RootContainerActivity.class, main).setup().visible().get();
			// the main screen shows the page the menu opens it with (the home page, once the server describes it)
			Object page = main.getSerializableExtra("com.lannelor.root.fragment");
			AppStart.waitUntil(() -> root.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) != null
					&& root.getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getClass().equals(page), "main page");
			assertTrue(Control.instance().isLoggedIn());
		} finally {
			server.stop();
		}
	}

	/** types the user name (through the field's filters) and the password, and taps the login button */
	private static void logIn(Activity login, String user, String password) {
		EditText userName = login.findViewById(R.id.edit_username);
		userName.setText(user);
		assertEquals(user, userName.getText().toString());
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}
}
