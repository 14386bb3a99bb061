/*
 * The KeyServer is asked for an 80 USD pre-authorization at "ATM withdrawal" on one card. Its JSON
 * reaches processIbKeyPreauth as a push, and the first notification's saved intent opens the
 * pushed-payment screen. The test checks the merchant and the authorize label, taps authorize,
 * types PIN 2468, and taps the button with the same id again. The screen must end on the
 * authorization-successful title.
 */
package com.lannelor.activity.ibkey.debitcard;

import static com.lannelor.activity.ibkey.KeyServerHost.await;
import static com.lannelor.activity.ibkey.KeyServerHost.awaitText;
import static com.lannelor.activity.ibkey.KeyServerHost.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.activity.ibkey.KeyServerHost;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.IbKeyPushManager;

import keyserver.KeyServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A merchant's pre-authorization pushed to the key: the notification opens the pushed payment, authorize and the PIN
 * send it to the stand-in key server, which authorizes it.
 */
@RunWith(RobolectricTestRunner.class)
public class IbKeyCardPushPreAuthActivityTest {

	@Test
	public void pushedPaymentIsAuthorizedWithPin() throws Exception {
		AppStart.run();
		KeyServer server = KeyServerHost.start();
		try {
			KeyServerHost.activate(server, "demo1", "demo-pass-1", "2468");
			// The merchant passed here is the text the screen's merchant view is expected to show
			// below.
			IbKeyPushManager.processIbKeyPreauth(new JSONObject(
					server.requestPreauthorization("5412750012345678", "ATM withdrawal", "80", "USD")));
			NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification pushed = shadowOf(notifications).getAllNotifications().get(0);
			// Robolectric only records a notification's PendingIntent, so the activity is built
			// from the intent saved in it.
			Intent open = shadowOf(pushed.contentIntent).getSavedIntent();
			Activity push = Robolectric.buildActivity(IbKeyCardPushPreAuthActivity.class, open).setup().visible().get();

			assertEquals("ATM withdrawal", ((TextView) await(push, R.id.merchantTextView)).getText().toString());
			Button authorize = push.findViewById(R.id.authorizeButton);
			assertEquals(push.getString(R.string.IBKEY_DEBITCARD_AUTHORIZE), authorize.getText().toString());
			// This first tap brings up the PIN field; type waits until pinHolder is shown before
			// typing.
			authorize.performClick();
			type(push, R.id.pinHolder, "2468");
			push.findViewById(R.id.authorizeButton).performClick();
			// Reaching this title means the server answered the PIN-signed authorization with
			// success.
			awaitText(push, R.id.titleTextView, push.getString(R.string.IBKEY_DEBITCARD_AUTHORIZATION_SUCCESSFUL));
		} finally {
			// Stopping in finally releases port 8080 even when an assertion fails.
			server.stop();
		}
	}
}
