/*
 * Binds a recurring investment row into an order-style row layout. The row shows a "Next" label,
 * the next maturity date when the plan is active, status text and icon, the symbol (with its
 * exchange where applicable) and the frequency. Only the update overload that takes a position
 * binds anything; it also controls the separator above each row.
 */
package com.lannelor.activity.recurringinvesttment

import amc.table.BaseTableRow
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.AccessibilityUtils
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import com.lannelor.util.RecurringInvestmentStatusHelper
import com.connection.util.BaseUtils
import utils.DateFormatHelper

class ImpactRecurringInvestmentColumn : Column() {
    override fun createViewHolder(view: View): ViewHolder {
        return ImpactRecurringInvestmentRowViewHolder(view)
    }

    /**
     * The status text, separator and status icon are nullable because a row layout may lack them.
     * All views are looked up once, when the holder is built.
     */
    class ImpactRecurringInvestmentRowViewHolder(view: View,
                                                 val date: TextView = BaseUIUtil.findTextView(view, R.id.date),
                                                 val time: TextView = BaseUIUtil.findTextView(view, R.id.time),
                                                 val status: TextView? = BaseUIUtil.findTextView(view, R.id.status),
                                                 val mainDescription: TextView = BaseUIUtil.findTextView(view, R.id.description_1),
                                                 val secondaryDescription: TextView = BaseUIUtil.findTextView(view, R.id.description_2),
                                                 val separator: View? = view.findViewById(R.id.impact_orders_separator),
                                                 val statusIcon: ImageView? = view.findViewById(R.id.status_icon)) : ViewHolder(view) {
        init {
            AccessibilityUtils.setButtonRole(view)
        }

        /**
         * Left empty; binding happens only in the overload that takes a position.
         */
        override fun update(row: BaseTableRow?) {

        }

        override fun update(position: Int, row: BaseTableRow?) {
            // Hides the separator above the first row (position 0) and shows it above every other
            // row.
            BaseUIUtil.visibleOrGone(position != 0, separator)
            (row as? RecurringInvestmentTableRow)?.let { row ->
                // Rows built by the adapter always carry a recurring investment; a row whose
                // record is not available is not bound.
                val recurringInvestment = row.recurringInvestment!!
                val record = row.record ?: return

                date.text = L.getString(R.string.NEXT)
                // Inactive plans get an empty time. Active plans require a non-null next maturity
                // date, because of the !!.
                time.text = if (recurringInvestment.isActive()) DateFormatHelper.MONTH_DAY_YEAR_FORMAT.format(recurringInvestment.nextMaturityDate()!!) else ""

                RecurringInvestmentStatusHelper.setStatus(status, statusIcon, recurringInvestment.isActive())

                // Lets a long symbol and exchange description wrap onto more than one line.
                mainDescription.isSingleLine = false

                // The symbol and exchange are forced left-to-right, so their order stays fixed in
                // RTL locales. Without an exchange, only the plain underlying is used.
                val description = if (ImpactUtils.showExchange(record)) {
                    BaseUIUtil.forceLTRTextDirection(ImpactUtils.symbolExchangeSpannableForImpact(mainDescription.context, record.underlying(), BaseUIUtil.getExchangeForDisplay(context(), record)))
                } else {
                    record.underlying()
                }

                // If the description is null, the text on the recycled view is cleared.
                if (BaseUtils.isNotNull(description)) {
                    mainDescription.text = RecurringInvestmentStatusHelper.formattedDescription(recurringInvestment, description!!)
                } else {
                    mainDescription.text = ""
                }

                secondaryDescription.text = RecurringInvestmentStatusHelper.getFrequencyString(recurringInvestment.frequency())
            }

        }
    }
}
