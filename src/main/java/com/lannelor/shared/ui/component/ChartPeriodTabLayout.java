/*
 * TabLayout in which every tab made by newTab gets the chart period background drawable on its
 * view, so all tabs added this way share that style.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.lannelor.shared.R;
import com.google.android.material.tabs.TabLayout;

/**
 * TabLayout for chart period selection.
 * 
 * Adds a custom style for Tabs.
 * 
 */

public class ChartPeriodTabLayout extends TabLayout
{

    public ChartPeriodTabLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public Tab newTab()
    {
        Tab tab = super.newTab();
        // Applied before the tab is returned, so the style is in place before the caller adds the
        // tab.
        tab.view.setBackgroundResource(R.drawable.chart_periods_tab_bg);
        return tab;
    }
}
