/*
 * A test page that loads a performance chart for the text the user types and draws it. A tap goes
 * to IntSubscription.loadChart, which sends a request through Control and keeps the returned
 * series or error. The subscription pushes that state to the fragment when the reply arrives and
 * again whenever a fragment binds, so a recreated page shows the latest result.
 */
package com.lannelor.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import chain.IPerformanceChartProcessor;
import chain.OptionChainDataRequest;
import chain.PerformanceChartPoint;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.chart.profit.PerformanceChartData;
import com.lannelor.shared.chart.profit.PerformanceChartView;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.List;

import utils.S;

public class PerfDetailsChartTestFragment extends BaseFragment<PerfDetailsChartTestFragment.IntSubscription> {
    private PerformanceChartView m_performanceDetailsChart;

    @Override public void onCreateGuarded(Bundle savedInstance) {
    }

    @Override public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.performance_details_chart_test, container, false);
        m_performanceDetailsChart = view.findViewById(R.id.performance_chart);
        view.findViewById(R.id.request_chart).setOnClickListener(v -> requestChart());
        return view;
    }

    @Override
    public void onResumeGuarded() {
        // The subscription is made on resume rather than on create, and requestChart uses the one
        // made here.
        super.onResumeGuarded();

        getOrCreateSubscription();
    }

    private void requestChart() {
        // The text is trimmed, and the loading label is shown before the request is sent.
        String searchText = ((EditText)rootView().findViewById(R.id.conidex)).getText().toString().trim();
        if (BaseUtils.isNotNull(searchText)) {
            m_performanceDetailsChart.setLabel(L.getString(R.string.LOADING));
            getSubscription().loadChart(searchText);
        }
    }


    @Override public IntSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... deps) {
        return new IntSubscription(key);
    }

    @Override public String toString() {
        return "PDChart";
    }

    /**
     * Holds the last chart result across fragment recreation. m_series has the points of a
     * successful reply, and m_error has a message, or the loading text while a request is open.
     */
    public static class IntSubscription extends StatefullSubscription {
        public List/*PerformanceChartPoint*/ m_series;
        public String m_error;

        public IntSubscription(BaseSubscription.SubscriptionKey oldKey) {
            super(oldKey);
        }

        /**
         * The series is reset and the loading text put in m_error first, so a fragment that binds
         * while the request is open shows the loading label, not an older chart.
         */
        public void loadChart(String con_id) {
            m_series = null;
            m_error = L.getString(R.string.LOADING);
            OptionChainDataRequest req = OptionChainDataRequest.createPerformanceChartRequest(con_id, 1);
            Control.instance().requestPerformanceChart(req, new IPerformanceChartProcessor() {
                @Override public void onPerformanceChart(List/*PerformanceChartPoint*/ series, String errorMsgHtml) {
                    // The error is cleared first because setChartData draws the series only when
                    // there is no error.
                    m_error = null;
                    m_series = series;
                    notifyFragmentIfNeeded();
                }

                @Override public void fail(String errorMsg) {
                    S.err("performanceChartRequest error: " + errorMsg);
                    m_error = errorMsg;
                    notifyFragmentIfNeeded();
                }

                // Pushes the new state only when a fragment is attached. Otherwise the state waits
                // in the fields for preBind.
                public final void notifyFragmentIfNeeded() {
                    IBaseFragment f = fragment();
                    if (f != null) {
                        notifyFragment(f);
                    }
                }
            });
        }

        @Override public void onSubscribe() { }

        /**
         * Every bind replays the stored state, so a new fragment gets the chart or message without
         * another request.
         */
        @Override public void preBind(IBaseFragment fragment) {
            super.preBind(fragment);
            notifyFragment(fragment);
        }

        public final void notifyFragment(IBaseFragment fragment) {
            ((PerfDetailsChartTestFragment)fragment).setChartData(m_error, m_series);
        }

        @Override public void onUnsubscribe() {

        }
    }

    /**
     * An error or loading text takes priority over data. With no error and null data, as before
     * any request, the chart is left unchanged.
     */
    private void setChartData(String error, List<PerformanceChartPoint> data) {
        if (BaseUtils.isNotNull(error)) {
            m_performanceDetailsChart.setLabel(error);
        }
        else if (data != null) {
            m_performanceDetailsChart.setChartData(new PerformanceChartData(data));
        }
    }
}
