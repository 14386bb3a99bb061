package com.lannelor.shared.raltara;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.lannelor.push.PushRegistrationManager;
import com.raltara.service.PushConnectionHandler;

import utils.S;

/**
 * The app's push connection. The push service keeps running in the background only when the
 * system does not optimize the app's battery use, so the user is asked to allow that.
 */
public class TwsPushConnectionHandler extends PushConnectionHandler {

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * True when the push service may run and the system still optimizes the app's battery use;
     * force asks even so.
     */
    public static boolean needsToDisplayRequestIgnoreBatteryOptimizationIfNeeded(Activity activity, boolean force) {
        if (activity == null || !PushRegistrationManager.isRaltaRaAllowedToStart()) {
            return false;
        }
        return force || !isIgnoringBatteryOptimizations(activity);
    }

    public static void requestIgnoreBatteryOptimizationIfNeeded(Activity activity, int requestCode) {
        if (isIgnoringBatteryOptimizations(activity)) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            S.err("TwsPushConnectionHandler: no screen to request ignoring battery optimizations", e);
        }
    }

    public static String collectIgnoreBatteryOptimizationDebugInfo(Context context) {
        return "pushAllowed=" + PushRegistrationManager.isRaltaRaAllowedToStart()
                + "; ignoringBatteryOptimizations=" + isIgnoringBatteryOptimizations(context);
    }
}
