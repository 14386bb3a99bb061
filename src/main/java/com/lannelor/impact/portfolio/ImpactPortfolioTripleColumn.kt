/*
 * Shows a portfolio table cell with two values that can be switched between three modes: last
 * price with change percent, today's P&L with its percent, and total unrealized P&L with its
 * percent. The column reads currentMode() to pick each mode's pair of Position values and its
 * labels. TripleViewHolder calls the column for both texts and colours them. It also joins them
 * into one spoken description. The nested accessibility delegate adds a labelled "switch" click
 * action and sends a focus event when the cell is clicked.
 */
package com.lannelor.impact.portfolio

import amc.table.BaseTableRow
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ui.table.AdjustableTextView
import com.lannelor.shared.ui.table.BaseMktColumnViewHolder
import com.lannelor.shared.ui.table.PriceRenderer
import com.lannelor.shared.ui.table.portfolio.PortfolioMarketColumn
import com.lannelor.shared.util.AccessibilityUtils
import com.lannelor.shared.util.accessibility.PausedMarketDataAccessibilityDelegate
import com.connection.util.BaseUtils
import control.Record
import mktdata.MktDataField
import portfolio.Position

/**
 * The three strings after the layout id are the mode titles, in the order that currentMode()
 * indexes them: 0, 1, 2.
 */
