package com.lannelor.activity.ibkey.enableuser;

import static com.lannelor.activity.ibkey.KeyServerHost.awaitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.ibkey.KeyServerHost;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.login.LoginActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsPlatform;
import com.lannelor.shared.persistent.Config;

import keyserver.KeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app starts with a key activated under another device id: the start finds the id changed, and the login screen
 * offers the key's recovery for a changed device by opening its recovery screen.
 */
@RunWith(RobolectricTestRunner.class)
public class IbKeyUuidRecoveryOfferTest {

	@Test
	public void loginScreenOpensRecoveryOfAChangedDevice() throws Exception {
		Intent start = AppStart.run();
		KeyServer server = KeyServerHost.start();
		try {
			KeyServerHost.activate(server, "demo1", "demo-pass-1", "2468");
			Config.INSTANCE.isIbKeySimulateChangeUuid(true); // the device id changes, as a development build simulates it
			TwsPlatform.instance().platformPostInit(); // the next start's step before login (a second launch here restarts the app)
			Activity login = Robolectric.buildActivity(LoginActivity.class, start).setup().visible().get();
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(login).getNextStartedActivity();
			assertNotNull("the login screen offered no recovery", next);
			assertEquals(IbKeyUuidRecoveryActivity.class.getName(), next.getComponent().getClassName());
			Activity recovery = Robolectric.buildActivity(IbKeyUuidRecoveryActivity.class, next).setup().visible().get();
			awaitText(recovery, R.id.recoverySummary, recovery.getString(R.string.IBKEY_RECOVERY_UUID_CHANGED));
		} finally {
			server.stop();
		}
	}
}
