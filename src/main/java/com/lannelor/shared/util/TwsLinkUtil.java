package com.lannelor.shared.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import lang.CL;

import utils.BaseLinkUtil;
import utils.S;

/**
 * Link utility for TWS.
 */
public abstract class TwsLinkUtil extends BaseLinkUtil {

	/**
	 * Open link that was requested from TWS platform.
	 */
	public static String openTwsLink(
		final Activity activity,
		final Uri uri,
		final MobileTool.IMobileToolDataProvider mtDataProvider){

		// An unknown URI is not an exception; the caller gets back an error text that carries the
		// URI.
		final MobileTool mobileTool = MobileTool.getMobileToolByURI(uri);
		if (mobileTool != null) {
			return mobileTool.open(activity, uri, mtDataProvider);
		}

		// mobile tool not found by uri specified
		return CL.unite(
			L.getString(R.string.MOBILE_TOOL_NOT_FOUND_ERROR),
			uri.toString());
	}

	/**
	 * Open Android internal settings data usage activity (available from Android 6 and on some
	 * Android 5 builds).
	 */
	public static void openAndroidSettingsDataUsage(final Context context){
		// All failures are logged rather than thrown, so a device without this settings screen
		// never crashes the caller.
		try {
			S.log("opening Android/Settings/DataUsage...", true);

			final Intent intent = new Intent();
			// set component to the hidden settings data usage summary activity
			intent.setComponent(new ComponentName("com.android.settings",
				"com.android.settings.Settings$DataUsageSummaryActivity"));
			// NEW_TASK is needed because the context may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Checks for a matching activity first, because starting an explicit component that
			// does not exist would throw.
			if (BaseUIUtil.couldOpenIntent(intent)) {
				context.startActivity(intent);
			} else {
				S.err("Failed to open Android/Settings/DataUsage no activity to open it. Old Android version ? (available from Android 6 and on some 5 builds)");
			}
		} catch (Exception e) {
			S.err("Unable to open Android/Settings/DataUsage: " + e, e);
		}
	}
}
