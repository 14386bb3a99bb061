package com.lannelor.activity.main;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.quotes.QuotesFragment;
import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The root container opens and, started without a fragment class, hosts the quotes screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RootContainerActivityTest {

	@Test
	public void opensWithQuotes() throws Exception {
		AppStart.run();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootContainerActivity.class);
		RootContainerActivity activity = Robolectric.buildActivity(RootContainerActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof QuotesFragment);
	}
}
