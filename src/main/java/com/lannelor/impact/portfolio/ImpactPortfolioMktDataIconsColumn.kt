/*
 * Provides an icons column that shows each position's impact effect and impact flag. It lists
 * IMPACT_EFFECT and IMPACT_FLAG as its market data fields, returns no market data holder, and
 * draws its cells through PortfolioIconViewHolder instead. On each update the holder reads both
 * values from the row's position and sets the market-data show-mode icons. It invalidates the
 * parent's measure cache when any setter reports a change.
 */
package com.lannelor.impact.portfolio

import amc.datamodel.portfolio.CommonPortfolioRow
import amc.table.BaseTableRow

import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactMktDataIconsColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.ui.table.portfolio.PortfolioMarketColumn
import com.lannelor.shared.util.BaseUIUtil

import control.Record

import mktdata.MktDataField

import portfolio.Position

class ImpactPortfolioMktDataIconsColumn() : PortfolioMarketColumn("no", -1, 95, Gravity.START, R.id.COLUMN_0, "") {
    override fun getPositionValue(position: Position): String? {
        return position.impactEffect()
    }

    /**
     * Supplies the flag value, which the holder shows next to the effect from getPositionValue.
     */
    fun getSecondPositionValue(position: Position): String? {
        return position.impactFlag()
    }

    override fun getRecordValue(record: Record): String? {
        return record.impactEffect()
    }

    override fun setupHeader(oHeaderCell: TextView?) {
        if (oHeaderCell != null) {
            oHeaderCell.setText(shortTitle())
            oHeaderCell.setGravity(align())
        }
    }

    override fun createViewHolder(view: View?): ViewHolder? {
        return PortfolioIconViewHolder(view, this)
    }

    override fun createMarketDataViewHolder(view: View?): PortfolioMarketDataViewHolder? {
        // No market data holder is made; the cells are built through createViewHolder instead.
        return null
    }

    override fun getMktDataField(): Array<Int> {
        return arrayOf(MktDataField.IMPACT_EFFECT, MktDataField.IMPACT_FLAG)
    }


    class PortfolioIconViewHolder(view: View?, column: ImpactPortfolioMktDataIconsColumn): ImpactMktDataIconsColumn.IconViewHolder(view, column) {
        override fun update(oRow: BaseTableRow?) {
            // The cast assumes every row is a CommonPortfolioRow; any other row type throws
            // ClassCastException.
            val position = (oRow as CommonPortfolioRow).position()

            if (position != null) {
                // Each setter's Boolean result is combined into updated, and each call sits left
                // of ||, so no setter is skipped.
                var updated = setImpactEffect((column as ImpactPortfolioMktDataIconsColumn).getPositionValue(position))
                val secondPositionValue = (column as ImpactPortfolioMktDataIconsColumn).getSecondPositionValue(position)
                // setImpactFlag runs on every pass, whether or not the effect changed.
                updated = setImpactFlag(secondPositionValue) || updated

                val mktDataShowMode = BaseUIUtil.getMktDataShowMode(position, true)
                // Market data icons are likewise set on every pass.
                updated = setMktDataIcons(mktDataShowMode) || updated
                // For example, if the effect is unchanged but the flag changed, updated is true
                // and the parent's cached measurements are dropped. If all three setters return
                // false, nothing is invalidated.
                if (updated) {
                    m_parent?.invalidateMeasureCache()
                }
            }
        }
    }

}
