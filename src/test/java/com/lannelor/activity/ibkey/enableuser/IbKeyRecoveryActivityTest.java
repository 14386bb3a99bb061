package com.lannelor.activity.ibkey.enableuser;

import static com.lannelor.activity.ibkey.KeyServerHost.await;
import static com.lannelor.activity.ibkey.KeyServerHost.awaitText;
import static com.lannelor.activity.ibkey.KeyServerHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.lannelor.activity.config.LoginOptionsActivity;
import com.lannelor.activity.ibkey.KeyServerHost;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;

import keyserver.KeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Recovering the key after the app lost its data (the server still has the key of this device), as a user starts
 * it from a development build's login options: the recovery screen, login (SRP), the recovery code the stand-in sends by SMS and a new
 * PIN; the key is activated again.
 */
@RunWith(RobolectricTestRunner.class)
public class IbKeyRecoveryActivityTest {

	@Test
	public void lostKeyIsRecoveredWithPasswordSmsCodeAndNewPin() throws Exception {
		AppStart.run();
		KeyServer server = KeyServerHost.start();
		try {
			KeyServerHost.activate(server, "demo1", "demo-pass-1", "2468");
			IbKeyBaseTransactionModel.createIBKeyInstance().resetActivationData(false); // the app's data is gone
			assertFalse(IbKeyBaseTransactionModel.isIbKeyActivated());

			Config.INSTANCE.buildVer("100.b-9999"); // a development build's id, whose login options offer the key's recovery
			BaseTwsPlatform.buildIdMightChanged();
			FragmentActivity options = Robolectric.buildActivity(LoginOptionsActivity.class).setup().visible().get();
			ShadowLooper.idleMainLooper();
			PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) options.getSupportFragmentManager().getFragments().get(0);
			prefs.findPreference("IB_KEY_RECOVERY").performClick();
			Activity recovery = Robolectric.buildActivity(IbKeyRecoveryActivity.class, shadowOf(options).getNextStartedActivity())
					.setup().visible().get();

			Button recover = await(recovery, R.id.recoverButton);
			assertEquals(recovery.getString(R.string.RECOVER_IB_KEY), recover.getText().toString());
			recover.performClick();
			await(recovery, R.id.primaryButton).performClick();
			type(recovery, R.id.username_holder, "demo1");
			type(recovery, R.id.password_holder, "demo-pass-1");
			recovery.findViewById(R.id.actionButton).performClick();
			await(recovery, R.id.activation_code_holder); // once the server sent the recovery code
			type(recovery, R.id.activation_code_holder, server.lastSms("demo1"));
			type(recovery, R.id.pin_holder, "1357");
			recovery.findViewById(R.id.actionButton).performClick();
			awaitText(recovery, R.id.titleTextView, L.getWhiteLabeledString(R.string.IBKEY_RECOVERY_ACTIVATED,
					new String[] {"${companyNameShort}", "${keyApp}"}));
			assertTrue(IbKeyBaseTransactionModel.isIbKeyActivated());
		} finally {
			server.stop();
		}
	}
}
