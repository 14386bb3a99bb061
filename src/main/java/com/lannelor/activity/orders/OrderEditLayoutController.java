/*
 * Keeps the price panel in an AppBarLayout scrolling away with the form only when the form is too
 * tall to fit, and runs a one-shot callback after each global layout pass. On every pass it
 * measures the scroll view's content and compares it with the space left beside the panel. It then
 * clears or sets the panel's SCROLL flag and requests a new layout whenever the flag changes.
 */
package com.lannelor.activity.orders;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.material.appbar.AppBarLayout;

import utils.S;

public class OrderEditLayoutController implements ViewTreeObserver.OnGlobalLayoutListener {
    // runnable is being called after layout is recalculated
    public Runnable m_runnable;

    public final View m_pricePanel;
    public final ViewGroup m_scrollView;

    public OrderEditLayoutController(View pricePanel, ViewGroup scrollView) {
        m_pricePanel = pricePanel;
        m_scrollView = scrollView;
    }

    @Override
    public void onGlobalLayout() {
        View scrollChild = m_scrollView.getChildAt(0);
        if (scrollChild != null) {
            int scrollItemHeight = scrollChild.getHeight() + m_scrollView.getPaddingTop() + m_scrollView.getPaddingBottom(); // height of scroll content + Y paddings
            // The cast assumes the price panel is laid out by an AppBarLayout; any other kind of
            // layout params would throw ClassCastException here.
            AppBarLayout.LayoutParams tabsLayoutParams = (AppBarLayout.LayoutParams) m_pricePanel.getLayoutParams();
            if ((tabsLayoutParams.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL) > 0) {
                if ((tabsLayoutParams.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) > 0) {
                    // When the panel can collapse to its minimum height, only its height minus
                    // that minimum is taken from the visible area. For example, a scroll view of
                    // 1000, a panel of 200 and a minimum of 60 give a limit of 860.
                    if (scrollItemHeight <= (m_scrollView.getHeight() - m_pricePanel.getHeight() + m_pricePanel.getMinimumHeight())) {
                        tabsLayoutParams.setScrollFlags(tabsLayoutParams.getScrollFlags() & (~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL));
                        m_pricePanel.requestLayout();
                    }
                } else if (scrollItemHeight <= (m_scrollView.getHeight() - m_pricePanel.getHeight())) {
                    // remove SCROLL flag and "pin" price panel on top of scroll view
                    tabsLayoutParams.setScrollFlags(tabsLayoutParams.getScrollFlags() & (~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL));
                    m_pricePanel.requestLayout();
                }
            } else if (scrollItemHeight > m_scrollView.getHeight()) { // set SCROLL flag
                tabsLayoutParams.setScrollFlags(tabsLayoutParams.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                m_pricePanel.requestLayout();
            }
        } else {
            S.warning("ScrollView doesn't have a child in Order Edit screen. It is strange.");
        }

        // Runs after the flag check even when the scroll view has no child. It is cleared
        // afterwards, so a callback assigned once runs on one layout pass only.
        if (m_runnable != null) {
            m_runnable.run();
            m_runnable = null;
        }
    }
}
