/*
 * Static launcher helpers detect a demo auto-login request, either from a data URI prefix or from
 * a boolean extra, and copy it onto the intent being started. They also add paid auto-login flags,
 * flag a duplicate launch, and record when a demo auto-login was requested.
 */
package com.lannelor.shared.activity.launcher;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.lannelor.shared.activity.login.BaseLoginActLogic;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.persistent.Config;

public abstract class LauncherActLogic {
	public static void addDemoAutoLoginIfNecessary(Activity activity,
			Intent intent) {
		// add demo login extra key if demo auto login detected
		if (isDemoAutoLogin(activity)) {
			intent.putExtra("com.lannelor.demo.auto.login", true);
		}
	}

	public static void addAutoLoginIfNecessary(AppStartupParamsMgr.StartupMode startupMode,
			Intent i) {
		// Both extras are added only when the paper-trading setting differs from what the mode
		// requires for live. If live is required and paper trading is off, false != true holds and
		// both flags are set. If live is required and paper trading is on, no extras are added.
		if (startupMode.autoLoginAllowed()
				&& Config.INSTANCE.isPaperTrading() != startupMode
						.liveModeRequire()) {
			i.putExtra("com.lannelor.form.login.ro", true);
			i.putExtra("com.lannelor.paid.auto.login", true);
		}
	}

	public static boolean isDemoAutoLogin(Activity activity) {
		return isDemoAutoLogin(activity.getIntent());
	}

	public static boolean isDemoAutoLogin(Intent intent) {
		if (intent == null)
			return false;
		return (intent.getDataString() != null && intent.getDataString()
				.startsWith("demo-app.example"))
				|| intent.getBooleanExtra("com.lannelor.demo.auto.login",
						false);
	}

	public static boolean isDuplicateRun(Activity launcherActivity) {
		// Not being task root means another activity already sits below this one in its task.
		boolean isDuplicateRun = !launcherActivity.isTaskRoot();
		Log.i("aTws", "isDuplicateRun = " + isDuplicateRun);
		return isDuplicateRun;
	}

	/**
	 * checks & sets BaseLoginActLogic's demoAutoLoginRequestTime when the
	 * intent requests demo auto login
	 */
	public static void checkDemoAutoLoginOnDupRun(Intent intent) {
		if (isDemoAutoLogin(intent)) {
			Log.w("aTws", "setting demoAutoLoginRequestTime...");
			BaseLoginActLogic
					.demoAutoLoginRequestTime(System.currentTimeMillis());
		}
	}
}
