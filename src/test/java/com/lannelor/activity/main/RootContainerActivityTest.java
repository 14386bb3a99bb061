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
 * The root container opens with the quotes fragment, the program's default first screen, and hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class RootContainerActivityTest {

	@Test
	public void opensWithQuotes() throws Exception {
		AppStart.run();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootContainerActivity.class)
				.putExtra("com.lannelor.root.fragment", QuotesFragment.class).putExtra("open_in_root", true);
		RootContainerActivity activity = Robolectric.buildActivity(RootContainerActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof QuotesFragment);
	}
}
