package com.lannelor.activity.melneno.restapiwebapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.melneno.restapiwebapp.faq.FAQWebAppActivity;
import com.lannelor.activity.portfolio.PortfolioContainerActivity;
import com.lannelor.shared.util.FAQUtils;

import control.Control;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A FAQ page opened after login: the web view loads the stand-in's "faq" link with the tag, the user and token of
 * the sign-on and the cloud session of the login reply.
 */
@RunWith(RobolectricTestRunner.class)
public class FaqWebAppSignOnTest {

	@Test
	public void loadsFaqLinkSignedOn() throws Exception {
		AppStart.runLoggedIn(100_000, () -> {
			Activity from = Robolectric.buildActivity(PortfolioContainerActivity.class).setup().visible().get();
			FAQUtils.openFaq(from, "mobile_order_types", "Order types", false);
			Activity faq = Robolectric.buildActivity(FAQWebAppActivity.class, shadowOf(from).getNextStartedActivity())
					.setup().visible().get();
			AppStart.waitUntil(() -> loadedUrl(faq) != null, "FAQ page");
			assertTrue(loadedUrl(faq), loadedUrl(faq).matches("http://localhost:8080/portal/faq/tag/mobile_order_types"
					+ "\\?USERID=demo1@example.com&XYZAB=[0-9a-f]+&.*&SESSIONID=" + Control.instance().ccpSessionId() + "&.*"));
		});
	}

	/** The URL that the screen's web view loaded last, or null */
	public static String loadedUrl(Activity screen) {
		WebView web = find(screen.getWindow().getDecorView());
		return web == null ? null : shadowOf(web).getLastLoadedUrl();
	}

	/** The web view under the view, or null */
	static WebView find(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = find(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}
}
