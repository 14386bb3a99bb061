package com.lannelor.activity.login;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.app.MiscUrlsProcessor;
import com.lannelor.shared.persistent.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A login test's steps on the login screens, as a user takes them */
public final class LoginScreen {

	private LoginScreen() {
	}

	/**
	 * Points the app at the running stand-in as the login options do: the custom farm, no NS secure connect, then the
	 * farm's misc URLs fetched as on a farm change, and SSL off with the switch that they offer
	 */
	public static void useStandIn(int port) throws InterruptedException {
		Config.INSTANCE.farm("localhost:" + port);
		Config.INSTANCE.useSecureConnect(false);
		CountDownLatch fetched = new CountDownLatch(1);
		MiscUrlsProcessor.requestMiscUrls(null, true, fetched::countDown);
		AppStart.waitUntil(() -> fetched.getCount() == 0, "misc URLs");
		Config.INSTANCE.useSsl(false);
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Types the user name and password and taps Log In, once the app takes a new login (a second after the last) */
	public static void logIn(Activity login, String user, String password) throws InterruptedException {
		AppStart.waitUntil(() -> System.currentTimeMillis() - Client.instance().lastLoginTime() > 1100, "login allowed");
		((EditText) login.findViewById(R.id.edit_username)).setText(user);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}

	/**
	 * Runs the main looper, and gives the app's other threads time, until done holds; fails after 25 s of the clock, as
	 * the app waits up to 5 s of it before it connects again
	 */
	public static void waitFor(BooleanSupplier done, String what) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 25_000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("no " + what);
			}
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** Waits (on the clock, as waitFor) until the activity starts the next one */
	public static Intent next(Activity activity) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null,
				activity.getClass().getSimpleName() + " starting the next screen");
		return next[0];
	}

	/** Waits for the shown dialog that holds the view */
	public static Dialog dialogWith(int viewId) throws InterruptedException {
		AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(viewId) != null, "dialog");
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the view that shows the text: the text's view or the nearest of its parents that takes a tap */
	public static void tap(View root, String text) {
		View view = find(root, text);
		while (view != null && !view.isClickable()) {
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		if (view == null) {
			fail("nothing to tap shows " + text);
		}
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts of the dialogs that show */
	public static List<String> dialogTexts() {
		List<String> texts = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			texts.addAll(dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : List.of());
		}
		return texts;
	}

	/** The texts that the view shows, it and its children's */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
