package com.lannelor.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.connection.connect.UserType;
import com.lannelor.activity.image.StartupActivity;
import com.lannelor.activity.navmenu.MenuItemsProvider;
import com.lannelor.shared.app.MiscUrlsProcessor;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;

import control.Control;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import login.UserCredentials;


import stubserver.TradeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start for screen tests, as StartTest runs it: the launcher and the startup screen, up to the intent
 * of the login screen. Screens refuse to be created before it.
 */
public final class AppStart {

	private AppStart() {
	}

	/** Runs the start and returns the intent the startup screen opens the login screen with */
	public static Intent run() throws InterruptedException {
		// TwsUncaughtExceptionHandler, installed by TwsApp, would end the VM on a background crash
		Thread.setDefaultUncaughtExceptionHandler(null);
		Context app = RuntimeEnvironment.getApplication();
		Config.INSTANCE.welcomeSecreen(true);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		Activity startup = Robolectric.buildActivity(StartupActivity.class, nextStarted(launcher)).setup().get();
		Intent login = nextStarted(startup);
		assertNotNull(login);
		return login;
	}

	/** Runs the main looper, and gives the worker thread time, until the activity starts the next one (about 30 s) */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(20);
		}
		fail(activity.getClass().getSimpleName() + " started no activity");
		return null;
	}

	/** A screen test's steps, run once the user is logged in */
	public interface Steps {
		void run() throws Exception;
	}

	/** The stand-in trading server of loggedIn's steps */
	public static TradeServer server;

	/**
	 * Runs the program's start, then the steps with demo1 logged in, as TradeServerLoginTest logs in, to a stand-in
	 * trading server (prices ticking every tickMillis) that is stopped afterwards
	 */
	public static void runLoggedIn(long tickMillis, Steps steps) throws Exception {
		run();
		loggedIn(tickMillis, steps);
	}

	/** As runLoggedIn, after a start that the caller ran */
	public static void loggedIn(long tickMillis, Steps steps) throws Exception {
		server = startServer(tickMillis);
		try {
			SharedFactory.getClient().login(new UserCredentials("demo1@example.com", "demo-pass-1"), UserType.PROD_USER);
			waitUntil(() -> Control.instance().isLoggedIn() && Control.instance().account() != null, "login");
			steps.run();
		} finally {
			server.stop();
		}
	}

	/** Opens the screen of a navigation menu item (MenuItemsProvider) with the item's intent, which must start that screen */
	public static <A extends Activity> A fromMenu(String item, Class<A> screen) {
		Intent intent = MenuItemsProvider.INSTANCE.buildMenuItems(RuntimeEnvironment.getApplication()).get(item).intent();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().visible().get();
	}

	/** Whether a text view under the view shows the text */
	public static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/** Swipes a slider's thumb (shared/ui/component/TwsSlider) to its end, as a user submits with it */
	public static void swipe(View slider) throws InterruptedException {
		waitUntil(() -> slider.isShown() && slider.getWidth() > 0, "slider");
		long t = SystemClock.uptimeMillis();
		float y = slider.getHeight() / 2f;
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, y, y, 0));
		for (int x = slider.getHeight(); x <= slider.getWidth(); x += 20) {
			slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
	}

	/** Starts a stand-in trading server (prices ticking every tickMillis) and points the app's settings at it */
	public static TradeServer startServer(long tickMillis) throws java.io.IOException {
		TradeServer server = new TradeServer(Path.of(TradeServer.DEFAULT_DATA), tickMillis);
		Config.INSTANCE.farm("localhost:" + server.start(0));
		Config.INSTANCE.useSecureConnect(false);
		new MiscUrlsProcessor.MiscUrlsCallback(MiscUrlsProcessor.findHostToCheck(null).hostPort(), null, null)
				.onMiscUrls(Collections.singletonMap("nossl", "1"));
		Config.INSTANCE.miscUrlsUpdateTime(System.currentTimeMillis());
		Config.INSTANCE.useSsl(false);
		return server;
	}

	/** Runs the main looper, and gives the app's other threads time, until done holds; fails after about 30 s */
	public static void waitUntil(BooleanSupplier done, String what) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
			if (done.getAsBoolean()) return;
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		if (!done.getAsBoolean()) fail("no " + what);
	}
}
