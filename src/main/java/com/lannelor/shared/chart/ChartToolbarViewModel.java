/*
 * Drives the toolbar above a chart. The constructor finds the toolbar views under contentView,
 * skips any that are missing, wires clicks to IChartPeriodSelectListener, sets visibility by mode
 * and fills the title. setData rebuilds the period tabs only when the list changes and then
 * selects the active period. The m_updatingTabs flag, shared between setData and the tab listener,
 * keeps those programmatic selections from being reported as user choices.
 */
package com.lannelor.shared.chart;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import chart.ChartType;

import com.lannelor.shared.R;
import com.connection.util.BaseUtils;

import control.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The toolbar over a chart (R.id.chart_toolbar in the chart layout): period tabs (R.id.chart_toolbar_tab), the
 * chart trader button (R.id.chart_trader), the settings button (R.id.chart_toolbar_settings), the chart type
 * toggle (R.id.chart_type) and a title with the last price (R.id.chart_title). Views missing from a layout are skipped.
 */
public class ChartToolbarViewModel {

    /**
     * contentView must contain R.id.chart_toolbar, because every other view is looked up through
     * it.
     */
    public final View m_toolbar;
    public final TabLayout m_tabs;
    public final TextView m_title;
    public final ImageView m_chartType;
    public final IChartPeriodSelectListener m_listener;
    public final ChartView.Mode m_mode;
    /**
     * Mirrors the tab texts in tab order, so an index in this list is also the tab index.
     */
    public final List<String> m_periods = new ArrayList<>();
    /**
     * True only inside setData's try block.
     */
    public boolean m_updatingTabs;

    public ChartToolbarViewModel(ViewGroup root, ViewGroup contentView, IChartPeriodSelectListener listener, ChartView.Mode mode,
                                 Runnable chartTraderPressed, Record record, boolean large) {
        m_listener = listener;
        m_mode = mode;
        m_toolbar = contentView.findViewById(R.id.chart_toolbar);
        m_tabs = m_toolbar.findViewById(R.id.chart_toolbar_tab);
        m_title = m_toolbar.findViewById(R.id.chart_title);
        m_chartType = m_toolbar.findViewById(R.id.chart_type);
        View chartTrader = m_toolbar.findViewById(R.id.chart_trader);
        View settings = m_toolbar.findViewById(R.id.chart_toolbar_settings);

        if (m_tabs != null) {
            m_tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tabs selected while setData rebuilds them are not user choices.
                    if (!m_updatingTabs && tab.getText() != null) {
                        // The listener gets the tab's text, which is the period string itself.
                        m_listener.selected(tab.getText().toString());
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}

                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });
        }
        if (chartTrader != null) {
            chartTrader.setOnClickListener(v -> chartTraderPressed.run());
        }
        if (settings != null) {
            // The small chart opens the settings only where the mode allows it.
            boolean showSettings = large || mode.alowChartSettingsWithoutFullscreen();
            // Settings show when the chart is large or the mode allows them; the click listener is
            // attached even when hidden.
            settings.setVisibility(showSettings ? View.VISIBLE : View.GONE);
            settings.setOnClickListener(v -> m_listener.settingsClicked());
        }
        if (m_chartType != null) {
            m_chartType.setVisibility(mode.showChartModeToggle() ? View.VISIBLE : View.GONE);
            m_chartType.setOnClickListener(v -> {
                // The listener returns the new chart type; null leaves the icon as it is.
                ChartType type = m_listener.toggleClicked();
                if (type != null) {
                    showChartType(type);
                }
            });
        }
        if (m_title != null) {
            m_title.setVisibility(mode.showToolbarTitle() ? View.VISIBLE : View.GONE);
        }
        updateToolbar(record);
    }

    public int getHeight() {
        return m_toolbar.getHeight();
    }

    /**
     * Shows the periods (or bar sizes) of the current chart as tabs with the active one selected. The tabs are
     * rebuilt only when the list changes.
     */
    public void setData(String errorText, boolean loading, List<String> timePeriodOrBarSizeList, boolean barSize,
                        String activePeriod, ChartType chartType) {
        if (m_tabs != null) {
            m_updatingTabs = true;
            try {
                // A null list is treated as empty, so any existing tabs are removed once.
                List<String> periods = timePeriodOrBarSizeList != null ? timePeriodOrBarSizeList : new ArrayList<>();
                // List.equals compares elements in order, so ["1D","1W"] against ["1W","1D"] still
                // rebuilds.
                if (!m_periods.equals(periods)) {
                    m_periods.clear();
                    m_periods.addAll(periods);
                    m_tabs.removeAllTabs();
                    for (String period : periods) {
                        // false adds the tab unselected; selection is applied just below.
                        m_tabs.addTab(m_tabs.newTab().setCustomView(m_mode.getTabViewResId()).setText(period), false);
                    }
                }
                // A null or unknown activePeriod gives -1, so no tab is selected here.
                int index = m_periods.indexOf(activePeriod);
                TabLayout.Tab active = index >= 0 ? m_tabs.getTabAt(index) : null;
                // Selecting only when needed avoids extra selection events; the flag already
                // silences the listener.
                if (active != null && !active.isSelected()) {
                    active.select();
                }
            } finally {
                // The reset sits in finally so the listener works again even if a tab call throws.
                m_updatingTabs = false;
            }
        }
        if (chartType != null && m_chartType != null) {
            showChartType(chartType);
        }
    }

    public void updateToolbar(Record record) {
        // The title is filled only when the mode shows it and a record is given.
        if (m_title != null && record != null && m_mode.showToolbarTitle()) {
            String lastPrice = record.lastPrice();
            String underlying = BaseUtils.notNull(record.underlying());
            // With underlying "ABC" and last price "10.5" the title reads "ABC 10.5"; when
            // BaseUtils.isNull treats the price as empty, it reads "ABC".
            m_title.setText(BaseUtils.isNull(lastPrice) ? underlying : underlying + " " + lastPrice);
        }
    }

    public final void showChartType(ChartType type) {
        // LINE shows the line icon; every other type shows the candle icon.
        m_chartType.setImageResource(type == ChartType.LINE ? R.drawable.line_chart_gray : R.drawable.candle_chart_gray);
    }
}
