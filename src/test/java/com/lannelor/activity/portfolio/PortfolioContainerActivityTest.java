package com.lannelor.activity.portfolio;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The portfolio screen opens and shows its page switcher.
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioContainerActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.run();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortfolioContainerActivity.class);
		Activity activity = Robolectric.buildActivity(PortfolioContainerActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.view_pager));
	}
}
