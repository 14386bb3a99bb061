/*
 * Table column whose view holder shows an OCA group row. When the holder is built, it rounds the
 * top two corners of the grouping line. On each update it writes the row's leg symbols as one
 * comma-separated line. The generic update casts the row and passes it on to the typed overload.
 */
package com.lannelor.shared.ui.table

import amc.table.BaseTableRow
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.lannelor.shared.R
import com.lannelor.shared.activity.liveorders.LiveOrdersOCAGroupRow
import com.lannelor.shared.i18n.L
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

class OCAGroupColumn : Column(
    100,
    Gravity.LEFT,
    -1,
    *arrayOf("")
) {
    companion object

    class OCAGroupHeaderViewHolder(view: View) : ViewHolder(view) {
        val tvSymbolList: TextView = view.requireViewById(R.id.tvSymbolList)
        val groupingLine: View = view.requireViewById(R.id.groupingLine)

        init {
            groupingLine.background = MaterialShapeDrawable(
                ShapeAppearanceModel().toBuilder()
                    .setTopLeftCorner(0, L.getDimension(R.dimen.oca_grouping_line_radius))
                    .setTopRightCorner(0, L.getDimension(R.dimen.oca_grouping_line_radius))
                    .build()
            )
        }

        override fun update(row: BaseTableRow) {
            // A row of any other type makes this cast throw ClassCastException.
            update(row as LiveOrdersOCAGroupRow)
        }

        fun update(row: LiveOrdersOCAGroupRow) {
            // For legs ["A", "B"] the text is "A, B"; an empty leg list gives an empty string.
            tvSymbolList.text = row.ocaLegSymbolList.joinToString(", ")
        }
    }

    override fun createViewHolder(view: View): OCAGroupHeaderViewHolder {
        return OCAGroupHeaderViewHolder(view)
    }
}
