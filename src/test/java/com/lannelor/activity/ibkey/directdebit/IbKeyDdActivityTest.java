/*
 * The banking screen is built from its start intent, and its direct-debit button leads to the
 * direct-debit screen. That screen asks for PIN 2468 twice. The first entry loads the account's
 * requests, and the first request's bank must read "First Example Bank". The second entry follows
 * review and authorize and records the decision, shown by the authorized title.
 */
package com.lannelor.activity.ibkey.directdebit;

import static com.lannelor.activity.ibkey.KeyServerHost.await;
import static com.lannelor.activity.ibkey.KeyServerHost.awaitText;
import static com.lannelor.activity.ibkey.KeyServerHost.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.lannelor.activity.ibkey.KeyServerHost;
import com.lannelor.activity.ibkey.debitcard.IbKeyCardPreAuthActivity;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;

import keyserver.KeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Deciding a direct debit from the banking screen's direct-debit button, against the stand-in key server: the PIN
 * opens the account's requests, review shows the first one, authorize and the PIN record the decision.
 */
@RunWith(RobolectricTestRunner.class)
public class IbKeyDdActivityTest {

	@Test
	public void pendingRequestIsReviewedAndAuthorizedWithPin() throws Exception {
		AppStart.run();
		KeyServer server = KeyServerHost.start();
		try {
			KeyServerHost.activate(server, "demo1", "demo-pass-1", "2468");
			// The start intent, with null as its second argument, opens the banking screen
			// directly, without the login screen before it.
			Activity banking = Robolectric.buildActivity(IbKeyCardPreAuthActivity.class,
					IbKeyCardPreAuthActivity.createStartIntent(RuntimeEnvironment.getApplication(), null)).setup().visible().get();
			await(banking, R.id.directDebitButton).performClick();
			Activity dd = Robolectric.buildActivity(IbKeyDdActivity.class, shadowOf(banking).getNextStartedActivity())
					.setup().visible().get();

			type(dd, R.id.pinHolder, "2468");
			dd.findViewById(R.id.disable_btn).performClick();
			// await holds until the bank view is shown, which is after the PIN-protected requests
			// have loaded.
			assertEquals("First Example Bank", ((TextView) await(dd, R.id.bankTextView)).getText().toString());
			dd.findViewById(R.id.reviewButton).performClick();
			// The authorize button only appears after review, so it is awaited rather than looked
			// up at once.
			await(dd, R.id.authorizeButton).performClick();
			// The second PIN step reuses the ids pinHolder and disable_btn; type waits for the
			// field to show again.
			type(dd, R.id.pinHolder, "2468");
			dd.findViewById(R.id.disable_btn).performClick();
			awaitText(dd, R.id.titleTextView, dd.getString(R.string.IBKEY_DIRECTDEBIT_AUTH_AUTHORIZED_TITLE_S));
		} finally {
			server.stop();
		}
	}
}
