/*
 * Checks that a web app screen's URL is built on its registered descriptor's base URL. One test
 * registers a descriptor for TRADE_WORLDWIDE and runs LinkRequesterURLLogic against a provider
 * that records each URL handed to loadWebApp. The other logs in, opens the Trade Worldwide screen
 * and waits for its web view's URL. Descriptors are static state, so each test is followed by a
 * cleanup.
 */
package com.lannelor.activity.melneno.restapiwebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.melneno.restapiwebapp.tradeworldwide.TradeWorldwideActivity;
import com.lannelor.shared.web.RestWebAppDataHolder;

import java.util.ArrayList;
import java.util.List;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;
import melneno.WebDrivenUrlHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A web app screen whose descriptor is known loads the URL built on the descriptor's base URL; after login, on the
 * descriptor that the server's download gives.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRequesterURLLogicTest {

	/**
	 * Clears the registered descriptors so the one created below does not carry over into later
	 * tests in the same JVM.
	 */
	@After
	public void tearDown() {
		RestWebAppDescriptor.cleanup();
	}

	@Test
	public void loadsUrlFromDescriptor() {
		// No login happens in this test, and the descriptor is marked to skip SSO authentication.
		RestWebAppDescriptor.createDescriptor(RestWebAppType.TRADE_WORLDWIDE,
				new RestWebAppDataHolder().baseUrl("https://webapps.example.test/tww/").skipSsoAuthentication(true));
		final List<String> loaded = new ArrayList<>();
		// The provider gives no activity; loadWebApp records the URL and returns the list's add
		// result, which is true for an ArrayList.
		RestWebAppUrlLogic.IRestWebappProvider provider = new RestWebAppUrlLogic.IRestWebappProvider() {
			@Override public Activity activity() { return null; }
			@Override public boolean loadWebApp(WebDrivenUrlHolder urlHolder) { return loaded.add(urlHolder.url()); }
		};

		new LinkRequesterURLLogic(provider, RestWebAppType.TRADE_WORLDWIDE).composeUrlAndLoadWebapp();

		// Exactly one load: a second call from the logic would fail here.
		assertEquals(1, loaded.size());
		assertTrue(loaded.get(0), loaded.get(0).startsWith("https://webapps.example.test/tww/"));
	}

	/** After login the descriptor is the one the stand-in's webapps.json gives, signed on */
	@Test
	public void loadsUrlFromDownloadedDescriptor() throws Exception {
		AppStart.runLoggedIn(100_000, () -> {
			Activity tww = Robolectric.buildActivity(TradeWorldwideActivity.class,
					TradeWorldwideActivity.getStartIntent(RuntimeEnvironment.getApplication())).setup().visible().get();
			AppStart.waitUntil(() -> FaqWebAppSignOnTest.loadedUrl(tww) != null, "Trade Worldwide page");
			String url = FaqWebAppSignOnTest.loadedUrl(tww);
			// The URL must carry USERID and a hex XYZAB right after the "?", with any further
			// parameters after them.
			assertTrue(url, url.matches("http://localhost:8080/webapps/trade_worldwide/\\?USERID=demo1@example.com&XYZAB=[0-9a-f]+&.*"));
		});
	}
}
