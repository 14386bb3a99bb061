/*
 * The KeyServer creates a customer-verification request for the activated user demo1. Its JSON
 * goes to the push handler as if it had arrived by push. The test takes the notification that
 * results, rebuilds its intent into the verification screen, and checks that PIN 2468 leads to the
 * verified title.
 */
package com.lannelor.activity.ibkey.custverify;

import static com.lannelor.activity.ibkey.KeyServerHost.awaitText;
import static com.lannelor.activity.ibkey.KeyServerHost.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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
 * A customer-service check of the user's identity pushed to the key: the notification opens the verification, the
 * PIN signs it, and the stand-in key server confirms the identity.
 */
@RunWith(RobolectricTestRunner.class)
public class IbKeyCustomerVerificationActivityTest {

	@Test
	public void pushedVerificationIsConfirmedWithPin() throws Exception {
		AppStart.run();
		KeyServer server = KeyServerHost.start();
		try {
			KeyServerHost.activate(server, "demo1", "demo-pass-1", "2468");
			// requestCustomerVerification returns JSON text, which is parsed and handed to the
			// handler; the handler must post a notification for the next step to find.
			IbKeyPushManager.processIbKeyCustomerVerification(new JSONObject(server.requestCustomerVerification("demo1")));
			NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Only the first notification is read, and Robolectric does not fire the
			// PendingIntent, so its saved intent is used to build the activity by hand.
			Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
			Activity verify = Robolectric.buildActivity(IbKeyCustomerVerificationActivity.class, open).setup().visible().get();

			type(verify, R.id.pinHolder, "2468");
			verify.findViewById(R.id.disable_btn).performClick();
			// awaitText polls until the title shows the verified text and then asserts it.
			awaitText(verify, R.id.titleTextView, verify.getString(R.string.YOUR_IDENTITY_HAS_BEEN_VERIFIED));
		} finally {
			server.stop();
		}
	}
}
