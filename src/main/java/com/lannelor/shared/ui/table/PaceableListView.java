/*
 * ListView that slows its BaseTableAdapter's refresh while scrolling: pace 400 when idle, 5000
 * when scrolling. It also reports the visible window to the adapter. It always keeps its own
 * scroll listener, and any listener set from outside gets the same callbacks afterwards.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PaceableListView extends ListView {

    public long m_pace = 400;
    public long m_scrollPace = 5000;
    public BaseTableAdapter m_adapter;
    public OnScrollListener m_delegateScrollListener;

    public PaceableListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Caching is turned off for animation and scrolling. The method is final because the
     * constructor calls it.
     */
    public final void init() {
        super.setOnScrollListener(m_scrollListener);

        setAnimationCacheEnabled(false);
        setScrollingCacheEnabled(false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        // An adapter is kept only if it is a BaseTableAdapter and pacing is on (m_pace > 0). It
        // also gets a reference to this view.
        if (adapter instanceof BaseTableAdapter && m_pace > 0) {
            m_adapter = (BaseTableAdapter) adapter;
            m_adapter.pace(m_pace);
            m_adapter.setView(this);
        } else {
            m_adapter = null;
        }
    }

    /**
     * Stores the caller's listener as a delegate rather than replacing the internal one, so pacing
     * and viewport reporting keep working.
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        m_delegateScrollListener = l;
    }

    public final OnScrollListener m_scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            final long pace = scrollState == OnScrollListener.SCROLL_STATE_IDLE ? m_pace : m_scrollPace;

            if (m_adapter != null && m_pace > 0) m_adapter.pace(pace);

            if (m_delegateScrollListener != null)
                m_delegateScrollListener.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // With rows 10 to 19 visible, the adapter receives viewPort(10, 10).
            if (m_adapter != null) m_adapter.viewPort(firstVisibleItem, visibleItemCount);

            if (m_delegateScrollListener != null)
                m_delegateScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    };
}
