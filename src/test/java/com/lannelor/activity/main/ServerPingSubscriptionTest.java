package com.lannelor.activity.main;

import static com.lannelor.activity.launcher.AppStart.waitUntil;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.lannelor.activity.launcher.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The debug screen's server ping: started, it sends heartbeats that the stand-in answers; once its subscription is
 * destroyed, as the screen closes, the ping thread ends and sends no more.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPingSubscriptionTest {

	@Test
	public void pingEndsWithItsSubscription() throws Exception {
		AppStart.runLoggedIn(1000, () -> {
			ServerPingSubscription ping = new ServerPingSubscription();
			ping.setSubscribed(true);
			ping.startPing(1000);
			waitUntil(() -> ping.m_pingThread.m_stats.msgReceived() > 0, "a heartbeat answered");
			ping.destroy((Activity) null);
			ping.m_pingThread.join(5000);
			assertFalse("the ping thread still runs", ping.m_pingThread.isAlive());
		});
	}
}