class ImpactPortfolioTripleColumn(title: String, weight: Int) :
    PortfolioMarketColumn(
        title, 100, weight, R.id.COLUMN_1,
        *arrayOf(
            L.getString(R.string.IMPACT_LAST_CHANGE_PERC),
            L.getString(R.string.IMPACT_TODAYS_PNL),
            L.getString(R.string.IMPACT_TOTAL_PNL)
        )
    ) {

    /**
     * Six fields, two per mode, in mode order, so each pair feeds the first and second values of
     * one mode.
     */
    override fun getMktDataField(): Array<Int> {
        return arrayOf(
            //LAST_PRICE, CHANGE_PERCENT
            MktDataField.LAST_PRICE,
            MktDataField.CHANGE_PERCENT,
            //TODAY'S P&L, TODAY'S P&L %
            MktDataField.DAILY_PNL,
            MktDataField.DAILY_PNL_PCT,
            //TOTAL P&L, TOTAL P&L %
            MktDataField.FORMATTED_UNREALIZED_PNL,
            MktDataField.UNREALIZED_PNL_PERC
        )
    }

    /**
     * The double cell layout must contain the text1 and text2 views that TripleViewHolder looks
     * up.
     */
    init {
        cellLayoutId(R.layout.impact_column_cell_double)
        headerCellLayoutId(R.layout.impact_table_header_cell)
    }

    override fun switchableOnTap(): Boolean {
        return true
    }

    /**
     * Records yield nothing here, and all displayed values come from Position through
     * getPositionValue and getSecondPositionValue.
     */
    override fun getRecordValue(record: Record): String {
        return ""
    }

    override fun createMarketDataViewHolder(view: View?): PortfolioMarketDataViewHolder {
        return TripleViewHolder(view, this, weight())
    }

    /**
     * First value for the current mode. Any mode outside 0 to 2 gives an empty string, which
     * update shows as blank.
     */
    override fun getPositionValue(position: Position): String {
        return when (currentMode()) {
            0 -> {
                position.lastPrice()
            }

            1 -> {
                position.dailyPnl()
            }

            2 -> {
                position.formattedUnrealizedPnl()
            }

            else -> {
                ""
            }
        }
    }

    /**
     * Second value, paired with getPositionValue by mode. For example, in mode 1 the cell shows
     * dailyPnl() over dailyPnlPercent().
     */
    fun getSecondPositionValue(position: Position): String {
        return when (currentMode()) {
            0 -> {
                position.changePercent()
            }

            1 -> {
                position.dailyPnlPercent()
            }

            2 -> {
                position.unrealizedPnlPercent()
            }

            else -> {
                ""
            }
        }
    }

    fun getFirstHeader(): String {
        return when (currentMode()) {
            0 -> {
                L.getString(R.string.LAST_PRICE)
            }

            1 -> {
                L.getString(R.string.IMPACT_TODAYS_PNL)
            }

            2 -> {
                L.getString(R.string.IMPACT_TOTAL_PNL)
            }

            else -> {
                ""
            }
        }
    }

    /**
     * Only mode 0 has a label for the second value. In modes 1 and 2 the spoken description reads
     * the percentage with no header of its own.
     */
    fun getSecondHeader(): String {
        return when (currentMode()) {
            0 -> {
                L.getString(R.string.CHANGE_PERCENT)
            }

            else -> {
                ""
            }
        }
    }

    override fun setupHeader(header: TextView?) {
        header?.run {
            text = shortTitle()
            gravity = align()
        }
    }

    /**
     * Binds one row to the two text views and keeps the cell's click and accessibility behaviour
     * on the whole cell view.
     */
    class TripleViewHolder(
        val m_view: View?,
        val column: ImpactPortfolioTripleColumn,
        weight: Int
    ) : PortfolioMarketDataViewHolder(m_view, R.id.text1, weight) {

        val m_text1 = m_view?.findViewById<AdjustableTextView>(R.id.text1)
        val m_text2 = m_view?.findViewById<AdjustableTextView>(R.id.text2)

        init {
            m_view?.isFocusable = true
            // The inner texts are hidden from accessibility so a screen reader treats the
            // focusable cell as one item and reads the contentDescription that update builds.
            m_text1?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            m_text2?.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            m_view?.let { ViewCompat.setAccessibilityDelegate(it, ImpactPortfolioTripleColumnAccessibilityDelegate()) }
        }

        override fun columnClickListener(listener: View.OnClickListener?) {
            m_view?.setOnClickListener(listener)
        }

        override fun update(i: Int, row: BaseTableRow) {
            //first
            val text = getText(row)
            //second
            val text2 = getText2(row)

            // A return of Int.MAX_VALUE is treated as "no frozen colour", so a mode-based colour
            // is chosen instead.
            var fgColor = frozenColorIfNeeded(row, text)

            if (fgColor == Int.MAX_VALUE) {
                // In mode 0 the last price keeps the default colour. The P&L modes colour the
                // first value from its own text.
                fgColor = if (column.currentMode() == 0) {
                    defaultFgColor()
                } else {
                    SharedFactory.getUIUtil().getMarketTextColor(text, context())
                }
            }

            // The second value always gets a market colour from its text, in every mode, unless a
            // frozen colour applies.
            var fgColor2 = frozenColorIfNeeded(row, text2)
            if (fgColor2 == Int.MAX_VALUE) {
                fgColor2 = SharedFactory.getUIUtil().getMarketTextColor(text2, context())
            }

            PriceRenderer.prepare(
                BaseMktColumnViewHolder.getCashPriceSupport(row),
                m_text1,
                text
            )

            m_text1?.setTextColor(fgColor)
            m_text2?.setTextColor(fgColor2)

            m_text1?.text = BaseUtils.notNull(text)
            m_text2?.text = BaseUtils.notNull(text2)



            // The description is rebuilt only while a screen reader is on. Otherwise the view
            // keeps whatever description it last had.
            if (AccessibilityUtils.isScreenReaderOn(m_view?.context)) {
                m_view?.contentDescription = getContentDescription(row, text, text2)
            }
        }

        /**
         * A null position gives an empty string rather than null.
         */
        override fun getValue(position: Position?) =
            position?.let { column.getPositionValue(it) }.orEmpty()

        /**
         * This colours from the first text in every mode, whereas update keeps the default colour
         * in mode 0.
         */
        override fun getFgColor(row: BaseTableRow?): Int {
            var fgColor = frozenColorIfNeeded(row)
            if (fgColor == Int.MAX_VALUE) {
                fgColor = SharedFactory.getUIUtil().getMarketTextColor(getText(row), context())
            }
            return fgColor
        }

        /**
         * Empty when the row has no position, so the second text view is cleared rather than left
         * stale.
         */
        fun getText2(row: BaseTableRow?): String? =
            PortfolioMarketColumn.getTableRowPosition(row)?.let {
                column.getSecondPositionValue(it)
            }.orEmpty()

        fun getCompanyName(row: BaseTableRow?): String =
            PortfolioMarketColumn.getTableRowPosition(row)?.let {
                it.companyName()
            }.orEmpty()

        /**
         * Starts with the company name, then appends each non-null value after its mode header,
         * then the paused-data announcement. For example, in mode 2 the description contains the
         * company name, the total P&L label, a space and the value, then the percent with no
         * label.
         */
        fun getContentDescription(
            row: BaseTableRow?,
            text: String?,
            text2: String?
        ): String = StringBuilder(getCompanyName(row)).apply {
            if (BaseUtils.isNotNull(text)) {
                append(column.getFirstHeader())
                append(" ")
                append(text)
            }

            if (BaseUtils.isNotNull(text2)) {
                append(column.getSecondHeader())
                append(" ")
                append(text2)
            }

            append(L.getString(R.string.ACCESSIBILITY_PAUSED_MARKET_DATA_ANNOUNCE))
        }.toString()
    }

    /**
     * Extends the paused-market-data delegate used on every TripleViewHolder cell.
     */
    class ImpactPortfolioTripleColumnAccessibilityDelegate :
        PausedMarketDataAccessibilityDelegate() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)

            // Gives the existing click action a spoken "switch" label, which matches the column
            // switching on tap.
            info.addAction(
                AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_CLICK,
                    L.getString(R.string.ACCESSIBILITY_ACTION_LABEL_SWITCH)
                )
            )
        }

        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            // On a click, an accessibility-focused event is sent from the host before the base
            // class fills in the click event.
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                host.sendAccessibilityEventUnchecked(
                    AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                )
            }
            super.onPopulateAccessibilityEvent(host, event)
        }
    }
}
