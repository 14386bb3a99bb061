/*
 * Polls GStat for maintenance messages on a timer and turns the cached result into a UI label.
 * pollMaintenanceMessage registers the UI callback and pushes the current label at once. It then
 * schedules requestMaintenanceMessage every three minutes, starting early enough to keep that
 * spacing from the last query. Each response is applied on the UI thread: it replaces or clears
 * m_gstatMaintenanceMessages and then calls notifyListeners, which passes null or a notice label
 * to the callback. stopPollingMaintenanceMessage ends the timer and detaches the callback.
 */
package com.lannelor.shared.activity.login;

import android.os.Bundle;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import login.UserCredentials;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.BaseDeviceInfo;
import utils.S;
import utils.Timer;

// Handles the complete process of querying the GStat server for maintenance messages. The requested data is a json array
// whose messages contain markup formatting.
public class GStatManager {
    public static final GStatManager INSTANCE = new GStatManager();
    /**
     * Three minutes in milliseconds; it is both the repeat period and the minimum gap between
     * queries.
     */
    public static final long POLLING_INTERVAL = TimeUnit.MINUTES.toMillis(3);

    public GStatUiCallback m_notificationCallback;
    public Timer m_maintenanceTimer;
    /**
     * Wall-clock millis of the last timer tick; 0 means never queried, which makes the next poll
     * start at once.
     */
    public long m_lastMaintenanceQueryTime;
    /**
     * Read on the timer thread when a query is built and cleared from UI-thread callbacks;
     * volatile makes each write visible to the next read.
     */
    public volatile String m_userName;
    // The result from GStat must be a json data to be parsed, containing relevant maintenance info
    // (title, maintenance message, date info, etc.)
    public JSONArray m_gstatMaintenanceMessages;


    public static GStatManager instance() {
        return INSTANCE;
    }

    public void initialize() {
        m_lastMaintenanceQueryTime = 0;
        m_gstatMaintenanceMessages = null;
    }

    /**
     * A non-null savedInstanceState means the screen was recreated, so the cached messages and
     * query time are kept; the reset happens only on a fresh start with the feature on.
     */
    public void initialize(Bundle savedInstanceState) {
        if (AllowedFeatures.allowGStatMaintenance() && savedInstanceState == null) {
            instance().initialize();
        }
    }

    public JSONArray maintenanceMessages() {
        return m_gstatMaintenanceMessages;
    }

    public void userName(String userName) {
        m_userName = userName;
    }

    public void pollMaintenanceMessage(GStatUiCallback callback) {
        if (false == AllowedFeatures.allowGStatMaintenance()) {
            return;
        }

        this.m_notificationCallback = callback;
        // Pushes the cached state to the new callback right away, before any new query returns.
        notifyListeners();
        // Stops any earlier timer so repeated calls never leave two polling loops running.
        if (m_maintenanceTimer != null) {
            m_maintenanceTimer.stopTimer();
        }
        long sinceLastQuery = System.currentTimeMillis() - m_lastMaintenanceQueryTime;
        // Example: a query 60 s ago gives a delay of 180 - 60 = 120 s. After initialize the time
        // is 0, so sinceLastQuery far exceeds three minutes and the delay is 0.
        final long nextQueryDelay = POLLING_INTERVAL < sinceLastQuery ? 0 : POLLING_INTERVAL - sinceLastQuery;

        GStatCallback gstatCallback = new GStatCallback() {
            @Override
                  public void onNoContent() {
                // Responses arrive on the requester's thread and are moved to the UI thread before
                // any state is touched.
                BaseTwsPlatform.invokeInUIThread(() -> {
                    m_gstatMaintenanceMessages = null;
                    // onNoContent and fail also drop the stored user name, so later queries omit
                    // the user field until it is set again; done keeps it.
                    GStatManager.instance().userName(null);
                    notifyListeners();
                });
            }

            @Override
                  public void fail(String message) {
                BaseTwsPlatform.invokeInUIThread(() -> {
                    m_gstatMaintenanceMessages = null;
                    GStatManager.instance().userName(null);
                    notifyListeners();
                });
            }

            @Override
                  public void done(String response) {
                BaseTwsPlatform.invokeInUIThread(() -> {
                    try {
                        JSONArray maintenances = new JSONArray(response);
                        // An empty array is stored as null so that notifyListeners sends a null
                        // label.
                        m_gstatMaintenanceMessages = maintenances.length() == 0 ? null : maintenances;
                        notifyListeners();
                    } catch (JSONException e) {
                        // On bad JSON the previous messages stay cached, and listeners are
                        // notified with them.
                        S.err("GStat maintenance message cannot be parsed. Message: " + response, e);
                        notifyListeners();
                    }
                });
            }
        };

        // request maintenance notification after nextQueryDelay time, continue to do this in polling_interval of every 3 minutes
        m_maintenanceTimer = Timer.shedule("Gstat Maintenance Query Timer", nextQueryDelay, POLLING_INTERVAL, () -> {
            // The time is taken before the request is sent, so the gap is measured between sends,
            // not between responses.
            m_lastMaintenanceQueryTime = System.currentTimeMillis();
            requestMaintenanceMessage(gstatCallback);
        });
    }

