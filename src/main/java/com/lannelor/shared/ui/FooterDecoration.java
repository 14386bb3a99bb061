/*
 * Adds a fixed gap below the last item of a RecyclerView.
 */
package com.lannelor.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FooterDecoration extends RecyclerView.ItemDecoration {
    public final int m_height;

    public FooterDecoration(Context context, int xmlResourceId) {
        this(context.getResources().getDimensionPixelSize(xmlResourceId));
    }

    public FooterDecoration(int height) {
        // Negative heights become 0.
        m_height = Math.max(height, 0);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the last adapter position gets the bottom offset, and position > 0 excludes a
        // one-item list. With 5 items, only position 4 is padded.
        int position = parent.getChildLayoutPosition(view);
        if (parent.getAdapter() != null &&
                position == parent.getAdapter().getItemCount() - 1 &&
                position > 0) {
            outRect.set(0, 0, 0, m_height);
        }
    }
}
