package com.lannelor.activity.melneno.restapiwebapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannelor.shared.web.RestWebAppDataHolder;

import java.util.ArrayList;
import java.util.List;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;
import melneno.WebDrivenUrlHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A web app screen whose descriptor is known loads the URL built on the descriptor's base URL.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRequesterURLLogicTest {

	@After
	public void tearDown() {
		RestWebAppDescriptor.cleanup();
	}

	@Test
	public void loadsUrlFromDescriptor() {
		RestWebAppDescriptor.createDescriptor(RestWebAppType.TRADE_WORLDWIDE,
				new RestWebAppDataHolder().baseUrl("https://webapps.example.test/tww/").skipSsoAuthentication(true));
		final List<String> loaded = new ArrayList<>();
		RestWebAppUrlLogic.IRestWebappProvider provider = new RestWebAppUrlLogic.IRestWebappProvider() {
			@Override public Activity activity() { return null; }
			@Override public boolean loadWebApp(WebDrivenUrlHolder urlHolder) { return loaded.add(urlHolder.url()); }
		};

		new LinkRequesterURLLogic(provider, RestWebAppType.TRADE_WORLDWIDE).composeUrlAndLoadWebapp();

		assertEquals(1, loaded.size());
		assertTrue(loaded.get(0), loaded.get(0).startsWith("https://webapps.example.test/tww/"));
	}
}
