/*
 * Reads a record's trading permission state and ineligibility reasons, and opens the permission or
 * funding page in a browser through an SSO action. The three-argument openEnableTradingPage does
 * the work; the two shorter overloads pass either a null params map or a null record. On a null
 * activity the three-argument method reports the problem instead of opening a page.
 */
package com.lannelor.activity.contractdetails;

import android.app.Activity;
import android.text.Html;

import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Record;

import java.util.HashMap;
import java.util.Map;

import ssoserver.SsoAction;

import utils.S;

public abstract class TradingPermissionsTradingUtils {

    /**
     * Without params, the action and conid are derived from the record.
     */
    public static void openEnableTradingPage(final Record record, final Activity activity) {
        openEnableTradingPage(record, activity, null);
    }
    /**
     * Opens the Enable Trading page with the given parameters.
     * @param activity activity used to open the browser
     */
    public static void openEnableTradingPage(final Activity activity, Map<String, String> params) {
        openEnableTradingPage (null, activity, params);
    }

    public static void openEnableTradingPage(final Record record, final Activity activity,
                                             Map<String, String> params) {
        if (activity != null) {
            // The beta permission action is the starting point when AllowedFeatures.impactBuild()
            // holds.
            SsoAction action = AllowedFeatures.impactBuild() ? SsoAction.TRADE_PERMISSION_BETA : SsoAction.TRADE_PERMISSION;
            Map<String, String> extraParams = new HashMap<String, String>();

            // Caller params replace the record logic entirely: no conid is added and no switch to
            // funding is made.
            if (BaseUtils.isNull(params)){
                if (record != null ){
                    // A permission value of -1 sends the user to funding instead of the permission
                    // page.
                    if (noTradingPermissionAndFund(record)) {
                        action = SsoAction.FUND_ACCOUNT;
                    }
                    extraParams.put("conid", String.valueOf(record.conidExchObj().conid()));
                }else{
                    // With neither params nor a record, the page still opens, carrying only the
                    // action's own parameters.
                    S.err("Record should not be null during opening Trading permission page.");
                }
            }else{
                extraParams.putAll(params);
            }

            // The action's own parameters go in last, so on a key clash they overwrite the
            // caller's params or the conid.
            extraParams.putAll(action.extraParams());

            // The new SsoAction reuses the chosen action's action and service names, adding true
            // and the merged parameters.
            AssoAuthenticator.openBrowser(activity, new SsoAction(action.action(), action.service(), true, extraParams));
        } else {
            S.err("Activity is null during opening Enable Trade sso.");
        }
    }

    public static boolean hasTradingPermission(Record record) {
        // These three checks read the same value through S.safeUnbox with 1 as the second argument
        // and test it for 1, 0 and -1, so at most one of them holds for a given record.
        return 1 == S.safeUnbox(record.hasTradingPermission(), 1);
    }

    public static boolean noTradingPermission(Record record) {
        return 0 == S.safeUnbox(record.hasTradingPermission(), 1);
    }

    public static boolean noTradingPermissionAndFund(Record record){
        return -1 == S.safeUnbox(record.hasTradingPermission(), 1);
    }

    public static boolean showNonTradeableWarning(Record record) {
        // Any non-null reasons array, even an empty one, triggers the warning.
        return record.tradingIneligibilityReasons() != null;
    }

    /**
     * Reasons are joined with HTML line breaks and read as HTML; null gives an empty string.
     */
    public static CharSequence formatTradingIneligibilityReasons(final String[] reasons) {
        if (reasons == null) return "";
        final StringBuilder sb = new StringBuilder();
        // Example: {"A", "B"} becomes "A<br>B", shown as two lines; the reasons themselves are
        // parsed as HTML too.
        for (int i = 0; i < reasons.length; i++) {
            sb.append(reasons[i]);
            if (i < reasons.length - 1) sb.append("<br>");
        }
        return Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY);
    }

}
