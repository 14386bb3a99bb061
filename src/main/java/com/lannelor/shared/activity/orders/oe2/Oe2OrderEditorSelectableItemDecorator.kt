package com.lannelor.shared.activity.orders.oe2

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L

/**
 * Spaces the selectable rows of the order editor lists: every row but the first gets a small top
 * offset.
 */
class Oe2OrderEditorSelectableItemDecorator : RecyclerView.ItemDecoration() {
    private val m_space = L.getDimensionPixels(R.dimen.impact_xs)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = m_space
        }
    }
}
