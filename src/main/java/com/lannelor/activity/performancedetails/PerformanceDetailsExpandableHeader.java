/*
 * Header for the performance-details section that works like the order-entry header, except that
 * the number icon is hidden once the base components are set up.
 */
package com.lannelor.activity.performancedetails;

import android.view.View;

import com.lannelor.shared.ui.OrderEntryExpandableHeader;

public class PerformanceDetailsExpandableHeader extends OrderEntryExpandableHeader {
    public PerformanceDetailsExpandableHeader(View sectionView, int expandArrowId, int secSignId, String caption, boolean encloseTitleInBraces) {
        super(sectionView, expandArrowId, secSignId, caption, encloseTitleInBraces);
    }

    @Override
    public void initComponents() {
        super.initComponents();
        hideNumIcon();
    }
}
