package com.lannelor.impact.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.handydsa.R;
import com.lannelor.impact.ImpactStart;
import com.lannelor.shared.interfaces.SharedFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * With the Impact build's feature on, the Impact quotes screen opens and shows its watchlist.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactQuotesActivityTest {

	@Test
	public void opens() throws InterruptedException {
		ImpactStart.run();
		// as the navigation menu opens the watchlists
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharedFactory.getClassProvider().getQuotesActivity())
				.putExtra("open_in_root", true);
		assertEquals(ImpactQuotesActivity.class.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(ImpactQuotesActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.quotes_layout));
	}
}
