package com.lannelor.activity.ibkey.enableuser;

import static com.lannelor.activity.ibkey.KeyServerHost.await;
import static com.lannelor.activity.ibkey.KeyServerHost.awaitText;
import static com.lannelor.activity.ibkey.KeyServerHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.lannelor.activity.ibkey.KeyServerHost;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.login.LoginActivity;
import com.lannelor.handydsa.R;

import keyserver.KeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Activating the key as a new user does, against the stand-in key server: the login screen's register button, the
 * enable-user info, login (SRP), phone (the activation code goes to it by SMS, which the stand-in prints), and the
 * activation code with a new PIN; the key ends activated.
 */
@RunWith(RobolectricTestRunner.class)
public class IbKeyEnableUserActivityTest {

	@Test
	public void registerLogInPhoneCodeAndPinActivateTheKey() throws Exception {
		Intent start = AppStart.run();
		KeyServer server = KeyServerHost.start();
		try {
			Activity login = Robolectric.buildActivity(LoginActivity.class, start).setup().visible().get();
			ShadowLooper.idleMainLooper();
			shadowOf(login).getNextStartedActivity(); // whatever the start left over
			Button register = login.findViewById(R.id.registerButton);
			assertEquals(login.getString(R.string.ACTIVATE_IB_KEY), register.getText().toString());
			register.performClick();
			Activity enable = Robolectric.buildActivity(IbKeyEnableUserActivity.class, shadowOf(login).getNextStartedActivity())
					.setup().visible().get();

			await(enable, R.id.primaryButton).performClick();
			type(enable, R.id.username_holder, "demo1");
			type(enable, R.id.password_holder, "demo-pass-1");
			enable.findViewById(R.id.actionButton).performClick();
			Button send = await(enable, R.id.sms_btn);
			assertEquals(enable.getString(R.string.CONTINUE), send.getText().toString());
			send.performClick(); // the phone the server has for the user, first in the list

			await(enable, R.id.activation_code_holder); // once the server sent the code
			type(enable, R.id.activation_code_holder, server.lastSms("demo1"));
			type(enable, R.id.pin_holder, "2468");
			type(enable, R.id.repeat_pin_holder, "2468");
			assertFalse(IbKeyBaseTransactionModel.isIbKeyActivated());
			enable.findViewById(R.id.actionButton).performClick();
			awaitText(enable, R.id.titleTextView, enable.getString(R.string.IBKEY_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE));
			assertTrue(IbKeyBaseTransactionModel.isIbKeyActivated());
		} finally {
			server.stop();
		}
	}
}
