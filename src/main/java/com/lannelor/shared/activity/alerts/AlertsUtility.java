/*
 * Static helpers for trade alerts. They compare MTA alerts, map a server timezone string onto one
 * of the allowed timezone labels, check e-mail syntax, and build the first-trade and e-mail
 * dialogs that create and then activate an alert. UpdateMtaState drives a subscription through
 * fetching the MTA alert, making sure it has a trade condition and saving it only when it changed.
 * Shared state lives in Control.instance(), Config.INSTANCE, SharedPersistentStorage and the
 * hidden flag of dialog 25. The save path runs doAction, then the worker task, then
 * onMtaRequested, then updateMtaAlert, and ends in clearStateSync or the failed state.
 */
package com.lannelor.shared.activity.alerts;

import account.Account;

import alerts.ActivateAlert;
import alerts.AlertInfo;
import alerts.AlertStatus;
import alerts.ConditionType;
import alerts.IAlertRequestResponseListener;
import alerts.SendAlert;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.activity.mta.MtaAdapter;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.Suppressible;
import com.lannelor.shared.msg.SuppressibleDialog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import mta.MtaAlertDetails;

import utils.ArString;
import utils.S;

/**
 * Declared abstract and holds only static members and nested types, so it is never instantiated
 * and serves as a namespace for these helpers.
 */
public abstract class AlertsUtility {

    /**
     * E-mails must match first. The condition lists are then sorted into fresh copies, so the
     * alerts' own lists are left in their order. Two alerts with the same conditions in a
     * different order therefore compare equal, while a repeated condition on one side only makes
     * them differ.
     */
    public static boolean mtaAlertsEquals(AlertInfo alert1, AlertInfo alert2) {
        if (!BaseUtils.equals(alert1.email(), alert2.email())) {
            return false;
        }

        ArrayList<AlertInfo.ConditionInfo> conditions1 = new ArrayList<AlertInfo.ConditionInfo>(alert1.conditions());
        Comparator comparator = MTACONDITIONS_COMPARATOR;
        Collections.sort(conditions1, comparator);

        ArrayList<AlertInfo.ConditionInfo> conditions2 = new ArrayList<AlertInfo.ConditionInfo>(alert2.conditions());
        Collections.sort(conditions2, comparator);

        return conditions1.equals(conditions2);
    }

