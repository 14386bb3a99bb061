/*
 * Starts the app to its login screen, opens a FAQ there before any login, and checks two things in
 * turn: the intent that FAQUtils starts, and the URL that the FAQ web screen built from that
 * intent loads. The descriptor parcelled into the intent supplies the base and relative URLs. The
 * screen is then polled until its web view reports a loaded URL, found with
 * FaqWebAppSignOnTest.find. That URL must equal the descriptor's parts plus a fixed query string.
 */
package com.lannelor.activity.melneno.restapiwebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.login.LoginActivity;
import com.lannelor.activity.melneno.restapiwebapp.faq.FAQWebAppActivity;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.util.FAQUtils;
import com.lannelor.shared.web.RestWebAppDataHolder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A FAQ page opened from the login screen (before login, so without SSO): the web app screen loads the
 * descriptor's base URL and tag with the FAQ parameters of this white-labeled build.
 */
@RunWith(RobolectricTestRunner.class)
public class FaqWebAppUrlTest {

	@Test
	public void loadsUrlOfDescriptor() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class, AppStart.run()).setup().visible().get();
		// Runs the work the start posted to the main looper, so any activity it launches is queued
		// before the queue is drained below.
		shadowOf(Looper.getMainLooper()).idle();
		// Discards what startup launched, so the next call returns the FAQ screen's intent and
		// nothing older.
		shadowOf(login).getNextStartedActivity(); // whatever the start left over
		FAQUtils.openFaq("mobile_order_types", "Order types");
		Intent faq = shadowOf(login).getNextStartedActivity();
		assertNotNull("no FAQ screen started", faq);
		assertEquals(FAQWebAppActivity.class.getName(), faq.getComponent().getClassName());
		// If the extra is missing under this key, the descriptor is null and the next line fails
		// with a NullPointerException rather than an assertion.
		RestWebAppDataHolder descriptor = faq.getParcelableExtra("com.lannelor.activity.webapp.url.data");
		assertEquals(FAQUtils.getFaqBaseUrl(), descriptor.baseUrl());
		assertEquals("mobile_order_types", descriptor.relUrl());

		Activity screen = Robolectric.buildActivity(FAQWebAppActivity.class, faq).setup().visible().get();
		WebView web = null;
		String url = null;
		// At most 50 rounds of 100 ms of looper time, so 5 s of simulated time, stopping at the
		// first loaded URL.
		for (int i = 0; i < 50 && url == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			web = FaqWebAppSignOnTest.find(screen.getWindow().getDecorView());
			url = web == null ? null : shadowOf(web).getLastLoadedUrl();
		}
		assertNotNull("no web view", web);
		// The comparison is exact, so parameter order counts; the time zone id is URL-encoded, so
		// "America/New_York" is expected as "America%2FNew_York".
		assertEquals(descriptor.baseUrl() + descriptor.relUrl()
				+ "?platform=aTWS&client_app=" + AssoAuthenticator.clientAppInfo() + "&theme=light&lang=en"
				+ "&tz=" + URLEncoder.encode(TimeZone.getDefault().getID(), StandardCharsets.UTF_8)
				+ "&wb=1&supportsLeaf=true&supportsSharing=true&nextGenManageAccountConvDepWith=1"
				+ "&clientLabel=wb&isEmbedded=1", url);
	}
}
