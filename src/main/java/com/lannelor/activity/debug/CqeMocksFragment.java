/*
 * A debug screen that sends CQE service requests in mock mode and can open the link from the last
 * response. Nine buttons cover three services times three mock variants. Each click clears the
 * service cache, logs the SSO listener count and builds params holding the account id and the mock
 * variant. requestService makes CQEManager.s_useMocks read true for the call and resets it
 * afterwards. Replies reach ServiceRequestCallbackMocks, which runs the base handling, then
 * records the response link and enables the "open last link" button; the link is kept across
 * recreation through the saved-instance bundle.
 */
package com.lannelor.activity.debug;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.lannelor.handydsa.R;
import com.lannelor.shared.app.BaseClient;
import com.connection.util.BaseUtils;

import control.Control;

import cqe.CQEManager;
import cqe.CqeServiceResponse;

import java.util.HashMap;
import java.util.Map;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.SimulationValueHolder;

public class CqeMocksFragment extends CQEFragment {
    /**
     * Bundle key under which the last link is saved and restored.
     */
    private static final String LAST_LINK_STORE_KEY = "last_link";
    private String m_lastLink;
    private Button m_openLastReceivedLink;

    @Override
    public void init(View rootView, Bundle savedInstanceState) {
        ((Button) rootView.findViewById(R.id.orderSubmitSuccess)).setOnClickListener(
                listenerWithServiceName(CQE_SERVICE.ORDER_SUBMIT_ISSUE.serviceName(), MOCK_VARIANTS.SUCCESS.codeName()));
        ((Button) rootView.findViewById(R.id.orderSubmitFailNoRetry)).setOnClickListener(
                listenerWithServiceName(CQE_SERVICE.ORDER_SUBMIT_ISSUE.serviceName(), MOCK_VARIANTS.FAIL_NO_RETRY.codeName()));
        ((Button) rootView.findViewById(R.id.orderSubmitFailRetry)).setOnClickListener(
                listenerWithServiceName(CQE_SERVICE.ORDER_SUBMIT_ISSUE.serviceName(), MOCK_VARIANTS.FAIL_RETRY.codeName()));

        ((Button) rootView.findViewById(R.id.liqTradesSuccess)).setOnClickListener(
                listenerWithServiceName(CQE_SERVICE.EXPLAINT_LIQUIDATION_TRADES.serviceName(), MOCK_VARIANTS.SUCCESS.codeName()));
        ((Button) rootView.findViewById(R.id.liqTradesFailNoRetry)).setOnClickListener(
                listenerWithServiceName(CQE_SERVICE.EXPLAINT_LIQUIDATION_TRADES.serviceName(), MOCK_VARIANTS.FAIL_NO_RETRY.codeName()));
        ((Button) rootView.findViewById(R.id.liqTradesFailRetry)).setOnClickListener(
                listenerWithServiceName(CQE_SERVICE.EXPLAINT_LIQUIDATION_TRADES.serviceName(), MOCK_VARIANTS.FAIL_RETRY.codeName()));

        ((Button) rootView.findViewById(R.id.orderCantBeCreatedSuccess)).setOnClickListener(
                listenerWithServiceName(CQE_SERVICE.ORDER_CANT_BE_CREATED.serviceName(), MOCK_VARIANTS.SUCCESS.codeName()));
        ((Button) rootView.findViewById(R.id.orderCantBeCreatedFailNoRetry)).setOnClickListener(
                listenerWithServiceName(CQE_SERVICE.ORDER_CANT_BE_CREATED.serviceName(), MOCK_VARIANTS.FAIL_NO_RETRY.codeName()));
        ((Button) rootView.findViewById(R.id.orderCantBeCreatedFailRetry)).setOnClickListener(
                listenerWithServiceName(CQE_SERVICE.ORDER_CANT_BE_CREATED.serviceName(), MOCK_VARIANTS.FAIL_RETRY.codeName()));

        //Open last received link button
        m_openLastReceivedLink = rootView.findViewById(R.id.openLastLink);
        // Without a saved link, the button stays disabled until a response brings one.
        if (null != savedInstanceState)
            m_lastLink = savedInstanceState.getString(LAST_LINK_STORE_KEY);
        m_openLastReceivedLink.setEnabled(BaseUtils.isNotNull(m_lastLink));
        // m_lastLink is read when the button is clicked, so the newest link is opened.
        m_openLastReceivedLink.setOnClickListener(v ->
                (BaseClient.instance()).openCQELink(m_openLastReceivedLink.getContext(), m_lastLink));
    }

