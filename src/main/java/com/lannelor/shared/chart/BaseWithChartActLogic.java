/*
 * Sets up a screen that shows one chart for a contract. init reads the selected contract from the
 * activity's launching intent and keeps its record. It asks the subclass for a ChartAdapter and
 * puts that adapter's view into the full_screen_chart container. After the first layout pass it
 * subscribes to chart data and passes the container's measured size to the adapter. init must run
 * before the other methods, because they read the fields it sets. Once onDestroyGuarded clears the
 * adapter, the size and record updates do nothing.
 */
package com.lannelor.shared.chart;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;

import contract.ContractInfo;

import control.Record;

/**
 * Sharable logic for activities that show a chart
 */
public abstract class BaseWithChartActLogic {
        public ViewGroup m_root;
        public ChartAdapter m_chartAdapter;
        public Record m_record;
        public View m_contentView;

        /**
         * This works only after init has stored the content view; before that the field is null.
         */
        public View findViewById(int id) {
            return m_contentView.findViewById(id);
        }

        /**
         * should be used when we need the logic, not the object itself
         */
        public IChartPaintCallback getChartPaintCallback(){
            // Returns the same object as chartAdapter(), typed as its paint callback, so it is
            // null before init and after onDestroyGuarded.
            return chartAdapter();
        }
        /**
         * Logic implementation should invoke this methods before using
         * @return the selected contract's info
         */
        public ContractInfo init(final Activity activity, View contentView) {
            m_contentView = contentView;
            Intent intent = activity.getIntent();
            ContractSelectedParcelable csp = ContractSelectedParcelable.getFromIntent(intent);
            m_record = csp.getNonBackoutRecord();

            m_root = (ViewGroup)findViewById(R.id.full_screen_chart);
            // createChart may return null; then no chart view or layout listener is added, but the
            // contract info is still returned.
            m_chartAdapter = createChart(m_root);
            if (m_chartAdapter != null) {
                final View chart = m_chartAdapter.chart();
                m_root.addView(chart);
                // The container has no size until it has been laid out, so subscribing and sizing
                // wait for the first global layout.
                m_root.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // The listener removes itself first, so this block runs only once
                                // per init.
                                m_root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // The adapter may have been destroyed between registration and the
                                // first layout.
                                if (m_chartAdapter == null)
                                    return;

                                m_root.requestLayout();
                                // Subscribing and sizing are posted as a later message on the
                                // container's queue, after the layout request, rather than run
                                // inside the layout callback.
                                m_root.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getChartSubscription().subscribeToChart();
                                        updateChartSize();
                                    }
                                });
                            }
                        }
                );
            }
            return csp.contractInfo();
        }

        public abstract ChartAdapter createChart(ViewGroup root);
        public abstract ChartSubscription getChartSubscription();

        public void updateChartSize() {
            if(m_chartAdapter == null)
                return;
            // With a 0x0 size, or the same size as last time, ChartAdapter.updateSize returns
            // without doing anything.
            int w = m_root.getWidth();
            int h = m_root.getHeight();
            m_chartAdapter.updateSize(w, h);
        }

        /**
         * After this call the adapter is null, so a second call, updateChartSize and
         * updateFromRecord all do nothing.
         */
        public void onDestroyGuarded() {
            if(m_chartAdapter != null){
                m_chartAdapter.destroy();
                m_chartAdapter = null;
            }
        }
        public Record record(){
            return m_record;
        }

        public void updateFromRecord(Record newPrice){
            if(m_chartAdapter != null)
                m_chartAdapter.updateFromRecord(newPrice);
        }
        public ChartAdapter chartAdapter(){
            return m_chartAdapter;
        }
}
