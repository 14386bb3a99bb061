package com.lannelor.activity.launcher;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lannelor.activity.image.StartupActivity;
import com.lannelor.shared.persistent.Config;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

	/** Runs the main looper, and gives the worker thread time, until the activity starts the next one */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(20);
		}
		fail(activity.getClass().getSimpleName() + " started no activity");
		return null;
	}
}
