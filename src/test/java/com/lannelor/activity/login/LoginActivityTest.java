package com.lannelor.activity.login;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The login screen opens with its user name, password and login button.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void opens() throws Exception {
		Activity activity = Robolectric.buildActivity(LoginActivity.class, AppStart.run()).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.edit_username));
		assertNotNull(activity.findViewById(R.id.edit_password));
		assertNotNull(activity.findViewById(R.id.loginButton));
	}
}
