package com.lannelor.activity.selectcontract;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.util.QueryContractStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The contract search screen opens from the intent the program builds for it and shows its search field.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryContractActivityTest {

	@Test
	public void opens() throws Exception {
		AppStart.run();
		Intent intent = QueryContractStarter.simpleQueryContractIntent(RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(QueryContractActivity.class, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.EditTextContractSelect));
	}
}
