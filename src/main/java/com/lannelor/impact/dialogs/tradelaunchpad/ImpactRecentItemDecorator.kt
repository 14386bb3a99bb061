package com.lannelor.impact.dialogs.tradelaunchpad

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L

/**
 * Spaces the recent contracts of the trade launchpad: every item but the first is set apart from
 * the previous one, sideways in a horizontal list and downwards otherwise.
 */
class ImpactRecentItemDecorator : RecyclerView.ItemDecoration() {
    private val m_space = L.getDimensionPixels(R.dimen.impact_s)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) <= 0) {
            return
        }
        val horizontal = (parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL
        if (horizontal) {
            outRect.left = m_space
        } else {
            outRect.top = m_space
        }
    }
}
