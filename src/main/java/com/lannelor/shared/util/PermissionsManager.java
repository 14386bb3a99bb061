/*
 * Decides whether to ask Android for storage or notification permissions, shows a rationale dialog
 * first when the system advises one, and checks results from permission callbacks. The request
 * methods pass dialog id 189 or 204, which onCreateDialog turns into a dialog whose OK or cancel
 * marks the rationale shown and calls the request method again, which then asks the system
 * directly. Static flags hold this per-process state: whether each rationale was shown and whether
 * notifications were already prompted this session.
 */
package com.lannelor.shared.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lannelor.push.PushRegistrationManager;
import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.ILog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import utils.NamedLogger;

public abstract class PermissionsManager
{
    public static final ILog s_logger = new NamedLogger("PermissionsManager");
    /**
     * Declared before the request codes so it is initialized before the reg() calls below use it.
     */
    public static final AtomicInteger s_reqCodeGenerator = new AtomicInteger();

    public static final String[] EXTSTORE_REQUIRED_PERMISSIONS =
    {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    public static final String[] NOTIFICATIONS_REQUIRED_PERMISSIONS =
    {
            Manifest.permission.POST_NOTIFICATIONS };

    public static boolean s_storagePermissionsRationaleDialogShown;
    public static boolean s_notificationsPermissionPromptedInSession;
    public static boolean s_notificationsPermissionRationaleDialogShown;

    /**
     * Static fields initialize in declaration order and reg() adds 10 per call, giving camera 10,
     * fingerprint 20, storage 30 and notifications 40.
     */
    public static final int PERMISSION_REQUEST_CAMERA = reg();
    public static final int PERMISSION_REQUEST_FINGERPRINT = reg();
    public static final int PERMISSION_REQUEST_STORAGE = reg();
    public static final int PERMISSION_REQUEST_NOTIFICATIONS = reg();

    public static int reg()
    {
        return s_reqCodeGenerator.addAndGet(10);
    }

    public static boolean requestExternalStoragePermissionsIfNeeded(Activity activity)
    {

        // From API 30 nothing is requested and false is returned, the same value as when already
        // granted.
        if (Build.VERSION.SDK_INT >= 30)
        {
            return false;
        }
        return requestPermissionsIfNeeded(activity,
                PERMISSION_REQUEST_STORAGE,
                EXTSTORE_REQUIRED_PERMISSIONS,
                189,
                dialogId -> !s_storagePermissionsRationaleDialogShown
        );
    }

    public static boolean requestNotificationsPermissionIfNeeded(Activity activity)
    {
        // Without Google Play services no prompt is made; the result is only whether the
        // permission is held.
        if (!PushRegistrationManager.isGooglePlayServicesAvailable())
        {
            return PermissionsManager.isPermissionsGranted(activity,
                    NOTIFICATIONS_REQUIRED_PERMISSIONS);
        }

        // Once prompted this session, later calls only report the held state.
        if (s_notificationsPermissionPromptedInSession)
        {
            return PermissionsManager.isPermissionsGranted(activity,
                    NOTIFICATIONS_REQUIRED_PERMISSIONS);
        }

        // The predicate ignores its argument and returns true while the rationale has not been
        // shown.
        Predicate rationaleDialogChecker =
                dialogId -> !s_notificationsPermissionRationaleDialogShown;
        // The session flag is set only when this call goes straight to the system prompt. Example:
        // on the first call with a rationale advised, the flag stays clear and dialog 204 shows;
        // OK sets the shown flag, the re-entry then sets the session flag and requests the
        // permission.
        if (!rationaleDialogChecker.test(null))
        {
            s_notificationsPermissionPromptedInSession = true;
        }
        else if (!PermissionsManager.shouldShowRequestPermissionRationale(activity,
                NOTIFICATIONS_REQUIRED_PERMISSIONS))
        {
            s_notificationsPermissionPromptedInSession = true;
        }
        // True when a system request or rationale dialog was started, false when the permission is
        // already held.
        return requestPermissionsIfNeeded(activity, PERMISSION_REQUEST_NOTIFICATIONS,
                NOTIFICATIONS_REQUIRED_PERMISSIONS,
                204, rationaleDialogChecker);
    }

    public static boolean isStoragePermissionsGranted(String[] permissions,
                                                      int[] grantResults)
    {
        // from API 30 on storage permissions are treated as granted
        return Build.VERSION.SDK_INT >= 30
                || isPermissionsGranted(EXTSTORE_REQUIRED_PERMISSIONS, permissions, grantResults);
    }

    public static boolean isNotificationsPermissionGranted(String[] permissions,
                                                           int[] grantResults)
    {
        return isPermissionsGranted(NOTIFICATIONS_REQUIRED_PERMISSIONS, permissions, grantResults);
    }

    /**
     * Returns false and does nothing when all permissions are held; otherwise returns true after
     * requesting them under permissionRequestCode or showing dialog rationaleDialogId. The dialog
     * is chosen only when the predicate says it has not been shown and the system advises a
     * rationale for at least one permission.
     */
    public static boolean requestPermissionsIfNeeded(Activity activity,
                                                     int permissionRequestCode,
                                                     String[] requiredPermissions,
                                                     int rationaleDialogId,
                                                     Predicate checkRationaleDialogShown)
    {
        if (isPermissionsGranted(activity, requiredPermissions))
        {
            return false;
        }

        if (!checkRationaleDialogShown.test(null) || !shouldShowRequestPermissionRationale(
                activity, requiredPermissions))
        {
            ActivityCompat.requestPermissions(activity,
                    requiredPermissions,
                    permissionRequestCode);
            s_logger.log(".requestStoragePermissionsIfNeeded permissions " +
                    permissionsAsString(requiredPermissions) + "requested");
        }
        else
        {
            activity.showDialog(rationaleDialogId);
            s_logger.log(".requestStoragePermissionsIfNeeded permissions rationale dialog shown for permissions: " +
                    permissionsAsString(requiredPermissions));
        }
        return true;
    }

    /**
     * Joins with commas and drops the trailing one, e.g. {A, B} gives A,B; an empty array gives an
     * empty string.
     */
    public static String permissionsAsString(String[] permissions)
    {
        StringBuilder sb = new StringBuilder();
        for (String p : permissions)
        {
            sb.append(p);
            sb.append(",");
        }
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * Each required permission must appear in permissions and have PERMISSION_GRANTED at the same
     * index in grantResults; any missing one, as with empty result arrays, yields false, while an
     * empty required array yields true.
     */
    public static boolean isPermissionsGranted(String[] requiredPermissions,
                                               String[] permissions,
                                               int[] grantResults)
    {
        List perms = Arrays.asList(permissions);
        for (String required : requiredPermissions)
        {
            int permInd = perms.indexOf(required);
            if (permInd == -1)
            {
                return false;
            }
            if (grantResults[permInd] != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the context holds every listed permission; an empty array gives true.
     */
    public static boolean isPermissionsGranted(Context context, String[] permissions)
    {
        for (String perm : permissions)
        {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the system advises a rationale for any one of the permissions.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] perms)
    {
        for (String p : perms)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the rationale dialogs for ids 189 and 204; other ids, or either id on an API level
     * where it does not apply, return null.
     */
    public static Dialog onCreateDialog(int id, Bundle args, Activity activity)
    {
        switch (id)
        {
        case 189:
            if (Build.VERSION.SDK_INT < 30)
            {
                // OK and cancel share this action: marking the rationale shown first makes the
                // re-entered request skip the dialog and ask the system, then the dialog is
                // removed so it is rebuilt next time.
                Runnable okAction = () ->
                {
                    s_storagePermissionsRationaleDialogShown = true;
                    requestExternalStoragePermissionsIfNeeded(activity);
                    activity.removeDialog(189);
                };
                return BaseUIUtil.createDialogBuilder(activity)
                        .setTitle(L.getString(R.string.PERMISSSION_REASON))
                        .setMessage(L.getWhiteLabeledString(R.string.EXTERNAL_STORAGE_ACCESS_EXPLANATION_V2, "${mobileTws}"))
                        .setPositiveButton(R.string.OK, (dialog, which) -> okAction.run())
                        .setOnCancelListener(d -> okAction.run())
                        .create();
            }
            return null;
        case 204:
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so no rationale dialog
            // is built below it.
            if (Build.VERSION.SDK_INT >= 33)
            {
                Runnable okAction = () ->
                {
                    s_notificationsPermissionRationaleDialogShown = true;
                    requestNotificationsPermissionIfNeeded(activity);
                    activity.removeDialog(204);
                };
                return BaseUIUtil.createDialogBuilder(activity)
                        .setTitle(L.getString(R.string.NOTIFICATIONS_PERMISSION_REASON))
                        .setMessage(L.getString(R.string.NOTIFICATIONS_PERMISSION_EXPLANATION))
                        .setPositiveButton(R.string.OK, (dialog, which) -> okAction.run())
                        .setOnCancelListener(d -> okAction.run())
                        .create();
            }
            return null;
        default:
            return null;
        }
    }

    /**
     * Lets callers set the rationale flags directly, e.g. clearing one so the rationale can be
     * offered again.
     */
    public static void notificationsPermissionRationaleDialogShown(boolean shown)
    {
        s_notificationsPermissionRationaleDialogShown = shown;
    }

    public static void storagePermissionsRationaleDialogShown(boolean shown)
    {
        s_storagePermissionsRationaleDialogShown = shown;
    }
}
