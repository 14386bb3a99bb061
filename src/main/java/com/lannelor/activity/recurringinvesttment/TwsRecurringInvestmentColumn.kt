/*
 * Binds one row of the recurring investment table to its views. The generic update calls cast the
 * row to RecurringInvestmentTableRow and pass it to the typed versions. Only the indexed version
 * fills the views: symbol and exchange come from the row's record, and instruction, status and
 * next date come from the plan.
 */
package com.lannelor.activity.recurringinvesttment

import amc.table.BaseTableRow

import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.util.RecurringInvestmentStatusHelper

import utils.DateFormatHelper

class TwsRecurringInvestmentColumn : Column() {
    override fun createViewHolder(view: View): ViewHolder {
        return TwsRecurringInvestmentRowViewHolder(view)
    }

    /**
     * The default arguments find each TextView once, when the holder is created.
     */
    class TwsRecurringInvestmentRowViewHolder(itemView: View,
                                              val symbol: TextView = BaseUIUtil.findTextView(itemView, R.id.SYMBOL),
                                              val exchange: TextView = BaseUIUtil.findTextView(itemView, R.id.ADD_INFO),
                                              val instruction: TextView = BaseUIUtil.findTextView(itemView, R.id.instruction),
                                              val status: TextView = BaseUIUtil.findTextView(itemView, R.id.status),
                                              val date: TextView = BaseUIUtil.findTextView(itemView, R.id.next_occurrence_date)) : ViewHolder(itemView) {
        override fun update(row: BaseTableRow?) {
            // A non-null row of another type makes this cast throw.
            update(row as RecurringInvestmentTableRow?)
        }

        override fun update(i: Int, row: BaseTableRow?) {
            update(i, row as RecurringInvestmentTableRow?)
        }

        /**
         * This version leaves the views unchanged.
         */
        fun update(r: RecurringInvestmentTableRow?) {
        }

        fun update(i: Int, r: RecurringInvestmentTableRow?) {
            if (null != r) {
                // A non-null row is taken to carry the plan; a row whose record is not available
                // is not bound.
                val invData = r.recurringInvestment!!
                // When the record is missing, the views keep whatever they showed before.
                val record = r.record ?: return
                symbol.text = record.underlying()
                exchange.text = BaseUIUtil.getExchangeForDisplay(context(), record)
                instruction.text = RecurringInvestmentStatusHelper.getTwsInstruction(invData)
                status.setText(if (invData.isActive()) R.string.RI_SCHEDULED else R.string.CANCELED)
                // Only an active plan shows its next date, and it must have one; a canceled plan
                // shows an empty date.
                date.text = if (invData.isActive()) DateFormatHelper.MONTH_DAY_YEAR_FORMAT.format(invData.nextMaturityDate()!!) else ""
            }
        }
    }
}
