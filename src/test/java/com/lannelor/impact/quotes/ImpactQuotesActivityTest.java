package com.lannelor.impact.quotes;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.lannelor.handydsa.R;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.persistent.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * With the Impact build's feature on, the Impact quotes screen opens and shows its watchlist.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactQuotesActivityTest {

	@Test
	public void opens() {
		Config.INSTANCE.devBuild(true);
		ADeviceInfo.buildIdMightChanged();
		Config.INSTANCE.impactBuildSimulation(true);
		Activity activity = Robolectric.buildActivity(ImpactQuotesActivity.class).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.quotes_layout));
	}
}
