/*
 * Debug screen whose buttons trigger CQE service lookups, a service list request and service
 * requests, and print the results into an on-screen log. It also implements ILog and registers
 * itself as the debug logger of CQEManager and CQEServicesCacheManager only while resumed, so
 * their output lands in the same text view. All writing goes through appendToLog, which posts to
 * runOnUiThread, so callbacks from any thread can add lines. The log text survives recreation
 * through the saved-instance bundle under LOG_STORE_KEY.
 */
package com.lannelor.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.app.BaseClient;
import com.connection.util.ILog;

import control.Control;

import cqe.CQEManager;
import cqe.CQEServicesCacheManager;
import cqe.CqeServiceDescriptor;
import cqe.CqeServiceResponse;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ICallback;
import utils.Log;
import utils.S;

public class CQEFragment extends BaseFragment implements ILog
{
    private static final String LOG_STORE_KEY = "cqe_log_key";
    /**
     * The formatter is shared and static, but it is used only inside the runnable passed to
     * runOnUiThread in appendToLog.
     */
    private static final SimpleDateFormat m_TimeFormatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Assigned in onCreateViewGuarded; any append posted before the view exists would dereference
     * null.
     */
    protected TextView m_logTextView;

    @Override
    public String toString()
    {
        return "CQE";
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(layout(), container, false);
        m_logTextView = view.findViewById(R.id.log);
        Button clearLog = view.findViewById(R.id.clearLog);
        // init sets this listener again on the same button, and the later listener replaces this
        // one.
        clearLog.setOnClickListener(v -> m_logTextView.setText(""));
        // init must run after m_logTextView is assigned, because it restores saved log text into
        // that view.
        init(view, savedInstanceState);
        return view;
    }

    public int layout()
    {
        return R.layout.cqe_test;
    }

    @Override
    public boolean logAll()
    {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
    }

