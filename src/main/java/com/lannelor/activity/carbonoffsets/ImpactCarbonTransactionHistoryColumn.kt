package com.lannelor.activity.carbonoffsets

import amc.table.BaseTableRow
import android.view.View
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.AccessibilityUtils
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.util.TransactionStatusHelper
import java.text.SimpleDateFormat

/**
 * Column that binds one carbon offset transaction row in the impact layout: date and time of the
 * request, its status, the category and the amount with its total cost.
 */
class ImpactCarbonTransactionHistoryColumn : Column() {
    override fun createViewHolder(view: View): ViewHolder {
        return CarbonTransactionRowViewHolder(view)
    }

    /**
     * status and separator are nullable because not every row layout has those views.
     */
    class CarbonTransactionRowViewHolder(view: View,
                                         val date: TextView = BaseUIUtil.findTextView(view, R.id.date),
                                         val time: TextView = BaseUIUtil.findTextView(view, R.id.time),
                                         val status: TextView? = BaseUIUtil.findTextView(view, R.id.status),
                                         val mainDescription: TextView = BaseUIUtil.findTextView(view, R.id.description_1),
                                         val secondaryDescription: TextView = BaseUIUtil.findTextView(view, R.id.description_2),
                                         val separator: View? = view.findViewById(R.id.impact_orders_separator)) : ViewHolder(view) {
        init {
            AccessibilityUtils.setButtonRole(view)
        }

        override fun update(row: BaseTableRow?) {
        }

        /**
         * The separator is hidden on the first row only, so no line is drawn above the list.
         */
        override fun update(position: Int, row: BaseTableRow?) {
            BaseUIUtil.visibleOrGone(position != 0, separator)
            val row = row as? CarbonTransactionHistoryTableRow ?: return
            val transaction = row.transaction ?: return
            date.text = DATE_FORMAT.format(transaction.retailRequestCreationDate)
            time.text = TIME_FORMAT.format(transaction.retailRequestCreationDate)
            status?.let { TransactionStatusHelper.setStatus(it, transaction.retailRequestState) }
            // The category's short name when the library knows it, else the category code.
            val shortNameId = row.carbonLibrary?.categories?.get(transaction.category)?.categoryShortNameId
            mainDescription.text = if (shortNameId != null) L.getString(shortNameId) else transaction.category
            secondaryDescription.text = L.getString(R.string.AMOUNT_WITH_CURRENCY_AND_TONS, transaction.totalCashWithCurrency, transaction.amountTons)
        }
    }

    companion object {
        /**
         * Default-locale patterns, as on the receipt screen; used from the UI thread only.
         */
        private val TIME_FORMAT = SimpleDateFormat("h:mm a")
        private val DATE_FORMAT = SimpleDateFormat("MMM dd, yyyy")
    }
}
