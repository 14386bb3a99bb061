/*
 * Builds the Impact view holders for FYI list rows. Each holder fills in the publish date and
 * time, strips underlines from the expand-details view, and shows the disclaimer text only when
 * the row is open and its disclaimer has not been read.
 */
package com.lannelor.impact.fyi

import android.view.View
import com.lannelor.shared.fyi.BaseFyiListLogic
import com.lannelor.shared.fyi.BaseFyiTableColumn
import com.lannelor.shared.fyi.FyiListSubscription
import com.lannelor.shared.fyi.FyiTableRow

class ImpactFyiTableColumn(logic: BaseFyiListLogic) : BaseFyiTableColumn(logic) {
    override fun createViewHolderInt(view: View, subscription: FyiListSubscription): BaseFyiViewHolder {
        return ImpactFyiViewHolder(view, subscription)
    }

    class ImpactFyiViewHolder(view: View, subscription: FyiListSubscription) : BaseFyiViewHolder(view, subscription) {

        init {
            // Passing null makes showDisclaimer false, so a new holder starts with the disclaimer
            // hidden.
            expandOrCollapse(null)
        }

        override fun updateRealRow(row: FyiTableRow) {
            super.updateRealRow(row)
            m_publishDateView.text = row.displayPublishDate()
            m_publishDateTime.text = row.displayPublishTime()
            m_expandDetails.stripUnderLines()
        }

        override fun expandOrCollapse(row: FyiTableRow?) {
            super.expandOrCollapse(row)
            val showDisclaimer =
                row?.takeIf { it.rowState().isOpened() }?.run { !dataRecord().disclaimerRead() } == true
            m_disclaimerText.visibility = if (showDisclaimer) View.VISIBLE else View.GONE
        }
    }
}
