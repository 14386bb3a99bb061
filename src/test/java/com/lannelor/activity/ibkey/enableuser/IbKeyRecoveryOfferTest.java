package com.lannelor.activity.ibkey.enableuser;

import static com.lannelor.activity.ibkey.KeyServerHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.ib.ibkey.model.IbKeyMainModel;
import com.ib.ibkey.model.IbKeyRecoveryMigrateManager;
import com.lannelor.activity.ibkey.KeyServerHost;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.login.LoginActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsPlatform;

import keyserver.KeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app starts after it lost its key's data while the key server still has the key of this device: the start
 * asks the server whether the key can be recovered, and the login screen offers it by opening the recovery screen.
 */
@RunWith(RobolectricTestRunner.class)
public class IbKeyRecoveryOfferTest {

	@Test
	public void loginScreenOpensRecoveryOfALostKey() throws Exception {
		Intent start = AppStart.run();
		KeyServer server = KeyServerHost.start();
		try {
			KeyServerHost.activate(server, "demo1", "demo-pass-1", "2468");
			IbKeyMainModel.resetIbKey(); // the app's key data is gone, as the key's debug screen resets it
			TwsPlatform.instance().platformPostInit(); // the next start's step before login (a second launch here restarts the app)
			// the step waits up to 3 s for the key server's answer, which a slower machine gets later
			AppStart.waitUntil(IbKeyRecoveryMigrateManager::isRecoveryPossible, "the server's answer to the recovery check");
			Activity login = Robolectric.buildActivity(LoginActivity.class, start).setup().visible().get();
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(login).getNextStartedActivity();
			assertNotNull("the login screen offered no recovery", next);
			assertEquals(IbKeyRecoveryActivity.class.getName(), next.getComponent().getClassName());
			Activity recovery = Robolectric.buildActivity(IbKeyRecoveryActivity.class, next).setup().visible().get();
			Button recover = await(recovery, R.id.recoverButton);
			assertEquals(recovery.getString(R.string.RECOVER_IB_KEY), recover.getText().toString());
		} finally {
			server.stop();
		}
	}
}
