/*
 * Supplies activity behaviour shared across screens. It turns a numeric dialog id into a ready
 * Dialog by delegating to the matching factory, and checks whether an activity offers page
 * configuration. It also keeps two process-wide static references, the last activity class and the
 * top-most activity instance. The dialog method receives the activity as a parameter because the
 * class is not itself an Activity. The static pair is read and written through static accessors
 * with no locking, so the value read is simply the last one written.
 */
package com.lannelor.shared.interfaces;

import account.AllocationDataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.alerts.AlertsUtility;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.login.ReadOnlyAccessDialogFactory;
import com.lannelor.shared.activity.quotes.FutureRollDialog;
import com.lannelor.shared.log.Uploader;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.util.BaseUIUtil;

import utils.AdvErrorDialogData;

public abstract class SharedBaseActivityLogic {
    /**
     * Public and static, so one value is shared by all instances and can be written directly as
     * well as through the setter below; it is null until first set.
     */
    public static Class s_lastActivity;
    /**
     * Holds an Activity instance rather than a class; like the field above, it is null until set
     * and keeps whatever was assigned last.
     */
    public static Activity s_topMostActivity;

    /**
     * Switches on the managed-dialog id and returns the dialog from the matching factory. args is
     * read only for id 26, and any id with no case falls through to null.
     */
    public Dialog onCreateDialog(int id, Bundle args, final Activity activity) {
        switch (id) {
            /********************************************************************************************
             * LOG UPLOADER PROGRESS
             ********************************************************************************************/
            case 10:
                return Uploader.createProgressDialog(activity);

            /********************************************************************************************
             * LOG UPLOADER DIALOG
             ********************************************************************************************/
            case 9:
                return Uploader.createDialog(activity);

            /********************************************************************************************
             * ROK REQUEST PROGRESS
             ********************************************************************************************/
            case 45:
                return ReadOnlyAccessDialogFactory.createROKeyRequestProgressDialog(activity);

            /********************************************************************************************
             * ROK REQUEST FAIL
             ********************************************************************************************/
            case 46:
                return ReadOnlyAccessDialogFactory.createROKeyRequestFailDialog(activity);

            /********************************************************************************************
             * OPEN ACCOUNT MANAGEMENT FAILED
             ********************************************************************************************/
            case 48:
                return AssoAuthenticator.createAccountManagementOpenFailDialog(activity);

            /********************************************************************************************
             * OPEN EVENT TRADER FAILED
             ********************************************************************************************/
            case 206:
                return AssoAuthenticator.createEventTraderOpenFailDialog(activity);

            /********************************************************************************************
             * OPEN BROWSER FAILED
             ********************************************************************************************/
            case 76:
                // Reads the last failed URL data at creation time, so the message reflects
                // whichever failure was recorded most recently.
                AdvErrorDialogData dialogData = StatefullSubscription.lastFailedUrl();

                // Dismissing calls removeDialog(76), which drops the managed dialog so the next
                // showDialog(76) runs this method again and picks up a newer failure message
                // instead of reusing the old dialog.
                return BaseUIUtil.createDialogBuilder(activity)
                        .setTitle(R.string.FAILED_TO_OPEN_LINK)
                        .setMessage(dialogData.msg())
                        .setPositiveButton(R.string.OK, null)
                        .setOnDismissListener(dialog -> activity.removeDialog(76))
                        .create();
            case 60:
                return FutureRollDialog.create(activity);
            // args must be non-null here because getString is called on it. The order account key
            // is used to find the account, and the result is handed to the alert email dialog.
            case 26: {
                // recalculate current name of the account (can be changed)
                return AlertsUtility.createAlertEmailDialog(activity,
                        AllocationDataHolder.findAccountByAllocId(args.getString("com.lannelor.act.order.account")));
            }
        }

        return null;
    }

    /**
     * instanceof is false for null and for any activity that does not implement IPageConfigurable,
     * so both return false before the cast; otherwise the answer comes from configItemsPresent.
     */
    public static boolean isPageConfigurable(Activity act) {
        if (!(act instanceof IPageConfigurable)) {
            return false;
        }

        IPageConfigurable page = (IPageConfigurable) act;

        return page.configItemsPresent();
    }

    /**
     * Returns the shared static value with no synchronization, or null if nothing has been set
     * yet.
     */
    public static Class lastActivity() {
        return s_lastActivity;
    }

    public static void lastActivity(Class lastActivity) {
        s_lastActivity = lastActivity;
    }

    public static Activity topMostActivity() {
        return s_topMostActivity;
    }

    /**
     * Overwrites the previous reference unconditionally; passing null clears it.
     */
    public static void topMostActivity(Activity topMostActivity) {
        s_topMostActivity = topMostActivity;
    }
}