    /**
     * Narrows the allowed labels step by step: exact id, then same raw offset, then same DST flag,
     * then same region. It returns as soon as one candidate is left. For example, "id Server
     * (America/Chicago)" gives tzId "America/Chicago", which matches a label such as "Central Time
     * (America/Chicago)" directly.
     */
    public static String matchTimezone(String tzFromServer) {
        boolean logTzDetection = Control.logAll();
        if (logTzDetection) {
            S.warning("matchTimezone: " + tzFromServer);
        }

        String[] allowedTimezones = getTimezones();
        if (logTzDetection) {
            S.warning(" allowedTimezones: " + Arrays.toString(allowedTimezones));
        }

        String tzId = tzFromServer;
        // Only the first '(' and the first ')' are used. Without both, the whole server string is
        // treated as the id.
        int from = tzFromServer.indexOf('(');
        int to = tzFromServer.indexOf(')');
        if (from != -1 && to != -1) {
            tzId = tzFromServer.substring(from + 1, to); // we can get tzId from string, i.e: "id Server (America/Chicago)"
        }

        for (int i = 0; i < allowedTimezones.length; i++) {
            String timezone = allowedTimezones[i];
            if (hasTheSameId(timezone, tzId)) {
                if (logTzDetection) {
                    S.warning("  found in allowedTimezones at index " + i + " -> " + timezone);
                }
                return timezone;
            }
        }

        if (logTzDetection) {
            S.warning(" not found in allowedTimezones. need to match similar timezone by offset");
        }

        TimeZone timeZone = TimeZone.getTimeZone(tzId);
        if (logTzDetection) {
            S.warning(" timeZone=" + timeZone);
        }
        if (timeZone == null) {
            timeZone = TimeZone.getTimeZone("GMT"); // set to GMT to avoid NPE
            tzId = timeZone.getID();
        }

        // The raw offset is in milliseconds and ignores daylight saving, so zones that differ only
        // in DST rules land in the same offset group here.
        int tzOffsetFromServer = timeZone.getRawOffset();
        if (logTzDetection) {
            S.warning("  rawOffset=" + tzOffsetFromServer);
        }

        //filter by TZ offset
        List<String> filteredAllowedTimezones = new ArrayList<String>();
        // Lists every JDK zone id whose raw offset equals the server zone's. Each allowed label is
        // then checked against each of these ids with hasTheSameId.
        String[] postfilteredAvailableTimeZones = TimeZone.getAvailableIDs(tzOffsetFromServer);
        if (logTzDetection) {
            S.warning(" timezones with the same offset: " + Arrays.toString(postfilteredAvailableTimeZones));
        }

        for (int i = 0; i < allowedTimezones.length; i++) {
            String allowedTimezone = allowedTimezones[i];
            for (int j = 0; j < postfilteredAvailableTimeZones.length; j++) {
                String availableTimeZone = postfilteredAvailableTimeZones[j];
                if (hasTheSameId(allowedTimezone, availableTimeZone)) {
                    if (logTzDetection) {
                        S.warning("    matched: '" + allowedTimezone + "'");
                    }
                    filteredAllowedTimezones.add(allowedTimezone);
                }
            }
        }

        int foundTimeZones = filteredAllowedTimezones.size();
        if (logTzDetection) {
            S.warning(" got " + foundTimeZones + " matched AllowedTimezones: " + filteredAllowedTimezones);
        }
        // With no candidate left, the result is a label built for GMT by getTimezoneName, and it
        // may not be one of the allowed labels.
        if (foundTimeZones == 0) { // nothing was found - use something
            if (logTzDetection) {
                S.warning(" NOT matched at all -> use GMT");
            }
            timeZone = TimeZone.getTimeZone("GMT");
            return getTimezoneName(timeZone);
        } else if (foundTimeZones == 1) {
            if (logTzDetection) {
                S.warning(" Got SINGLE matched allowed timezone: " + filteredAllowedTimezones.get(0));
            }
            return filteredAllowedTimezones.get(0);
        }

        // The DST flag comes from the server's zone. Only candidates whose own zone has the same
        // useDaylightTime value are kept in the next list.
        boolean isDST = timeZone.useDaylightTime();
        if (logTzDetection) {
            S.warning(" Got MULTIPLE matched allowed timezones, try to filter by DST flag. useDaylightTime=" + isDST);
        }
        List<String> postFilteredDstTimezones = new ArrayList<String>();
        for (String allowedTimeZone : filteredAllowedTimezones) {
            TimeZone tz = TimeZone.getTimeZone(allowedTimeZone);
            if (tz != null) {
                boolean isDstForThisTimezone = tz.useDaylightTime();
                if (logTzDetection) {
                    S.warning("  allowedTimezone(" + allowedTimeZone + ") isDst=" + isDstForThisTimezone);
                }
                if (isDST == isDstForThisTimezone) {
                    postFilteredDstTimezones.add(allowedTimeZone);
                }
            }
        }

        int countAfterDstFilter = postFilteredDstTimezones.size();
        if (logTzDetection) {
            S.warning(" got " + countAfterDstFilter + " same DST=" + isDST + " matched AllowedTimezones: " + postFilteredDstTimezones);
        }
        // An empty DST result keeps the offset-filtered list unchanged, and the region step below
        // works on that list.
        if (countAfterDstFilter == 0) { // nothing was found - use last filter results
        } else if (countAfterDstFilter == 1) {
            if (logTzDetection) {
                S.warning(" Got SINGLE matched allowed timezone with the same DST=" + isDST + ": " + postFilteredDstTimezones.get(0));
            }
            return postFilteredDstTimezones.get(0);
        } else {
            // we got more then one so override old values and try further filtering
            filteredAllowedTimezones = postFilteredDstTimezones;
        }

        /* cut down by the region part of the timezone id,
        * i.e. for America/Chicago keep only allowed timezones from the America region
        * */
        int endIdx = tzId.indexOf('/');
        // A tzId without a region part, such as "GMT", gives no region to compare, so the first
        // remaining candidate wins.
        if (endIdx == -1) {
            if (logTzDetection) {
                S.warning(" no region for current timezone(" + tzId + "): use matched allowed timezone: " + filteredAllowedTimezones.get(0));
            }
            return filteredAllowedTimezones.get(0);
        }

        // For "America/Chicago" the region is "America".
        String timeZoneRegion = tzId.substring(0, endIdx);
        if (logTzDetection) {
            S.warning(" Got MULTIPLE matched allowed timezone with the same DST=" + isDST + ", try to filter by region='" + timeZoneRegion + "'");
        }

        List<String> postFilteredTimeZonesByRegion = new ArrayList<String>();
        for (String timezone : filteredAllowedTimezones) {
            if (logTzDetection) {
                S.warning("  allowedTimezone=" + timezone);
            }
            // take a part inside brackets, f.e: "Pacific Time (US/Pacific)"
            int start = timezone.indexOf('(');
            // Labels without a bracketed id, or whose id has no '/', are skipped. They can still
            // be returned by the fallback below.
            if (start == -1) {
                continue;
            }

            int end = timezone.indexOf(')', start);
            if (end == -1) {
                continue;
            }

            // For "Pacific Time (US/Pacific)" this gives "US/Pacific", and the region below
            // becomes "US".
            String tzIdFromAllowed = timezone.substring(start + 1, end);
            if (logTzDetection) {
                S.warning("   allowedTimezoneId=" + tzIdFromAllowed);
            }
            int endAllowedIdx = tzIdFromAllowed.indexOf('/');
            if (endAllowedIdx == -1) {
                continue;
            }

            String regionAllowed = tzIdFromAllowed.substring(0, endAllowedIdx);
            if (logTzDetection) {
                S.warning("    regionAllowed=" + regionAllowed);
            }
            if (timeZoneRegion.equals(regionAllowed)) {
                postFilteredTimeZonesByRegion.add(timezone);
            }
        }

        int postFilteredByRegionCount = postFilteredTimeZonesByRegion.size();
        if (logTzDetection) {
            S.warning(" got " + postFilteredByRegionCount + " same DST=" + isDST + ", same region=" + timeZoneRegion + " matched AllowedTimezones: " + postFilteredTimeZonesByRegion);
        }
        // When no candidate shares the region, the order of the allowed timezone list decides the
        // answer.
        if (postFilteredByRegionCount == 0) { // just use first available filteredAllowed
            if (logTzDetection) {
                S.warning(" return first filteredAllowed: " + filteredAllowedTimezones.get(0));
            }
            return filteredAllowedTimezones.get(0);
        }
        if (logTzDetection) {
            S.warning(" return first filtered region Allowed: " + postFilteredTimeZonesByRegion.get(0));
        }
        return postFilteredTimeZonesByRegion.get(0);
    }

