/*
 * Shows a checkbox per table row that mirrors and changes that row's selection. Each cell's holder
 * wires its checkbox once at creation. After that, update rebinds it to whichever row the cell
 * currently shows, and the header shows the short title.
 */
package com.lannelor.activity.scanners

import amc.table.BaseTableRow
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.ViewHolder

class ScannerSelectionColumn(title: String, weight: Int) : Column(title, weight, Gravity.CENTER, R.id.COLUMN_0, *arrayOf("")) {

    init {
        cellLayoutId(R.layout.select_column)
        headerCellLayoutId(R.layout.table_header_cell)
    }

    override fun createViewHolder(view: View?): ViewHolder = SelectionViewHolder(view)

    override fun setupHeader(view: TextView?) {
        view?.apply {
            text = shortTitle()
            gravity = align()
        }
    }

    class SelectionViewHolder(view: View?) : ViewHolder(view) {

        private var m_selectionCheckBox: CheckBox? = null
        private var m_row: BaseTableRow? = null

        init {
            view?.apply {
                (view.findViewById<View>(R.id.selection) as CheckBox?)?.apply {
                    m_selectionCheckBox = this
                    setOnCheckedChangeListener { _, isChecked ->
                        m_row?.selectWithCallBack(isChecked)
                    }
                }
            }
        }

        override fun update(row: BaseTableRow?) {
            // The row is stored before the checkbox is set, so a change event fired by that
            // assignment reaches the new row with its own current value. A null row clears the
            // box.
            m_row = row
            m_selectionCheckBox?.isChecked = m_row?.selected() ?: false
        }
    }
}
