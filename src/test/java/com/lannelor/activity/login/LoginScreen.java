package com.lannelor.activity.login;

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

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A login test's steps on the login screens, as a user takes them */
final class LoginScreen {

	private LoginScreen() {
	}

	/**
	 * Points the app at the running stand-in as the login options do: the custom farm, no NS secure connect, then the
	 * farm's misc URLs fetched as on a farm change, and SSL off with the switch that they offer
	 */
	static void useStandIn(int port) throws InterruptedException {
		Config.INSTANCE.farm("localhost:" + port);
		Config.INSTANCE.useSecureConnect(false);
		CountDownLatch fetched = new CountDownLatch(1);
		MiscUrlsProcessor.requestMiscUrls(null, true, fetched::countDown);
		AppStart.waitUntil(() -> fetched.getCount() == 0, "misc URLs");
		Config.INSTANCE.useSsl(false);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Types the user name and password and taps Log In, once the app takes a new login (a second after the last) */
	static void logIn(Activity login, String user, String password) throws InterruptedException {
		AppStart.waitUntil(() -> System.currentTimeMillis() - Client.instance().lastLoginTime() > 1100, "login allowed");
		((EditText) login.findViewById(R.id.edit_username)).setText(user);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
	}

	/** Waits for the shown dialog that holds the view */
	static Dialog dialogWith(int viewId) throws InterruptedException {
		AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(viewId) != null, "dialog");
		return ShadowDialog.getLatestDialog();
	}

	/** The texts of the dialog on top, if one shows */
	static List<String> dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : List.of();
	}

	/** The texts that the view shows, it and its children's */
	static List<String> texts(View view) {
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
