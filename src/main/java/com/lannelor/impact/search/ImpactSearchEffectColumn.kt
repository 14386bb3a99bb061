/*
 * A market-data column that asks for the impact effect field and, for each row, draws an icon
 * whose name is the record's impact effect value. The column supplies the value through
 * obtainRecordValue. IconViewHolder turns that value into a drawable with ServerIconManager. The
 * cell's text view is cleared once when the holder is created and never filled after that.
 */
package com.lannelor.impact.search

import amc.table.BaseTableRow

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.columnchooser.ServerIconManager
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.connection.util.BaseUtils

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

class ImpactSearchEffectColumn(columnId: String?, weight: Int) : MktDataColumn(
    columnId, weight, Gravity.CENTER, R.id.COLUMN_1, L.getString(R.string.IMPACT_EFFECT)
){
    init {
        cellLayoutId(R.layout.impact_column_cell_icon)
        headerCellLayoutId(R.layout.impact_table_header_cell)
    }


    /**
     * This single field is the only market data requested for this column's rows.
     */
    override fun getMktDataField(): Array<Int> {
        return arrayOf(MktDataField.IMPACT_EFFECT)
    }


    override fun obtainRecordValue(record: AbstractRecord): String? {
        // The cast throws for any AbstractRecord that is not a Record.
        return (record as Record).impactEffect()
    }

    override fun createViewHolder(view: View?): ViewHolder {
        return IconViewHolder(view, this)
    }

    override fun setupHeader(view: TextView?) {
        view?.let {
            it.text = shortTitle()
            it.gravity = align()
        }
    }

    class IconViewHolder(view: View?, val column: ImpactSearchEffectColumn): ViewHolder(view) {
        private val m_iconIV: ImageView? = view?.findViewById(R.id.iconImageView)
        private val m_text: TextView? = view?.findViewById(R.id.TEXT)

        init {
            this.m_text?.text = ""
        }

        override fun update(row: BaseTableRow?) {
            val rec = MktDataColumn.getTableRowRecord(row)
            // Rows without a record give a null icon name.
            val iconName: String? = if (rec != null) {
                column.obtainRecordValue(rec)
            } else {
                null
            }
            m_iconIV?.let {
                // A null or missing name sets a null drawable, which clears any icon left in this
                // view from an earlier update.
                val icon: Drawable? = if (BaseUtils.isNotNull(iconName)) {
                     ServerIconManager.getIcon(it.context, iconName)
                } else null
                it.setImageDrawable(icon)
            }
        }
    }

}
