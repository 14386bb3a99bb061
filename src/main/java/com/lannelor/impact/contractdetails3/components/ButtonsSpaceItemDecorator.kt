package com.lannelor.impact.contractdetails3.components

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L

/**
 * Spaces the position section buttons laid out in a grid: an even gap between the columns and a
 * gap above every row but the first.
 */
class ButtonsSpaceItemDecorator : RecyclerView.ItemDecoration() {
    private val m_space = L.getDimensionPixels(R.dimen.impact_s)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val column = position % spanCount
        outRect.left = column * m_space / spanCount
        outRect.right = m_space - (column + 1) * m_space / spanCount
        if (position >= spanCount) {
            outRect.top = m_space
        }
    }
}
