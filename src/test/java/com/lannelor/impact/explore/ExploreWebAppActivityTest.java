package com.lannelor.impact.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.melneno.restapiwebapp.FaqWebAppSignOnTest;
import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.shared.web.RestWebAppDataHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Impact's Explore, opened as its menu item opens it (no display rules) by a user logged in to the stand-in: the
 * page is the Impact lens web app of the stand-in's descriptors at "explore", signed on, and the account selector
 * shows the account.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreWebAppActivityTest {

	@Test
	public void loadsExploreWithAccountSelector() throws Exception {
		ImpactStart.impactBuild();
		AppStart.runLoggedIn(100_000, () -> {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploreWebAppActivity.class)
					.putExtra("com.lannelor.activity.webapp.url.data", new RestWebAppDataHolder().relUrl("explore"));
			Activity explore = Robolectric.buildActivity(ExploreWebAppActivity.class, intent).setup().visible().get();
			AppStart.waitUntil(() -> FaqWebAppSignOnTest.loadedUrl(explore) != null, "Explore page");
			String url = FaqWebAppSignOnTest.loadedUrl(explore);
			assertTrue(url, url.matches("http://localhost:8080/webapps/impact_dashboard/explore\\?USERID=demo1@example.com&XYZAB=.*"));
			assertEquals("U1000101", ((TextView) explore.findViewById(R.id.accountTextPrimary)).getText().toString());
		});
	}
}
