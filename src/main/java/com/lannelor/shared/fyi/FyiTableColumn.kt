package com.lannelor.shared.fyi

import android.view.View
import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil

class FyiTableColumn(logic: BaseFyiListLogic) : BaseFyiTableColumn(logic) {

    public override fun createViewHolderInt(view: View, subscription: FyiListSubscription): BaseFyiViewHolder {
        return FyiViewHolder(view, subscription)
    }

    class FyiViewHolder(view: View, subscription: FyiListSubscription) : BaseFyiViewHolder(view, subscription) {
        @JvmField
        val m_openIndicator: View = view.findViewById(R.id.openIndicator)
        init {
            // Called with null while constructing, so every holder starts collapsed with the
            // publish time hidden until a row is bound.
            expandOrCollapse(null)
        }

        public override fun updateRealRow(row: FyiTableRow) {
            super.updateRealRow(row)
            val state = row.rowState()
            // Today's rows show only the time; older rows show the date, and the time below it
            // only while the row is opened.
            m_publishDateView.text = if (row.isToday) row.displayPublishTime() else row.displayPublishDate()
            m_publishDateTime.text = if (!row.isToday && state.isOpened) row.displayPublishTime() else ""
            // Invisible rather than gone, so the indicator keeps its space and row layout does not
            // shift on open.
            BaseUIUtil.visibleOrInvisible(m_openIndicator, state.isOpened)
        }

        override fun updateFakeRow(row: FyiTableRow?) {
            super.updateFakeRow(row)
            BaseUIUtil.visibleOrInvisible(m_openIndicator, false)
        }

        public override fun setupListeners(row: FyiTableRow) {
            super.setupListeners(row)
            if (row.dataRecord().disclaimerRead()) {
                // The listener is attached only after the disclaimer was read, letting the user
                // reopen it on request.
                m_disclaimerText.setOnClickListener(createUserRequestedDisclaimerListener(row))
            }
        }

        override fun expandOrCollapse(row: FyiTableRow?) {
            super.expandOrCollapse(row)
            val opened = row?.rowState()?.isOpened ?: false
            // Null-safe because opened is false whenever row is null, so the !! cannot run on a
            // null row.
            val showToday = opened && !row!!.dataRecord().disclaimerRead()
            m_publishDateTime.visibility = if (opened && !showToday && !row!!.isToday) View.VISIBLE else View.GONE
        }
    }
}
