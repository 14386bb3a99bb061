package com.lannelor.impact.portfolio;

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
 * With the Impact build's feature on, the Impact portfolio screen opens and shows its page switcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactPortfolioContainerActivityTest {

	@Test
	public void opens() {
		Config.INSTANCE.devBuild(true);
		ADeviceInfo.buildIdMightChanged();
		Config.INSTANCE.impactBuildSimulation(true);
		Activity activity = Robolectric.buildActivity(ImpactPortfolioContainerActivity.class).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.view_pager));
	}
}
