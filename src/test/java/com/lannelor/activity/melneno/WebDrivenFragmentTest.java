package com.lannelor.activity.melneno;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.melneno.restapiwebapp.faq.FAQWebAppActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A web app page, as the FAQ's, holds one registration for the app's web view broadcasts, however often its view is rebuilt. */
@RunWith(RobolectricTestRunner.class)
public class WebDrivenFragmentTest {

	@Test
	public void continueKeepsOneRegistration() throws Exception {
		AppStart.run();
		Robolectric.buildActivity(FAQWebAppActivity.class, new Intent(RuntimeEnvironment.getApplication(), FAQWebAppActivity.class))
				.setup().visible().get();
		String action = "com.lannelor.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION";
		assertEquals(1, registrations(action));
		// the continue broadcast, as the web view's download sends it, rebuilds the page's view
		for (int i = 0; i < 2; i++) {
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, registrations(action));
	}

	/** How many receivers the app's local broadcasts hold for the action */
	@SuppressWarnings("unchecked")
	private static int registrations(String action) throws Exception {
		Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
		actions.setAccessible(true);
		List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
		return records == null ? 0 : records.size();
	}
}
