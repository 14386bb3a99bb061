package com.lannelor.activity.portfolio;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The portfolio screen opens and shows its page switcher.
 */
@RunWith(RobolectricTestRunner.class)
public class PortfolioContainerActivityTest {

	@Test
	public void opens() {
		Activity activity = Robolectric.buildActivity(PortfolioContainerActivity.class).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.view_pager));
	}
}
