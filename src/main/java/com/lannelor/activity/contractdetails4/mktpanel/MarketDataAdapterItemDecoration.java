package com.lannelor.activity.contractdetails4.mktpanel;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

/**
 * Keeps one nav_gap margin at each screen edge of the market data grid: MarketDataAdapter sizes
 * its four cells a row to the screen width less these two margins.
 */
public class MarketDataAdapterItemDecoration extends RecyclerView.ItemDecoration {
    private static final int CELLS_PER_ROW = 4;
    private final int m_edgeGap = L.getDimensionPixels(R.dimen.nav_gap);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        // A view being removed has no position and gets no offset.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int column = position % CELLS_PER_ROW;
        if (column == 0) {
            outRect.left = m_edgeGap;
        } else if (column == CELLS_PER_ROW - 1) {
            outRect.right = m_edgeGap;
        }
    }
}