    public final void notifyListeners() {
        if (m_notificationCallback != null) {
            // No messages gives a null label; one gives SYSTEM_NOTICE, and for example three give
            // SYSTEM_NOTICES formatted with 3.
            String label = null;
            if (m_gstatMaintenanceMessages != null) {
                label = maintenanceWarningLabel(m_gstatMaintenanceMessages);
            }
            m_notificationCallback.onMaintenanceChanged(label);

        }
    }

    // sending a request to GStat (actual method of connection depends on class GStatHttpRequester)
    public void requestMaintenanceMessage(GStatCallback cb) {
        JSONObject query = new JSONObject();


        // If a put throws, the error is logged and the request is still sent with the fields added
        // so far.
        try {
            query.put("p", BaseDeviceInfo.instance().buildId());
            query.put("lang", LanguageManager.getCurrentAppLang());
            query.put("format", "json");

            String user = m_userName;
            if (BaseUtils.isNotNull(user)) {
                query.put("user", UserCredentials.decrypt(user));
            }

            String lastLoginHost = Config.INSTANCE.lastLoginHost();
            query.put("peer", lastLoginHost); //Peer Value - what peer has the client most recently used

            query.put("ut", Config.INSTANCE.isPaperTrading() ? "paper" : "live"); // "User Type"
            query.put("tz", java.util.TimeZone.getDefault().getID()); // time zone
            String workbook = "genericwb"; // workbook in use
            if (BaseUtils.isNotNull(workbook)) {
                query.put("wb", workbook);
            }
            query.put("theme", TwsThemeUtils.isDarkTheme(SharedFactory.getTwsApp().instance()) ? "dark" : "light"); // indicates whether dark or light theme mode is selected
            //this is to advice what type of report is requested
            query.put("t", "Maintenance");

        } catch (JSONException e) {
            S.err(e.getMessage());
        }
        GStatHttpRequester.getInstance().sendRequest(query.toString(), cb);
    }

    public void stopPollingMaintenanceMessage() {
        if (m_maintenanceTimer != null) {
            m_maintenanceTimer.stopTimer();
        }

        // With the callback cleared, a response already in flight updates the cache but notifies
        // no one. The last query time is kept, so a new poll waits out the rest of the interval.
        m_notificationCallback = null;
    }

    public final String maintenanceWarningLabel(JSONArray maintenances) {
        if (maintenances.length() > 1) {
            return L.getString(R.string.SYSTEM_NOTICES, maintenances.length());
        } else {
            return L.getString(R.string.SYSTEM_NOTICE);
        }
    }

    public interface GStatUiCallback {
        void onMaintenanceChanged(String labelTxt);
    }
}