    /**
     * Empty links are ignored. The field and the button are updated on the UI thread, and a link
     * that arrives while getActivity() is null is dropped.
     */
    private void lastLink(String link) {
        if (BaseUtils.isNotNull(link)) {
            final Activity activity = getActivity();
            if (activity == null)
                return;
            activity.runOnUiThread(() -> {
                m_lastLink = link;
                m_openLastReceivedLink.setEnabled(true);
            });
        }
    }

    @Override
    public void requestService(String serviceName, Map<String, String> params) {
        // s_useMocks is made to read true before the request: reverse() is called if it reads
        // false. Afterwards simulated(false) is called, and reverse() is called again if it still
        // reads true.
        final SimulationValueHolder s_useMocks = CQEManager.s_useMocks;
        if (!s_useMocks.get()) {
            s_useMocks.reverse();
        }
        CQEManager.getInstance().requestService(getContext(), serviceName, params, null, null, new ServiceRequestCallbackMocks());
        s_useMocks.simulated(false); // Clear 'simulated' impact after usage
        if (s_useMocks.get())
            s_useMocks.reverse();
    }

    public class ServiceRequestCallbackMocks
            extends ServiceRequestCallback {
        @Override
        public void done(Object response) {
            super.done(response);
            // Expects a CqeServiceResponse; any other response type throws ClassCastException
            // here, after the base handling has run.
            lastLink(((CqeServiceResponse) response).link());
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Only a non-empty link is saved, which matches the restore check in init.
        if (BaseUtils.isNotNull(m_lastLink))
            outState.putString(LAST_LINK_STORE_KEY, m_lastLink);
    }

    /**
     * Builds one button's handler; the service name and mock variant are fixed when the handler is
     * built.
     */
    private View.OnClickListener listenerWithServiceName(@NonNull final String serviceName, @NonNull final String mockType) {
        return buttonClicked -> {
            clearServicesCache();
            appendToLogWithLineSeparator("SSO Listeners count = " + RestWebAppSsoParamsMgr.listenersCount(RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE));
            appendToLogWithLineSeparator(serviceName + " service requesting...");
            final Map<String, String> params = new HashMap<>();
            // account_id comes from the current account, and mock carries the variant's code name
            // (for example "fail_retry").
            params.put("account_id", Control.instance().account().accountCode());
            params.put("mock", mockType);
            requestService(serviceName, params);
        };
    }


    @NonNull
    @Override
    public String toString() {
        return "CQE MOCKS";
    }

    /**
     * Maps each constant to the service name passed to CQEManager.requestService.
     */
    public enum CQE_SERVICE {
        ORDER_SUBMIT_ISSUE {
            @Override
            public String serviceName() {
                return "order_submit_issue";
            }
        },
        EXPLAINT_LIQUIDATION_TRADES {
            @Override
            public String serviceName() {
                return "explain_liquidation_trades";
            }
        },
        ORDER_CANT_BE_CREATED {
            @Override
            public String serviceName() {
                return "order_cannot_be_created";
            }
        };

        public abstract String serviceName();
    }

    /**
     * Maps each variant to the string sent as the "mock" request parameter.
     */
    public enum MOCK_VARIANTS {
        SUCCESS {
            @Override
            public String codeName() {
                return "success";
            }
        },
        FAIL_NO_RETRY {
            @Override
            public String codeName() {
                return "fail_noretry";
            }
        },
        FAIL_RETRY {
            @Override
            public String codeName() {
                return "fail_retry";
            }
        };

        public abstract String codeName();
    }

    @Override
    public int layout() {
        return R.layout.cqe_mocks_test;
    }
}
