/*
 * Defines a sortable scanner table column that shows the last price on a rounded colored badge,
 * with the price change and its percent below it. The column subscribes to last price, change and
 * change percent, and builds the second line from the change and percent. The nested view holder
 * creates the badge shape once and sets it as the first text view's background. On each update it
 * picks the texts and badge fill from the row's market data show mode. Modes 2 and 4 show fixed
 * placeholders on a transparent black badge; other modes render the live values and fill the badge
 * with the change color.
 */
package com.lannelor.activity.scanners

import amc.table.BaseTableRow

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.core.view.ViewCompat

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.BaseMktColumnViewHolder
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.PriceRenderer
import com.lannelor.shared.ui.table.RecordMktColumnViewHolder
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.ui.table.sort.Sorter
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

class ScannerPriceChangeColumn(title: String, weight: Int) : MktDataColumn(
    title, weight, Gravity.END, R.id.COLUMN_3, L.getString(R.string.PRICE)
)
{
    init {
        cellLayoutId(R.layout.column_cell_double_noprivacy)
        headerCellLayoutId(R.layout.table_header_cell_scanner)
        // Sorts with the double sorter.
        sorter(Sorter.DOUBLE_SORTER)
    }

    override fun getMktDataField() = arrayOf(
        MktDataField.LAST_PRICE, MktDataField.CHANGE_PRICE, MktDataField.CHANGE_PERCENT
    )

    override fun obtainRecordValue(record: AbstractRecord): String {
        return (record as Record).lastPrice()
    }

    fun obtainSecondRecordValue(record: AbstractRecord): String {
        val rec = record as Record
        val change = rec.changePrice()
        val percent= rec.changePercent()
        // The percent is wrapped in parentheses only when present; change "+0.50" and percent
        // "1.2%" give "+0.50 (1.2%)".
        val percentText = if (BaseUtils.isNotNull(percent)) "(" + percent + ")" else ""
        // When the joined text is only whitespace, such as the lone separating space, an empty
        // string is returned instead.
        return (BaseUtils.notNull(change) + " " + percentText).let { if (it.isBlank()) "" else it }
    }

    override fun createViewHolder(root: View): ViewHolder = PriceChangeViewHolder(
        root, this, weight()
    )

    override fun setupHeader(header: TextView?) {
        if (header != null) {
            header.setText(shortTitle())
            header.gravity = align()
        }
    }

    class PriceChangeViewHolder (
        root: View?, val column: ScannerPriceChangeColumn, weight: Int
    ) : RecordMktColumnViewHolder(root, R.id.text1, weight)
    {
        /**
         * One drawable per holder, reused as the badge background; update changes only its fill
         * color.
         */
        val m_bgShape = MaterialShapeDrawable(ShapeAppearanceModel().toBuilder()
            .setAllCorners(CornerFamily.ROUNDED, L.getDimension(R.dimen.tooltip_corner))
            .build()
        )
        val m_text1         : TextView? = if (root != null) root.findViewById(R.id.text1) else null
        val m_text2         : TextView? = if (root != null) root.findViewById(R.id.text2) else null

        init {
            if (m_text1 != null) {
                ViewCompat.setBackground(m_text1, m_bgShape)
                // The price text uses the inverse foreground color because it sits on the colored
                // fill.
                m_text1.setTextColor(BaseUIUtil.getColorFromTheme(m_text1, R.attr.fg_inverse))
            }
        }

        override fun update(index: Int, tableRow: BaseTableRow) {
            val mode = getMktDataShowMode(tableRow)
            val value = getText(tableRow)
            val value2= getText2(tableRow)
            // Derived from the change line, this color is used for both the badge fill and the
            // change text: secondary text color when not numeric, otherwise the market color with
            // its flag set for show mode 6.
            val color = if (BaseUIUtil.isNotNumeric(value2)) {
                BaseUIUtil.getColorFromTheme(context(), R.attr.secondary_text)
            } else {
                BaseUIUtil.getMarketTextColor(
                    value2, mode == 6, context()
                )
            }

            // Mode 2 with forceDelayedDisplay set is not caught here or by the mode 4 check, so it
            // falls through to the live rendering branch.
            if (mode == 2 && !forceDelayedDisplay()) {
                m_text1?.text = "???"
                m_text2?.text = "-.--(-.--%)"
                m_bgShape.setFillColor(ColorStateList.valueOf(
                    L.getColor(R.color.transparent_black)
                ))
            }
            else if (mode == 4) {
                m_text1?.text = "-"
                m_text2?.text = "-.--(-.--%)"
                m_bgShape.setFillColor(ColorStateList.valueOf(
                    L.getColor(R.color.transparent_black)
                ))
            }
            else {
                // The renderer is handed the row's cash price support, the text view and the price
                // before the texts are set below.
                PriceRenderer.prepare(BaseMktColumnViewHolder.getCashPriceSupport(tableRow), m_text1, value)
                // The badge takes the change color only when a price exists; without one it stays
                // transparent black even if a change is known.
                if (BaseUtils.isNotNull(value)) {
                    m_bgShape.setFillColor(ColorStateList.valueOf(color))
                } else {
                    m_bgShape.setFillColor(ColorStateList.valueOf(
                        L.getColor(R.color.transparent_black)
                    ))
                }
                m_text2?.setTextColor(color)
                // Empty values fall back to the same dash and change placeholder used by the
                // placeholder modes.
                m_text1?.text = if (BaseUtils.isNotEmpty(value)) value else "-"
                m_text2?.text = if (BaseUtils.isNotEmpty(value2)) value2 else "-.--(-.--%)"
            }
        }

        override fun getValue(record: AbstractRecord?): String {
            return if (record != null) column.obtainRecordValue(record) else ""
        }

        /**
         * Looks up the row's record and asks the column for the change line; a row without a
         * record yields an empty string, which update shows as the placeholder.
         */
        fun getText2(row: BaseTableRow): String {
            val rec = MktDataColumn.getTableRowRecord(row)
            return if (rec != null) column.obtainSecondRecordValue(rec) else ""
        }
    }

}
