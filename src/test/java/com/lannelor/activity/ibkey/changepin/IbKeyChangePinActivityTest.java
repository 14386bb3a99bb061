/*
 * Drives a PIN change end to end on one change screen that is submitted twice. KeyServerHost
 * starts the KeyServer and activates demo1's key with PIN 2468, and the challenge screen's PIN
 * button opens the change screen. The first submit reuses the current PIN as the new one and must
 * stop on the form with an error. The second uses 1357 and must reach the PIN title. The key
 * module then signs challenge 482913 with 1357, and the server must accept the result.
 */
package com.lannelor.activity.ibkey.changepin;

import static com.lannelor.activity.ibkey.KeyServerHost.await;
import static com.lannelor.activity.ibkey.KeyServerHost.awaitText;
import static com.lannelor.activity.ibkey.KeyServerHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.lannelor.activity.ibkey.KeyServerHost;
import com.lannelor.activity.ibkey.challenge.IbKeyChallengeActivity;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.TwsIbKeyMainModel;

import AlvoVik.IIBKeyGeneratePasscodeCallback;
import AlvoVik.KeyCallbackError;

import java.util.concurrent.atomic.AtomicReference;

import keyserver.KeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Changing the key's PIN from the challenge screen's PIN button, against the stand-in key server: a new PIN equal to
 * the current one is refused on the form; a different one is changed (login, OCRA proof with the new PIN), and the
 * key then signs with the new PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class IbKeyChangePinActivityTest {

	@Test
	public void sameNewPinIsRefusedOtherOneIsChanged() throws Exception {
		AppStart.run();
		KeyServer server = KeyServerHost.start();
		try {
			KeyServerHost.activate(server, "demo1", "demo-pass-1", "2468");
			Intent open = TwsIbKeyMainModel.showIbKeyChallengeAuthenticate(RuntimeEnvironment.getApplication());
			Activity challenge = Robolectric.buildActivity(IbKeyChallengeActivity.class, open).setup().visible().get();
			// The button starts the change screen with an intent that Robolectric only records, so
			// the test takes that intent from the challenge activity's shadow and builds the
			// activity itself.
			await(challenge, R.id.changePinButton).performClick();
			Activity change = Robolectric.buildActivity(IbKeyChangePinActivity.class, shadowOf(challenge).getNextStartedActivity())
					.setup().visible().get();

			type(change, R.id.username_holder, "demo1");
			type(change, R.id.password_holder, "demo-pass-1");
			type(change, R.id.current_pin_holder, "2468");
			// Both new-PIN fields hold 2468, the current PIN, so the form refuses the change
			// before any request is sent.
			type(change, R.id.pin_holder, "2468");
			type(change, R.id.repeat_pin_holder, "2468");
			change.findViewById(R.id.submitButton).performClick();
			assertEquals(change.getString(R.string.IBKEY_VALIDATION_PIN_SHOULD_NOT_MATCH),
					((TextInputLayout) change.findViewById(R.id.pin_holder)).getError().toString());

			// Only the two new-PIN fields are retyped; the user, the password and the current PIN
			// keep their values from the refused attempt.
			type(change, R.id.pin_holder, "1357");
			type(change, R.id.repeat_pin_holder, "1357");
			change.findViewById(R.id.submitButton).performClick();
			awaitText(change, R.id.titleTextView, change.getString(R.string.IBKEY_PIN));

			// The callback writes into an AtomicReference because an anonymous class may only
			// capture effectively final locals; the assertion reads it right after generate
			// returns, so the callback must have run by then.
			AtomicReference<String> response = new AtomicReference<>();
			IbKeyBaseTransactionModel.createIBKeyInstance().generate(false, false, "1357", "482913", null,
					new IIBKeyGeneratePasscodeCallback() {
						// A fake passcode is stored as null, as is a failure, so neither can pass
						// the server check below.
						@Override public void success(String passcode, boolean fake) { response.set(fake ? null : passcode); }
						@Override public void fail(KeyCallbackError error) { }
					});
			// This passes only when the server accepts, for demo1 and challenge 482913, the
			// response signed with 1357.
			assertTrue(server.checkSignedResponse("demo1", "482913", response.get()));
		} finally {
			// Stopping in finally frees port 8080 even after a failed assertion, so the next
			// test's start does not hit the taken-port failure.
			server.stop();
		}
	}
}
