package com.lannelor.activity.selectcontract.typeahead;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.util.BaseUIUtil;

/**
 * Adds 3dp above instrument header rows (view type 0) only, which separates the groups without
 * putting gaps between derivative rows.
 */
public class TypeAheadItemDecoration extends RecyclerView.ItemDecoration {
    public final int m_spaceBetweenItemsInPx;
    public TypeAheadItemDecoration() {
        m_spaceBetweenItemsInPx = BaseUIUtil.convertDpToPx(3 /*dp*/);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        RecyclerView.ViewHolder vh = parent.findContainingViewHolder(view);
        // The holder can be null while a view is detached, and then no offset is applied.
        if (vh != null && vh.getItemViewType() == 0) {
            outRect.top = m_spaceBetweenItemsInPx;
        }
    }
}
