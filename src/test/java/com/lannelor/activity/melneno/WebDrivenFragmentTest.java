package com.lannelor.activity.melneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.melneno.restapiwebapp.faq.FAQWebAppActivity;
import com.lannelor.activity.melneno.restapiwebapp.faq.FAQWebAppFragment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A web app page, as the FAQ's, holds one registration for the app's web view broadcasts, however often its view is rebuilt, and takes them while on the back stack. */
@RunWith(RobolectricTestRunner.class)
public class WebDrivenFragmentTest {

	@Test
	public void continueKeepsOneRegistration() throws Exception {
		AppStart.run();
		FAQWebAppActivity activity = Robolectric.buildActivity(FAQWebAppActivity.class, new Intent(RuntimeEnvironment.getApplication(), FAQWebAppActivity.class))
				.setup().visible().get();
		String action = "com.lannelor.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION";
		assertEquals(1, registrations(action));
		// the continue broadcast, as the web view's download sends it, rebuilds the page's view
		for (int i = 0; i < 2; i++) {
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, registrations(action));
		continueWhileOnBackStack(activity); // one start of the app per JVM
	}

	/** The continue broadcast reaches a page whose view is destroyed while it waits on the back stack */
	private static void continueWhileOnBackStack(FAQWebAppActivity activity) {
		FAQWebAppFragment page = activity.fragment();
		// another page covers the FAQ's: its view is destroyed, the page stays on the back stack
		FragmentManager fm = activity.getSupportFragmentManager();
		fm.beginTransaction().replace(page.getId(), new Fragment()).addToBackStack(null).commit();
		fm.executePendingTransactions();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("com.lannelor.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION"));
		shadowOf(Looper.getMainLooper()).idle();
		// back to the FAQ: its page is built again, with its web view
		fm.popBackStackImmediate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(page.getView());
		assertNotNull(page.webView());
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