    public void init(final View view, Bundle savedInstanceState)
    {
        view.findViewById(R.id.clearCache).setOnClickListener(v -> clearServicesCache());
        // The descriptor lookup always uses the fixed id "deposit_holds".
        view.findViewById(R.id.resolveServiceDescriptorById).setOnClickListener(v -> resolveServiceDescriptorById("deposit_holds"));
        view.findViewById(R.id.requestServicesList).setOnClickListener(v -> requestServiceList());
        view.findViewById(R.id.requestServiceDepositHolds).setOnClickListener(v ->
        {
            // The SSO listener count for the REUTERS2 type is logged before each request, so it
            // can be compared with the request's result.
            appendToLogWithLineSeparator("SSO Listeners count = "
                    + RestWebAppSsoParamsMgr.listenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));

            appendToLogWithLineSeparator("deposit_holds" + " service requesting...");
            Map<String, String> additionalParams = new HashMap<>();
            // The account_id comes from the current account; the imperfect-order button below
            // sends the same service id without it.
            additionalParams.put("account_id", Control.instance().account().accountCode());
            requestService("deposit_holds", additionalParams);
        });
        view.findViewById(R.id.requestServiceOrderIssues).setOnClickListener(v ->
        {
            appendToLogWithLineSeparator("SSO Listeners count = "
                    + RestWebAppSsoParamsMgr.listenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));

            appendToLogWithLineSeparator("order_submit_issue" + " service requesting...");
            Map<String, String> additionalParams = new HashMap<>();
            additionalParams.put("account_id", Control.instance().account().accountCode());
            requestService("order_submit_issue", additionalParams);
        });
        view.findViewById(R.id.imperfect_order_issue_request).setOnClickListener(v ->
        {
            appendToLogWithLineSeparator("SSO Listeners count = "
                    + RestWebAppSsoParamsMgr.listenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));

            appendToLogWithLineSeparator("order_submit_issue" + " service requesting...");
            Map<String, String> additionalParams = new HashMap<>();
            requestService("order_submit_issue", additionalParams);
        });
        view.findViewById(R.id.pending_portal_tasks).setOnClickListener(v ->
        {
            appendToLogWithLineSeparator("SSO Listeners count = "
                    + RestWebAppSsoParamsMgr.listenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2));

            appendToLogWithLineSeparator("pending_portal_tasks" + " service requesting...");
            Map<String, String> additionalParams = new HashMap<>();
            // pending_portal_tasks is requested with an empty parameter map.
            requestService("pending_portal_tasks", additionalParams);
        });

        Button clearLog = view.findViewById(R.id.clearLog);

        clearLog.setOnClickListener(v -> m_logTextView.setText(""));

        Button openCQELink = view.findViewById(R.id.openCQELink);
        openCQELink.setOnClickListener(v ->
        {
            // Unlike the other buttons, this one logs the listener count for the CQE SSO type,
            // then opens a fixed URL through BaseClient.
            appendToLogWithLineSeparator("SSO Listeners count = "
                    + RestWebAppSsoParamsMgr.listenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE));
            BaseClient.instance().openCQELink(openCQELink.getContext(), "https://www.habr.com/");
        });

        // Restores the log after recreation; the text was stored by onSaveInstanceGuarded.
        if (savedInstanceState != null) {
            String log = savedInstanceState.getString(LOG_STORE_KEY);
            m_logTextView.setText(log);
        }
    }

    @Override
    public void onResumeGuarded()
    {
        super.onResumeGuarded();
        // The managers get this fragment as their logger on resume and lose it on pause, so they
        // hold it only while it is resumed.
        CQEManager.getInstance().debugLogger(this);
        CQEServicesCacheManager.getInstance().debugLogger(this);
    }

    @Override
    public void onPauseGuarded()
    {
        // The loggers are cleared before super.onPauseGuarded, so no new manager log lines are
        // routed here once pausing begins.
        CQEManager.getInstance().debugLogger(null);
        CQEServicesCacheManager.getInstance().debugLogger(null);
        super.onPauseGuarded();
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState)
    {
        super.onSaveInstanceGuarded(outState);
        // The whole visible log is saved as one string, so it is restored exactly as shown.
        outState.putString(LOG_STORE_KEY, m_logTextView.getText().toString());
    }

    public void appendToLogWithLineSeparator(final String text)
    {
        appendToLog(text, true);
    }

    private void appendToLog(final String text)
    {
        appendToLog(text, false);
    }

    private void appendToLog(final String text, boolean addLineSeparator)
    {
        // Every entry starts with a newline and a timestamp; with the separator an extra blank
        // line comes first. For example "a" at 12:00:00.000 with the separator appends
        // "\n\n12:00:00.000 a". Current text is read when the runnable runs, so entries appear in
        // posting order.
        runOnUiThread(() -> m_logTextView.setText(m_logTextView.getText() + "\n"
                + (addLineSeparator ? "\n" : "")
                + m_TimeFormatter.format(System.currentTimeMillis()) + " " + text));
    }

    public void clearServicesCache()
    {
        // Both managers are cleaned up, and only then is the clearance logged.
        CQEManager.getInstance().cleanup();
        CQEServicesCacheManager.getInstance().cleanup();
        appendToLog("Services list cleared");
    }

    private void resolveServiceDescriptorById(final String id)
    {
        appendToLog("Resolving for descriptor by id: " + id + " starting...");
        // On success the result is cast to a single CqeServiceDescriptor and printed as one block;
        // on failure only the reason is logged.
        CQEManager.getInstance().getServiceDescriptorByName(id, new ICallback()
        {
            @Override
            public void done(Object resultObj)
            {
                CqeServiceDescriptor result = (CqeServiceDescriptor) resultObj;
                appendToLogWithLineSeparator("Descriptor for id: " + id + " found");
                outToLog(result);
            }

            @Override
            public void fail(String reason)
            {
                appendToLog(reason);
            }
        }, true);
    }

    private void requestServiceList()
    {
        appendToLogWithLineSeparator("Requesting for service list...");
        CQEManager.getInstance().requestServicesList(new ICallback()
        {
            @Override
            public void done(Object resultObj)
            {
                // The result is cast to a set of descriptors, and each is printed as its own
                // block.
                Set<CqeServiceDescriptor> result = (Set<CqeServiceDescriptor>) resultObj;
                appendToLogWithLineSeparator("List of received services");
                for (CqeServiceDescriptor desc : result) {
                    outToLog(desc);
                }
            }

            @Override
            public void fail(String reason)
            {
                appendToLog(reason);
            }
        });
    }

    private void outToLog(CqeServiceDescriptor desc)
    {
        // Only the first line of a descriptor gets the blank-line separator, so each descriptor
        // reads as one indented group.
        appendToLogWithLineSeparator("\tService id: " + desc.name());
        appendToLog("\tFriendly name: " + desc.friendlyName());
        appendToLog("\tDescription: " + desc.description());
        appendToLog("\tEnd point: " + desc.endPoint());
        Set<String> requiredParams = desc.requiredParams();
        // "No required params" is printed whenever S.isNull reports the set as null.
        if (!S.isNull(requiredParams)) {
            appendToLog("\tRequired params");
            for (String param : requiredParams) {
                appendToLog("\t\t" + param);
            }
        } else {
            appendToLog("\tNo required params");
        }
    }

    public void requestService(String serviceId, Map<String, String> additionalParams)
    {

        // The reply is handled by ServiceRequestCallback, which writes either the response fields
        // or the failure reason to this log.
        CQEManager.getInstance().requestService(getContext(), serviceId, additionalParams, null, null, new ServiceRequestCallback());
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... parameters)
    {
        // The screen uses no data subscription, so it returns the shared no-op subscription.
        return BaseSubscription.NULL_SUBSCRIPTION;
    }

    @Override
    public void log(String s)
    {
        // Every ILog method ends up here without a separator, so the level, the boolean flag and
        // any throwable are all dropped.
        appendToLog(s);
    }

    @Override
    public void log(String s, boolean b)
    {
        log(s);
    }

    @Override
    public void debug(String s)
    {
        log(s);
    }

    @Override
    public void warning(String s)
    {
        log(s);
    }

    @Override
    public void err(String s, Throwable throwable)
    {
        err(s);
    }

    @Override
    public void err(String s)
    {
        log(s);
    }

    @Override
    public void err(Exception e)
    {
        // Only the message is logged; a null message is appended as the text "null" by string
        // concatenation.
        err(e.getMessage());
    }

    @Override
    public String getErrorDetails(Throwable ex)
    {
        return Log.errorDetails(ex);
    }

    @Override
    public boolean extLogEnabled()
    {
        return true;
    }

    /**
     * Inner class so it can write into the enclosing fragment's log.
     */
    public class ServiceRequestCallback implements ICallback
    {
        @Override
        public void done(Object responseObj)
        {
            // The response is printed field by field after a separated header line.
            CqeServiceResponse response = (CqeServiceResponse) responseObj;
            appendToLogWithLineSeparator("Service request success:");
            appendToLog("Link: " + response.link());
            appendToLog("Link caption: " + response.linkCaption());
            appendToLog("Message: " + response.text());
            appendToLog("No resolution: " + response.noResolution());
            appendToLog("No explanation: " + response.noExplanation());
            appendToLog("Don't retry: " + response.dontRetry());
        }

        @Override
        public void fail(String reason)
        {
            appendToLog(reason);
        }
    }
}