    /**
     * True when the label ends with ')' and the last occurrence of tzId in it has '(' right before
     * it. For "Arizona Time (US/Arizona)" and "US/Arizona", lastIndexOf gives 14 and character 13
     * is '('. The check idStart <= 0 covers both "not found" (-1) and a match at 0, where no '('
     * can precede it. The short-circuit also keeps charAt from reading index -1.
     */
    public static boolean hasTheSameId(String timezone, String tzId) {
        // i.e. Arizona Time (US/Arizona)
        boolean endsWithBracket = timezone.endsWith(")");
        if (!endsWithBracket) {
            return false;
        }
        int idStart = timezone.lastIndexOf(tzId, timezone.length() - 1);
        int beforeIdPos = idStart - 1;
        if ((idStart <= 0) || (timezone.charAt(beforeIdPos) != '(')) {
            return false;
        }
        return true;
    }

    public static String getTimezoneName(TimeZone tz) {
        return getTimezoneName(tz, false); // search by name
    }

    /**
     * By name, the result is the locale's short standard-time display name followed by " (id)". By
     * offset, it is the raw offset in seconds: America/Chicago gives -21600000 ms, shown as
     * "-21600 (America/Chicago) DST", because that zone uses daylight time.
     */
    public static String getTimezoneName(TimeZone tz, boolean searchByOffset) {
        String tmpTzID = tz.getID();
        String nameLocal = searchByOffset ? String.valueOf(tz.getRawOffset() / 1000) : tz.getDisplayName(false, TimeZone.SHORT, LanguageManager.getCurrentLocale());
        return nameLocal + " (" + tmpTzID + ")" + (searchByOffset && tz.useDaylightTime() ? " DST" : "");
    }

    /**
     * Returns an empty array when Control has no list, so the loops in matchTimezone simply find
     * nothing and fall through to the GMT label.
     */
    public static String[] getTimezones() {
        ArString arTzones = Control.instance().timezones();
        return (arTzones == null) ? new String[0] : arTzones.toStrArray();
    }

    public static boolean isEmailValid(String email) {
        return BaseUtils.isNotNull(email)
                ? email.matches("[a-zA-Z0-9.!#$%&'*+\\-/=?\\^_`{|}~-]+@[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+") : false;
    }

