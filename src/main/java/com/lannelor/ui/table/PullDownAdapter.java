/*
 * Connects a pull-to-refresh gesture to a fixed-column table. A swipe on the SwipeRefreshLayout
 * calls the subclass's onPulledDown, and close later redraws the header row and stops the refresh
 * indicator.
 */
package com.lannelor.ui.table;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;

public abstract class PullDownAdapter {

    public final OneWayScrollPaceableRecyclerView m_recyclerView;
    public final FixedColumnTableLayoutManager m_layoutManager;
    public final SwipeRefreshLayout m_swipeRefresh;
    public int m_headerRowPosition;

    public PullDownAdapter(
            final OneWayScrollPaceableRecyclerView view,
            final SwipeRefreshLayout swipeRefreshLayout
    ) {
        m_recyclerView = view;
        m_swipeRefresh = swipeRefreshLayout;
        // The recycler view must already have a FixedColumnTableLayoutManager set, or this cast
        // throws ClassCastException during construction.
        m_layoutManager = (FixedColumnTableLayoutManager) view.getLayoutManager();
        m_swipeRefresh.setOnRefreshListener(
                () -> {
                    onPulledDown();
                }
        );

    }

    public void setEnabled(final boolean enabled)
    {
        m_swipeRefresh.setEnabled(enabled);
    }

    public abstract void onPulledDown();

    public void close()
    {
        // The header row is redrawn before the spinner is cleared. m_headerRowPosition stays 0
        // unless headerRowPosition has set it.
        notifyHeaderChange();
        m_swipeRefresh.setRefreshing(false);
    }

    public void notifyHeaderChange()
    {
        m_recyclerView.getAdapter().notifyItemChanged(m_headerRowPosition);
        m_layoutManager.requestLayout();
    }

    public void headerRowPosition(final int position)
    {
        m_headerRowPosition = position;
    }
}
