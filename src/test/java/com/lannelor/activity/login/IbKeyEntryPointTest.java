/*
 * Builds the login screen from a fresh start and checks that, with no key activated, the register
 * button shows and authenticate is hidden. Tapping register must start the key's enable-user
 * screen with streamline mode off, and that screen, once built, must stay open under its own
 * title.
 */
package com.lannelor.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lannelor.activity.ibkey.enableuser.IbKeyEnableUserActivity;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The login screen's key entry point: with no key activated it offers the registration, which opens the key's
 * enable-user screen.
 */
@RunWith(RobolectricTestRunner.class)
public class IbKeyEntryPointTest {

	@Test
	public void registerOpensKeyLanding() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class, AppStart.run()).setup().visible().get();
		// Runs the work that setup posted, so the shown state of the buttons is settled before the
		// checks.
		ShadowLooper.idleMainLooper();
		View register = login.findViewById(R.id.registerButton);
		assertNotNull("key entry point's register button", register);
		assertTrue("register button shown", register.isShown());
		assertFalse("authenticate hidden while no key is activated", login.findViewById(R.id.authenticateButton).isShown());

		// Drains any start that setup queued, so the read after the click returns only the click's
		// intent.
		shadowOf(login).getNextStartedActivity(); // whatever the start left over
		assertTrue(register.performClick());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertNotNull("the entry point started no activity", next);
		assertEquals(IbKeyEnableUserActivity.class.getName(), next.getComponent().getClassName());
		// The default is true, so this passes only if the extra is present and set to false.
		assertFalse(next.getBooleanExtra(IbKeyEnableUserActivity.STREAMLINE_MODE, true));

		Activity landing = Robolectric.buildActivity(IbKeyEnableUserActivity.class, next).setup().visible().get();
		// Lets any finish that creation posts take effect before the isFinishing check below.
		ShadowLooper.idleMainLooper();
		assertFalse("key landing screen closed itself", landing.isFinishing());
		assertEquals(landing.getString(R.string.IBKEY_ENABLE_USER), landing.getTitle().toString());
	}
}