    /**
     * Control stores its defaults first. Then only the first condition with a timezone is written
     * to local storage; the return stops the loop there. Nothing is written when there are no
     * conditions or none has a timezone.
     */
    public static void saveMtaDefaultsIfNeeded(AlertInfo mtaAlertInfo) {
        Control.instance().saveMtaDefaultsIfNeeded(mtaAlertInfo);
        AbstractCollection<AlertInfo.ConditionInfo> conditions = mtaAlertInfo.conditions();
        IPersistentStorage localStorage = SharedPersistentStorage.instance();
        if (conditions != null) {
            for (AlertInfo.ConditionInfo condition : conditions) {
                if (BaseUtils.isNotNull(condition.timeZone())) {
                    localStorage.timeZone(condition.timeZone());
                    return;
                }
            }
        }
    }

    /**
     * A missing account is logged and yields no dialog. The dialog uses id 26 and is prefilled
     * with the stored e-mail. Its confirm action creates a default any-trade alert for that
     * address and account, and activates it only after creation succeeds.
     */
    public static SuppressibleDialog createAlertEmailDialog(final Activity activity, final Account account) {
        if (account == null) {
            S.err("AlertsUtility.createAlertEmailDialog failed: no account provided.");
            return null;
        }

        /* strip tabs and line breaks from the stored e-mail
        */
        String email = Config.INSTANCE.email();
        if (BaseUtils.isNotNull(email)) {
            // The stored value is cleaned before it is shown or sent: tabs, newlines and carriage
            // returns are removed, then the ends are trimmed.
            email = email.replaceAll("[\\t\\n\\r]", "").trim();
        }
        final String e = email; // final copy for use in the callbacks below
        return AlertsDialogFactory.createAlertEmailDialog(activity, 26, e,
                new Runnable() {
                    @Override
                    public void run() {
                        AlertInfo toSend = AlertInfo.createAnyTradeDefaultAlert(e, account);
                        // Created before the send so that the nested success listener can reach it
                        // and, on failure, read its failureReason.
                        final ActivateAlert activateAlertReq = new ActivateAlert();
                        // send to MTA
                        final SendAlert sendAlertReq = new SendAlert();
                        sendAlertReq.request(true, toSend, new IAlertRequestResponseListener() {
                            @Override
                            public void ok() {
                                if (S.extLogEnabled()) {
                                    S.log("New alert creation success");
                                }
                                // Once an alert exists, the first-trade prompt (dialog 25) is
                                // marked hidden so it is not offered again.
                                Suppressible.setDialogHidden(25);
                                // activate the created alert
                                activateAlertReq.request(sendAlertReq.alertId(), true, new IAlertRequestResponseListener() {
                                    @Override
                                    public void ok() {
                                        if (S.extLogEnabled()) {
                                            S.log("[alertId=" + sendAlertReq.alertId() + "] Alert status set to active=true");
                                        }
                                    }

                                    @Override
                                    public void fail() {
                                        S.err("[alertId=" + sendAlertReq.alertId() + ";active=true failed:" + activateAlertReq.failureReason());
                                        String errorMessage = "Activation/Deactivation failed:" + activateAlertReq.failureReason();
                                        showToast(errorMessage);
                                    }
                                });
                            }

                            @Override
                            public void fail() {
                                S.err("New alert creation failed:" + sendAlertReq.failureReason());
                                showToast(sendAlertReq.failureReason());
                            }

                            // A member of the send listener, so both the send failure and the
                            // nested activation failure can use it. Toast is posted through
                            // invokeInUIThread because Android widgets must be touched on the UI
                            // thread.
                            private void showToast(final String reason) {
                                BaseTwsPlatform.invokeInUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * Paid users get the prompt when the MTA feature is allowed, or whenever the account is an
     * allocation or the all group. Dialog 25 is shown with the account id in the bundle unless the
     * user already hid it; otherwise only a warning is logged.
     */
    public static void showInitTradeAlertDialogIfNeeded(Activity activity, Account account) {
        if ((BaseClient.instance().isPaidUser() && Control.instance().allowedFeatures().allowMobileTradingAssistant()) || isAlertAllowedForAccount(account)) {
            if (!Suppressible.getDialogHidden(25)) {
                Bundle args = new Bundle();
                args.putString("com.lannelor.act.order.account", account.accountOrAllocId());
                activity.showDialog(25, args);
            }
        } else {
            S.warning("OrderEditActivity.createFirstTradeAlertsDialog alert is restricted for " + account);
        }
    }

    /**
     * Requires a paid user and an account that Account classifies as an allocation or the all
     * group.
     */
    public static boolean isAlertAllowedForAccount(Account account) {
        BaseClient client = BaseClient.instance();
        return client.isPaidUser()
                && (Account.isAccountAllocation(account)
                || Account.isAllGroup(account));

    }

    /**
     * The MTA feature flag is read once, when the dialog is built. Yes and the default action
     * share onAction, while No only dismisses. Both paths mark dialog 25 hidden, so either answer
     * stops the prompt from returning.
     */
    public static SuppressibleDialog createFirstTradeAlertsDialog(final Activity activity, final Account account, final Runnable onBaseAction) {
        Control control = Control.instance();
        final  boolean allowMobileTradingAssistant = control.allowedFeatures().allowMobileTradingAssistant();

        SuppressibleDialog dialog = new SuppressibleDialog(activity, 25, false, false);
        final Runnable onAction = new Runnable() {
            @Override
            public void run() {
                // The prompt is dismissed before the next step. With MTA allowed, the caller's
                // action runs; otherwise dialog 26, the id that createAlertEmailDialog passes to
                // the factory, opens for the same account.
                dismissInitTradeDialog(activity);
                if (allowMobileTradingAssistant) {
                    onBaseAction.run();
                } else {
                    Bundle args = new Bundle();
                    args.putString("com.lannelor.act.order.account", account.accountOrAllocId());
                    activity.showDialog(26, args);
                }
            }
        };

        dialog.setMessage(L.getWhiteLabeledString(R.string.INIT_TRADE_ALERT, "${mobileTws}"));
        dialog.setDefaultAction(onAction);
        dialog.setPositiveButton(L.getString(R.string.YES), onAction);
        dialog.setNegativeButton(L.getString(R.string.NO),
                new Runnable() {
                    @Override
                    public void run() {
                        dismissInitTradeDialog(activity);
                    }
                });

        return dialog;
    }

    public static void dismissInitTradeDialog(Activity activity) {
        // The hidden flag is set even when activity is null. removeDialog drops the managed
        // dialog, so a later showDialog(25) builds a fresh one.
        Suppressible.setDialogHidden(25);
        if (activity != null) {
            activity.removeDialog(25);
        }
    }

    /**
     * An hourglass state that keeps the subscription busy while the MTA alert is fetched and
     * possibly rewritten. It ends through clearStateSync on success or unchanged data, or through
     * m_mtaFailedState when a request fails.
     */
    public static class UpdateMtaState extends StatefullSubscription.HourglassState {
        public StatefullSubscription m_subscription;
        public StatefullSubscription.FailedState m_mtaFailedState;
        public MtaAlertDetails m_mtaAlertDetailsRequest = new MtaAlertDetails();

        public UpdateMtaState(final StatefullSubscription subscription) {
            // HourglassState is an inner class of StatefullSubscription, so its constructor has to
            // be invoked through the enclosing subscription instance.
            subscription.super(false);
            m_subscription = subscription;
            // The failed state is bound to the same subscription, so showing its message replaces
            // this hourglass on that subscription.
            m_mtaFailedState = subscription.new FailedState(58, false);
        }

        @Override
        public void doAction() {
            // The superclass action runs first. The network request then goes to the AWorker task
            // queue instead of running on the caller's thread.
            super.doAction();
            AWorker.instance().addTask(new Runnable() {

                @Override
                public void run() {
                    // The first-trade prompt is hidden before fetching, because this path already
                    // deals with the MTA alert.
                    Suppressible.setDialogHidden(25);
                    m_mtaAlertDetailsRequest.requestMtaAlert(new IAlertRequestResponseListener() {
                        @Override
                        public void ok() {
                            onMtaRequested();
                        }

                        @Override
                        public void fail() {
                            final String errorMessage = m_mtaAlertDetailsRequest.failureReason();
                            S.err("requestMtaAlert FAIL: " + errorMessage);
                            m_mtaFailedState.showMessage(L.getString(R.string.MTA_ALERT_FAILED), errorMessage);
                        }
                    }, false);
                }
            });
        }

        /**
         * The fetched alert is kept untouched as the baseline, and all edits go into the copy from
         * duplicateForMta. That lets mtaAlertsEquals tell whether anything actually needs to be
         * saved.
         */
        public void onMtaRequested() {
            AlertInfo alertInfo = m_mtaAlertDetailsRequest.data();
            saveMtaDefaultsIfNeeded(alertInfo);

            AlertInfo alertToSave = alertInfo.duplicateForMta();
            S.debug("  initialMtaCreated=" + Config.INSTANCE.initialMtaCreated() + ", alert status = " + alertInfo.status());
            // Defaults are applied only the first time an MTA alert is set up locally and only
            // while the fetched alert is inactive. The flag is set after a successful save, so the
            // defaults are not applied again.
            if (!Config.INSTANCE.initialMtaCreated() && AlertStatus.isInactive(alertInfo.status())) {
                S.debug("  this is very first MTA alert - apply defaults...");
                MtaAdapter.applyDefaults(alertToSave);
                S.debug("   alert=" + alertToSave);
            }

            utils.ArrayList<AlertInfo.ConditionInfo> conditions = alertToSave.conditions();
            AlertInfo.ConditionInfo condition = null;
            // Only the first condition whose type equals CONDITION_TRADE's key counts; any later
            // trade conditions are left as they are.
            for (AlertInfo.ConditionInfo cond : conditions) {
                S.debug("  condition=" + cond);
                if (cond.type().intValue() == ConditionType.CONDITION_TRADE.key()) {
                    condition = cond;
                    S.debug("   got tradeCondition");
                    break;
                }
            }

            if (condition == null) {
                // bind the last condition with "or" to the added trade condition
                if (!conditions.isEmpty()) {
                    conditions.get(conditions.size() - 1).logicBind("o");
                }
                S.debug("  trade condition not found - adding new one...");
                // Appends the shared TRADE_CONDITION object to the copy's list, so the alert then
                // always has a trade condition before the comparison.
                conditions.add(AlertInfo.TRADE_CONDITION);
                S.debug("   alert=" + alertToSave);
            }

            // The comparison ignores condition order, so a copy that was only reordered is not
            // re-sent.
            if (!mtaAlertsEquals(alertInfo, alertToSave)) {
                updateMtaAlert(alertToSave);
            } else {
                S.debug("  alert was NOT changed, nothing to save");
                // nothing was changed -> nothing to save
                m_subscription.clearStateSync(this);
            }
        }

        /**
         * Sends the changed alert with the first request flag false, unlike the create path in
         * createAlertEmailDialog. Success records that the initial MTA alert exists and releases
         * the hourglass. Failure moves the subscription to the failed state with the server's
         * reason.
         */
        public void updateMtaAlert(final AlertInfo alertInfo) {
            Long alertId = alertInfo.id();
            S.debug("  alert was changed (alertId=" + alertId + "), saving...");
            // An alert without an id is not sent. The state is cleared in that case, so the
            // hourglass state does not remain set.
            if (alertId == null) {
                m_subscription.clearStateSync(this);
                return;
            }

            final SendAlert sendAlert = new SendAlert();
            sendAlert.request(false, alertInfo, new IAlertRequestResponseListener() {
                @Override
                public void ok() {
                    S.debug("send MtaAlert OK");
                    // Written only once. Later runs of onMtaRequested see true and skip the
                    // first-time defaults.
                    if (!Config.INSTANCE.initialMtaCreated()) {
                        Config.INSTANCE.initialMtaCreated(true);
                    }
                    m_subscription.clearStateSync(UpdateMtaState.this);
                }

                @Override
                public void fail() {
                    final String errorMessage = sendAlert.failureReason();
                    S.err("send MtaAlert FAILED: '" + errorMessage + "' : " + alertInfo);
                    m_mtaFailedState.showMessage(L.getString(R.string.MTA_ALERT_FAILED), errorMessage);
                }
            });
        }

    }

    /**
     * A raw Comparator: the Object overload casts both arguments and forwards to the typed
     * overload. Conditions are ordered by type, so types 1 and 3 give a negative result.
     * Conditions of the same type are ordered by the text toFixForCompare builds for each.
     */
    public static final Comparator MTACONDITIONS_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object o, Object o1) {
            return compare((AlertInfo.ConditionInfo) o, (AlertInfo.ConditionInfo) o1);
        }

        public int compare(AlertInfo.ConditionInfo c1, AlertInfo.ConditionInfo c2) {
            Integer t1 = c1 != null ? c1.type() : null;
            Integer t2 = c2 != null ? c2.type() : null;
            if (BaseUtils.equals(t1, t2)) {
                // same type: compare the textual representation of the conditions
                StringBuffer b1 = new StringBuffer();
                StringBuffer b2 = new StringBuffer();
                c1.toFixForCompare(b1);
                c2.toFixForCompare(b2);
                return b1.toString().compareTo(b2.toString());
            }
            return t1.compareTo(t2);
        }
    };

}
