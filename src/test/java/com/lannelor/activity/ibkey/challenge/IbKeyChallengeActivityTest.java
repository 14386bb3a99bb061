package com.lannelor.activity.ibkey.challenge;

import static com.lannelor.activity.ibkey.KeyServerHost.await;
import static com.lannelor.activity.ibkey.KeyServerHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.activity.ibkey.KeyServerHost;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.login.LoginActivity;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.TwsIbKeyMainModel;

import keyserver.KeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Signing a login's challenge with the activated key, as a user does from the login screen's authenticate button:
 * the challenge typed, the PIN asked for, the response shown; the stand-in key server accepts the response once. A
 * login's challenge for a user with several second-factor devices offers to change the device instead.
 */
@RunWith(RobolectricTestRunner.class)
public class IbKeyChallengeActivityTest {

	@Test
	public void challengeAndPinGiveTheResponseTheServerAccepts() throws Exception {
		Intent start = AppStart.run();
		KeyServer server = KeyServerHost.start();
		try {
			KeyServerHost.activate(server, "demo1", "demo-pass-1", "2468");
			Activity login = Robolectric.buildActivity(LoginActivity.class, start).setup().visible().get();
			ShadowLooper.idleMainLooper();
			shadowOf(login).getNextStartedActivity(); // whatever the start left over
			login.findViewById(R.id.authenticateButton).performClick();
			Intent next = shadowOf(login).getNextStartedActivity();
			assertEquals(IbKeyChallengeActivity.class.getName(), next.getComponent().getClassName());
			Activity challenge = Robolectric.buildActivity(IbKeyChallengeActivity.class, next).setup().visible().get();

			type(challenge, R.id.challengeInputLayout, "482913");
			challenge.findViewById(R.id.generatePasscodeLoginButton).performClick();
			type(challenge, R.id.pinHolder, "2468");
			challenge.findViewById(R.id.disable_btn).performClick();
			TextView passcode = await(challenge, R.id.passcodeTextView);
			String response = passcode.getText().toString().replace(" ", "");
			assertEquals(8, response.length());
			assertTrue(server.checkSignedResponse("demo1", "482913", response));

			// a login's challenge for a user with several second-factor devices offers to change the device
			Activity several = Robolectric.buildActivity(IbKeyChallengeActivity.class,
					TwsIbKeyMainModel.showIbKeyChallengeAuthenticate("482913", true, null, false, login)).setup().visible().get();
			Button change = await(several, R.id.changeDeviceButton);
			assertEquals(several.getString(R.string.CHANGE), change.getText().toString());
			change.performClick();
			assertTrue("the challenge screen stayed for a device change", several.isFinishing());
		} finally {
			server.stop();
		}
	}
}
