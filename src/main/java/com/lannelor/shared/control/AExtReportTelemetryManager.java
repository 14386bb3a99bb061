/*
 * Reports two user actions to telemetry at most once each, as long as the persisted flag stays
 * set. Each report method checks its own persisted flag in the user storage. When the flag is
 * unset, the method builds an event JSON, sends it through the inherited sender and logs the
 * analytics event. It then sets the flag so later calls do nothing. If building the JSON fails,
 * the error is only logged and the flag stays unset, so the next call tries again.
 */
package com.lannelor.shared.control;

import com.lannelor.shared.app.Analytics;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;

import control.ExtReportTelemetryManager;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public final class AExtReportTelemetryManager extends ExtReportTelemetryManager {
    public static final AExtReportTelemetryManager INSTANCE = new AExtReportTelemetryManager();

    /**
     * Looked up on every call instead of cached, so each check reads the storage's current
     * instance.
     */
    public final IUserPersistentStorage userPersistentStorage() {
        return UserPersistentStorage.instance();
    }

    public void reportTradingPermissionOptionsTapped() {
        if (!userPersistentStorage().tradingPermissionOptionsTapped()) {
            try {
                JSONObject dataJson =
                        new JSONObject().put("a", "ext_report_event")
                                        .put("c",
                                             "native_trading_permission_options_tapped");
                sendExtReportTelemetryMessage(dataJson);
                Analytics.logEventIfNeeded(Analytics.Event.TRADING_PERMISSION_OPTIONS_TAPPED);
                // Set only after the send and the analytics log have run, so a JSON failure before
                // this point does not suppress a retry.
                userPersistentStorage().tradingPermissionOptionsTapped(true);
            }
            catch (JSONException e) {
                S.err(e);
            }
        }
    }

    public void reportOptionsToolsOpened() {
        if (!userPersistentStorage().optionsToolsOpened()) {
            try {
                JSONObject dataJson =
                        new JSONObject().put("a", "ext_report_event")
                                        .put("c",
                                             "native_options_tools_menu_opened");
                sendExtReportTelemetryMessage(dataJson);
                Analytics.logEventIfNeeded(Analytics.Event.OPTIONS_TOOLS_OPENED);
                // Same order as the permission report: the flag is written last.
                userPersistentStorage().optionsToolsOpened(true);
            }
            catch (JSONException e) {
                S.err(e);
            }
        }
    }
}
