package com.lannelor.activity.quotes;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.lannelor.handydsa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The quotes screen opens and shows its watchlist pages.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotesActivityTest {

	@Test
	public void opens() {
		Activity activity = Robolectric.buildActivity(QuotesActivity.class).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.quotes_layout));
	}
}
