/*
 * Sets the unread-count badge on the app's home-screen icon. setBadgeCount finds the current
 * launcher package and dispatches to the matching per-launcher method. Each per-launcher method
 * sends that launcher's own broadcast, or does a content-provider insert, carrying the count, the
 * app package and the entry activity class name. The per-launcher methods can also be called
 * directly with any Context. Unrecognised launchers, and the manufacturer excluded below, only
 * produce a warning log.
 */
package com.lannelor.shared.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.lannelor.shared.interfaces.SharedFactory;

import utils.S;

public abstract class BadgeUtils {

    /**
     * Uses the class of the component in the package's launch intent. If the package has no launch
     * intent, the chained call throws NullPointerException, which setBadgeCount catches and logs.
     */
    public static String getEntryActivityName(Context c) {
        return c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()).getComponent().getClassName();
    }

    /**
     * Returns the current application's package name.
     */
    public static String getContextPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Counts outside 0..99 are rejected with a warning and nothing is sent. A count of 0 is sent,
     * which is how a badge gets cleared.
     */
    public static void setBadgeCount(final int badgeCount) {
        try {
            Application context = SharedFactory.getTwsApp().instance();

            if (badgeCount < 0 || badgeCount > 99) {
                S.warning("badge count must be between 0 and 99 input=" + badgeCount);
                return;
            }

            // If this returned null, the first equals below would throw a NullPointerException,
            // which the handler at the end logs and swallows.
            String currentLauncherPackage = BaseUIUtil.getCurrentLauncherPackage(context);

            // The manufacturer check runs before any launcher match, so on those devices no badge
            // is sent whatever launcher is active.
            if (Build.MANUFACTURER.toLowerCase().contains("meizu")) {
                S.warning("meizu badge not supported");
            } else if (currentLauncherPackage.equals("com.sec.android.app.launcher") ||
                    currentLauncherPackage.equals("com.sec.android.app.twlauncher")) {// Samsung
                // Two launcher families both use the generic BADGE_COUNT_UPDATE broadcast sent by
                // setBadgeCountDefault.
                setBadgeCountDefault(context, badgeCount);
            } else if (currentLauncherPackage.equals("com.sonyericsson.home") ||
                    currentLauncherPackage.equals("com.sonyericsson.xhome")) {// Sony
                setBadgeCountSony(context, badgeCount);
            } else if (currentLauncherPackage.equals("com.lge.launcher") ||
                    currentLauncherPackage.equals("com.lge.launcher2")) {// LG
                setBadgeCountDefault(context, badgeCount);
            } else if (currentLauncherPackage.equals("com.asus.launcher")) {// Asus
                setBadgeCountAsus(context, badgeCount);
            } else if (currentLauncherPackage.equals("com.htc.launcher")) {// HTC
                setBadgeCountHtc(context, badgeCount);
            } else if (currentLauncherPackage.equals("org.adw.launcher") ||
                    currentLauncherPackage.equals("org.adwfreak.launcher")) {// ADW
                setBadgeCountAdw(context, badgeCount);
            } else if (currentLauncherPackage.equals("com.anddoes.launcher")) {// Apex
                setBadgeCountApex(context, badgeCount);
            } else if (currentLauncherPackage.equals("com.teslacoilsw.launcher")) {// Nova
                setBadgeCountNova(context, badgeCount);
            } else if (currentLauncherPackage.equals("com.majeur.launcher")) {// Solid/Hexa
                setBadgeCountSolid(context, badgeCount);
            } else {
                S.warning("not supported badge for launcher: " + currentLauncherPackage);
            }
        } catch (NullPointerException e) {
            S.err("error setting badgeCount: " + e, e);
        } catch (Exception e) {
            S.err("error setting badgeCount: " + e, e);
            throw e;
        }
    }

    /**
     * The count travels as a string. SHOW_MESSAGE is false for a count of 0, so sending 0 hides
     * the badge rather than showing "0".
     */
    public static void setBadgeCountSony(Context context, int badgeCount) {
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
                getContextPackageName(context));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
                getEntryActivityName(context));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE",
                String.valueOf(badgeCount));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
                badgeCount > 0);
        context.sendBroadcast(intent);
        S.debug("setBadgeCountSony OK");
    }

    public static void setBadgeCountDefault(Context context, int badgeCount) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", getContextPackageName(context));
        intent.putExtra("badge_count_class_name", getEntryActivityName(context));
        context.sendBroadcast(intent);
        S.debug("setBadgeCountDefault OK");
    }

    /**
     * Identical to the default broadcast, plus a badge_vip_count extra fixed at 0.
     */
    public static void setBadgeCountAsus(Context context, int badgeCount) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", badgeCount);
        intent.putExtra("badge_count_package_name", getContextPackageName(context));
        intent.putExtra("badge_count_class_name", getEntryActivityName(context));
        intent.putExtra("badge_vip_count", 0); //no VIP_count needed
        context.sendBroadcast(intent);
        S.debug("setBadgeCountAsus OK");
    }

    /**
     * Sends two broadcasts. The first names the target component in ComponentName's short
     * flattened form ("package/.Class" when the class lies inside the package). The second
     * identifies the app by package name alone.
     */
    public static void setBadgeCountHtc(Context context, int badgeCount) {
        Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
        intent.putExtra("com.htc.launcher.extra.COMPONENT",
                new ComponentName(getContextPackageName(context), getEntryActivityName(context)).flattenToShortString());
        intent.putExtra("com.htc.launcher.extra.COUNT", badgeCount);
        context.sendBroadcast(intent);
        intent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
        intent.putExtra("packagename", getContextPackageName(context));
        intent.putExtra("count", badgeCount);
        context.sendBroadcast(intent);
        S.debug("setBadgeCountHtc OK");
    }

    /**
     * Identifies the app by package name only; no activity class is sent.
     */
    public static void setBadgeCountAdw(Context context, int badgeCount) {
        Intent intent = new Intent("org.adw.launcher.counter.SEND");
        intent.putExtra("PNAME", getContextPackageName(context));
        intent.putExtra("COUNT", badgeCount);
        context.sendBroadcast(intent);
        S.debug("setBadgeCountAdw OK");
    }

    /**
     * Sends package, count and entry activity class as plain-named extras.
     */
    public static void setBadgeCountApex(Context context, int badgeCount) {
        Intent intent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");
        intent.putExtra("package", getContextPackageName(context));
        intent.putExtra("count", badgeCount);
        intent.putExtra("class", getEntryActivityName(context));
        context.sendBroadcast(intent);
        S.debug("setBadgeCountApex OK");
    }

    /**
     * Writes through a content provider instead of broadcasting. The tag has the form
     * "package/fully.qualified.EntryActivity". ContentResolver.insert throws
     * IllegalArgumentException for an unknown authority, so that case is logged as the provider
     * missing. Every exception is swallowed here, so setBadgeCount never sees errors from this
     * path.
     */
    public static void setBadgeCountNova(Context context, int badgeCount) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("tag", getContextPackageName(context) + "/" + getEntryActivityName(context));
            cv.put("count", badgeCount);
            context.getContentResolver()
                    .insert(Uri.parse("content://com.teslacoilsw.notifier/unread_count"), cv);
            Log.d("BadgeUtils", "setBadgeCountNova OK");
        } catch (IllegalArgumentException e) {
            S.err("TeslaUnread is not installed: " + e);
        } catch (Exception e) {
            S.err("BadgeCountNova error: " + e, e);
        }
    }

    /**
     * Sends package, count and entry class in the namespaced extras this launcher's broadcast
     * expects.
     */
    public static void setBadgeCountSolid(Context context, int badgeCount) {
        Intent intent = new Intent("com.majeur.launcher.intent.action.UPDATE_BADGE");
        intent.putExtra("com.majeur.launcher.intent.extra.BADGE_PACKAGE",
                getContextPackageName(context));
        intent.putExtra("com.majeur.launcher.intent.extra.BADGE_COUNT", badgeCount);
        intent.putExtra("com.majeur.launcher.intent.extra.BADGE_CLASS",
                getEntryActivityName(context));
        context.sendBroadcast(intent);
        Log.d("BadgeUtils", "setBadgeCountSolid OK");
    }
}
