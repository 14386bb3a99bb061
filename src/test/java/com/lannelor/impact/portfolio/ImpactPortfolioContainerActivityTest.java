package com.lannelor.impact.portfolio;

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
 * With the Impact build's feature on, the Impact portfolio screen opens and shows its page switcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactPortfolioContainerActivityTest {

	@Test
	public void opens() throws InterruptedException {
		ImpactStart.run();
		// as the home page opens the portfolio
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharedFactory.getClassProvider().getPortfolioActivity())
				.putExtra("open_in_root", true);
		assertEquals(ImpactPortfolioContainerActivity.class.getName(), intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(ImpactPortfolioContainerActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.view_pager));
	}
}
