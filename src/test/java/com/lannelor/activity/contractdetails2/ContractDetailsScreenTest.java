package com.lannelor.activity.contractdetails2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import com.connection.connect.UserType;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.shared.app.MiscUrlsProcessor;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;

import control.Control;

import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import login.UserCredentials;

import stubserver.TradeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import contract.ContractDetailsOpenLogic;

/**
 * The contract details screen (the activity the program picks for it) opens from the intent the program builds for a
 * stock, once the user is logged in (the screen shows the account), here to the stand-in trading server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractDetailsScreenTest {

	@Test
	public void opens() throws Exception {
		AppStart.run();
		TradeServer server = new TradeServer(Path.of(TradeServer.DEFAULT_DATA), 1000);
		try {
			logIn(server.start(0));
			opensScreen();
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static void opensScreen() throws Exception {
		Intent intent = new ContractDetailsOpenLogic().createStartIntent(RuntimeEnvironment.getApplication(), "265598", "STK");
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());
	}

	/** Logs demo1 in to the server on the port as TradeServerLoginTest does, and waits for the account */
	private static void logIn(int port) throws InterruptedException {
		Config.INSTANCE.farm("localhost:" + port);
		Config.INSTANCE.useSecureConnect(false);
		new MiscUrlsProcessor.MiscUrlsCallback(MiscUrlsProcessor.findHostToCheck(null).hostPort(), null, null)
				.onMiscUrls(Collections.singletonMap("nossl", "1"));
		Config.INSTANCE.miscUrlsUpdateTime(System.currentTimeMillis());
		Config.INSTANCE.useSsl(false);
		SharedFactory.getClient().login(new UserCredentials("demo1@example.com", "demo-pass-1"), UserType.PROD_USER);
		for (int i = 0; i < 100; i++) {
			if (Control.instance().isLoggedIn() && Control.instance().account() != null) return;
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		fail("not logged in");
	}
}
